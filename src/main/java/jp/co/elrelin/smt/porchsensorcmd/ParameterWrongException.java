/*
 * Checked exception thrown when a sensor request fails validation or lookup.
 */
package jp.co.elrelin.smt.porchsensorcmd;

public class ParameterWrongException extends Exception {
    private static final long serialVersionUID = -5417229376786358055L;

    public ParameterWrongException( String message ) {
        super( message );
    }



}
