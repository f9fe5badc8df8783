/*
 * Field-less EventBus message that OtaMainActivity posts when its prompt is dismissed.
 */
package jp.co.elrelin.smt.remote03.ota;

public class ExitOtaViewEvent {

    public ExitOtaViewEvent() {

    }
}
