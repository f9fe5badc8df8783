/*
 * Holds one settings file name as a static field; it is not final, so any code can reassign it.
 */
package jp.co.elrelin.smt.remote03.utils;

public class SpInfo {
    public static String SP_FILE = "elrelin";

}
