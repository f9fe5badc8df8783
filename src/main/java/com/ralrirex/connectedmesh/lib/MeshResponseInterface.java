/*
 * Callback type that receives a response frame, its length and a key-nonce flag.
 */
package com.ralrirex.connectedmesh.lib;

public interface MeshResponseInterface {
    void MeshResponse(byte[] frameCmd, int length, boolean bKeyNonceUpdated);



}
