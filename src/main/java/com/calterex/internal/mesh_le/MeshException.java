/*
 * Reports a mesh packet that could not be built, encrypted or decrypted.
 */
package com.calterex.internal.mesh_le;

/**
 * A mesh packet that cannot be built, encrypted or decrypted.
 */
class MeshException extends Exception {
    MeshException(String message) {
        super(message);
    }
}
