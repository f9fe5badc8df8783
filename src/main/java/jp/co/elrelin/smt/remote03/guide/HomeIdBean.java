/*
 * Serializable holder for one home ID in three forms (a 4-byte array, an int and a string),
 * together with a mesh name as a 16-byte array and as a string, and a flag for a new mesh. The
 * setters keep the array passed in rather than a copy, and nothing ties the different forms to
 * each other.
 */
package jp.co.elrelin.smt.remote03.guide;

import java.io.Serializable;

public class HomeIdBean implements Serializable {
    private byte[] homeId = new byte[4];
    private boolean newMesh;
    private int homeIdInt;
    private String mhomeId = "";
    private byte[] meshName = new byte[16];
    private String mMeshName = "";

    public boolean isNewMesh() {
        return newMesh;
    }

    public void setNewMesh(boolean newMesh) {
        this.newMesh = newMesh;
    }

    public int getHomeIdInt() {
        return homeIdInt;
    }

    public void setHomeIdInt(int homeIdInt) {
        this.homeIdInt = homeIdInt;
    }

    public byte[] getMeshName() {
        return meshName;
    }

    public void setMeshName(byte[] meshName) {
        this.meshName = meshName;
    }

    public String getmMeshName() {
        return mMeshName;
    }

    public void setmMeshName(String mMeshName) {
        this.mMeshName = mMeshName;
    }

    public byte[] getHomeId() {
        return homeId;
    }

    public void setHomeId(byte[] homeId) {
        this.homeId = homeId;
    }

    public String getMhomeId() {
        return mhomeId;
    }

    public void setMhomeId(String mhomeId) {
        this.mhomeId = mhomeId;
    }
}
