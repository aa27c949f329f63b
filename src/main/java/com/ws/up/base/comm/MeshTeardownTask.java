/*
 * Wraps a MeshNode in a Runnable that closes it when run; MeshManager.addLan hands one to the
 * worker.
 */
package com.ws.up.base.comm;

final class MeshTeardownTask implements Runnable {
    private final MeshNode mesh;

    private MeshTeardownTask(MeshNode mesh) {
        this.mesh = mesh;
    }

    static Runnable create(MeshNode mesh) {
        return new MeshTeardownTask(mesh);
    }

    @Override
    public void run() {
        mesh.close();
    }
}
