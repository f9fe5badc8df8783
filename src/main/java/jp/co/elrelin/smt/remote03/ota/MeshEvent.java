/*
 * Field-less event; OtaMainActivity's onEventMainThread receives it and only logs it.
 */
package jp.co.elrelin.smt.remote03.ota;

public class MeshEvent {
    public MeshEvent() {
    }
}
