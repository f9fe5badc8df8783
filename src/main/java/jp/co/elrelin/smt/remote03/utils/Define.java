package jp.co.elrelin.smt.remote03.utils;

/**
 * Product switches.
 */
public class Define {
    /**
     * Shows the beam mid/wide buttons for beam lights; when false their visibility is left to the
     * layout.
     */
    public static final boolean SHOW_BEAM_LIGHT = true;
}
