/*
 * Carries the two sensor addresses of a message whose fixed check id is "A9". Unlike the sibling
 * beans, its constructor presets no messageId, so the inherited messageId keeps the value
 * ResponseBean starts with.
 */
package jp.co.elrelin.smt.porchsensorcmd.bean;

/**
 * This is JSON pattern
 * {
 *     "messageId": "A9",
 *     "sensorA": "XXXXXXXXXXXX",
 *     "sensorB": "XXXXXXXXXXXX"
 * }
 *
 * サーバーから受信したJSONデータに関する情報を保持する。
 * JSONデータの要素に関するフィールドを持つ。
 */
public class SensorInOutBean extends ResponseBean {

    private String sensorA;
    private String sensorB;

    private final String checkMessageId = "A9";

    public SensorInOutBean() {
    }

    public String getSensorA() {
        return sensorA;
    }

    public void setSensorA(String sensorA) {
        this.sensorA = sensorA;
    }

    public String getSensorB() {
        return sensorB;
    }

    public void setSensorB(String sensorB) {
        this.sensorB = sensorB;
    }

    public String getCheckMessageId() {
        return checkMessageId;
    }
}
