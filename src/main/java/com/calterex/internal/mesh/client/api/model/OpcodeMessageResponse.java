/*
 * Holds a reply's opcode and payload, the same shape as IssueExtendedOpcodeMessageRequest; an
 * unset opcode reads 0 and an unset payload reads null.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class OpcodeMessageResponse {
    private int opcode;
    private List<Integer> payload;

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public List<Integer> getPayload() {
        return payload;
    }

    public void setPayload(List<Integer> payload) {
        this.payload = payload;
    }
}
