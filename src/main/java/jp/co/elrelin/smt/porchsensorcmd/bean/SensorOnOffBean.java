/*
 * Carries a sensor address and an on/off flag. The constructor presets the inherited messageId to
 * "84", while the fixed checkMessageId is "89".
 */
package jp.co.elrelin.smt.porchsensorcmd.bean;

/**
 * This is JSON pattern
 * {
 *     "messageId": "89",
 *     "sensorAddr": "XXXXXXXXXXXX",
 *     "onOff": TRUE
 * }
 *
 * サーバーから受信したJSONデータに関する情報を保持する。
 * JSONデータの要素に関するフィールドを持つ。
 */
public class SensorOnOffBean extends ResponseBean {

    private String sensorAddr;
    /**
     * Defaults to false, so a flag that is never set reads as off.
     */
    private boolean onOff;

    /**
     * Final, so every instance reports the same check id.
     */
    private final String checkMessageId = "89";

    public SensorOnOffBean() {
        setMessageId("84");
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

    public String getCheckMessageId() {
        return checkMessageId;
    }
}
