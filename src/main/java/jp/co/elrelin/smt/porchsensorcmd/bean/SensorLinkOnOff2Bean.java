/*
 * Carries a sensor address and an on/off flag. The constructor presets the inherited messageId to
 * "86", and unlike the sibling beans this one has no checkMessageId.
 */
package jp.co.elrelin.smt.porchsensorcmd.bean;

/**
 * This is JSON pattern
 * {
 *     "messageId": "86",
 *     "sensorAddr": "XXXXXXXXXXXX",
 *     "onOff": TRUE
 * }
 *
 * サーバーから受信をしたJSONデータに関する情報を保持する。
 * JSONデータの要素に関するフィールドを持つ。
 */
public class SensorLinkOnOff2Bean extends ResponseBean {

    private String sensorAddr;
    /**
     * Defaults to false until set.
     */
    private boolean onOff;

    public SensorLinkOnOff2Bean() {
        setMessageId("86");
    }

    public String getSensorAddr() {
        return sensorAddr;
    }

    public void setSensorAddr(String sensorAddr) {
        this.sensorAddr = sensorAddr;
    }

    public boolean isOnOff() {
        return onOff;
    }

    public void setOnOff(boolean onOff) {
        this.onOff = onOff;
    }
}
