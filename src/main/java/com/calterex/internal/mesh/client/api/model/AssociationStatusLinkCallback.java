/*
 * Fixes ResponseCallback's type parameter to AssociationStatusLink and adds no methods.
 */
package com.calterex.internal.mesh.client.api.model;

public interface AssociationStatusLinkCallback extends ResponseCallback<AssociationStatusLink> {
}
