/*
 * An abstract base that adds no members of its own to DualQueueCommLink.
 */
package com.ws.up.base.comm;

public abstract class AbstractComm extends DualQueueCommLink {



}
