/*
 * Carries only a sensor address. The constructor presets the inherited messageId to "8D", and
 * checkMessageId is a fixed "8B" that getCheckMessageId returns unchanged.
 */
package jp.co.elrelin.smt.porchsensorcmd.bean;

/**
 * This is JSON pattern
 * {
 *     "messageId": "8B",
 *     "sensorAddr": "XXXXXXXXXXXX"
 * }
 *
 * サーバーから受信をしたJSONデータに関する情報を保持する。
 * JSONデータの要素に関するフィールドを持つ。
 */
public class SensorLinkOnOff3Bean extends ResponseBean {

    private String sensorAddr;

    private final String checkMessageId = "8B";

    public SensorLinkOnOff3Bean() {
        setMessageId("8D");
    }

    public String getSensorAddr() {
        return sensorAddr;
    }

    public void setSensorAddr(String sensorAddr) {
        this.sensorAddr = sensorAddr;
    }

    public String getCheckMessageId() {
        return checkMessageId;
    }
}
