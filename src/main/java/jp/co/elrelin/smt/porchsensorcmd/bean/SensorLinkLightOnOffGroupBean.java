/*
 * Carries a sensor address, an on/off flag and a group number for one message. The constructor
 * presets the inherited messageId to "87", while checkMessageId is a separate fixed "8E", so the
 * two ids differ on every instance.
 */
package jp.co.elrelin.smt.porchsensorcmd.bean;

/**
 * This is JSON pattern
 * {
 *     "messageId": "8E",
 *     "sensorAddr": "XXXXXXXXXXXX",
 *     "onOff": TRUE,
 *     "groupNumb": "XXXXXXXXXXXX"
 * }
 *
 * サーバーから受信したJSONデータに関する情報を保持する。
 * JSONデータの要素に関するフィールドを持つ。
 */
public class SensorLinkLightOnOffGroupBean extends ResponseBean {

    private String sensorAddr;
    private boolean onOff;
    /**
     * An unset group number stays 0.
     */
    private int groupNumb;

    private final String checkMessageId = "8E";

    public SensorLinkLightOnOffGroupBean() {
        setMessageId("87");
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

    public int getGroupNumb() {
        return groupNumb;
    }

    public void setGroupNumb(int groupNumb) {
        this.groupNumb = groupNumb;
    }

    public String getCheckMessageId() {
        return checkMessageId;
    }
}
