/*
 * Carries an angle and a pixel value together as one event object; the constructor sets both, and
 * setters can change them afterward.
 */
package jp.co.elrelin.smt.remote03.entity;

public class RGBSyncEvent {
    private double angleF;

    public double getAngleF() {
        return angleF;
    }

    public void setAngleF(double angleF) {
        this.angleF = angleF;
    }

    public int getPx() {
        return px;
    }

    public void setPx(int px) {
        this.px = px;
    }

    private int px;

    public RGBSyncEvent(double angleF, int px) {
        this.angleF = angleF;
        this.px = px;
    }
}
