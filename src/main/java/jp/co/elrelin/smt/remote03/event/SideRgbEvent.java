/*
 * An immutable message holding three colour levels, fixed by the constructor and read back through
 * the getters. The constructor does no range check or masking of its own.
 */
package jp.co.elrelin.smt.remote03.event;

/**
 * Posted with the side RGB levels a light reports (one byte each, 0..255 after masking); the RGB
 * screen moves its colour picker to them.
 */
public class SideRgbEvent {
    private final int r;
    private final int g;
    private final int b;

    public SideRgbEvent(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }
}
