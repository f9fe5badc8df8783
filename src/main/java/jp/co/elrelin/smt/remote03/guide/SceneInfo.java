/*
 * A plain mutable holder of one key and five scene strings. Only the key can be read back through
 * this class, because the scenes have setters alone. No setter checks or trims its value, so nulls
 * are kept as given.
 */
package jp.co.elrelin.smt.remote03.guide;

/**
 * One row of the scene table: a light key (MAC, or MAC and name) and its five saved scenes.
 */
public class SceneInfo {
    private String macid;
    private String scene1;
    private String scene2;
    private String scene3;
    private String scene4;
    private String scene5;

    public String getMacid() {
        return macid;
    }

    public void setMacid(String macid) {
        this.macid = macid;
    }

    public void setScene1(String scene1) {
        this.scene1 = scene1;
    }

    public void setScene2(String scene2) {
        this.scene2 = scene2;
    }

    public void setScene3(String scene3) {
        this.scene3 = scene3;
    }

    public void setScene4(String scene4) {
        this.scene4 = scene4;
    }

    public void setScene5(String scene5) {
        this.scene5 = scene5;
    }
}
