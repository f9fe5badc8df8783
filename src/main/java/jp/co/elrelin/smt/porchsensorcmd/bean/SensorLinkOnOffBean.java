/*
 * Carries a sensor address and an on/off flag; the constructor presets the inherited messageId to
 * "85".
 */
package jp.co.elrelin.smt.porchsensorcmd.bean;

/**
 * This is JSON pattern
 * {
 *     "messageId": "8B",
 *     "sensorAddr": "XXXXXXXXXXXX",
 *     "onOff": TRUE
 * }
 *
 * サーバーから受信したJSONデータに関する情報を保持する。
 * JSONデータの要素に関するフィールドを持つ。
 */
public class SensorLinkOnOffBean extends ResponseBean {

    private String sensorAddr;
    private boolean onOff;
    /**
     * Unlike the sibling beans, this check id is mutable and starts as null, so getCheckMessageId
     * returns null until setCheckMessageId has been called.
     */
    private String checkMessageId;

    public SensorLinkOnOffBean() {
        setMessageId("85");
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

    public void setCheckMessageId(String checkMessageId) {
        this.checkMessageId = checkMessageId;
    }
}
