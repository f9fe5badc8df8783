/*
 * The flag is a mutable static shared across the process. It starts false and is lost when the
 * process ends.
 */
package jp.co.elrelin.smt.remote03.guide;

/**
 * Holds the login flow's first-registration flag: set when a new home ID is set up, cleared once
 * the lights have been registered.
 */
public class LightLoginChooseActivity {
    public static boolean isFirstLog;
}
