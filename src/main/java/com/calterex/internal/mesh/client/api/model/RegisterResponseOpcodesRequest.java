/*
 * Sends a list of Integer opcodes, null until set; RegisterRespOpcodesResponse carries a list of
 * the same shape.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.List;

/**
 * JSON body of the mesh cloud's REST routes.
 */
public class RegisterResponseOpcodesRequest {
    private List<Integer> opcodes;

    public List<Integer> getOpcodes() {
        return opcodes;
    }

    public void setOpcodes(List<Integer> opcodes) {
        this.opcodes = opcodes;
    }
}
