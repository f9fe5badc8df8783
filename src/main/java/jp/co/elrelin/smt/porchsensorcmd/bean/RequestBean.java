/*
 * Holds one parsed request: a list of per-sensor states, the address of the sensor being
 * controlled, and which button was pressed. Its field names match the keys in the JSON pattern,
 * and the two constants are the values controlBtn is compared with.
 */
package jp.co.elrelin.smt.porchsensorcmd.bean;

import java.util.List;

/**
 * This is JSON pattern
 * {
 *     "sensorsStatus": [M_SENSOR_STATUSES],
 *     "controlSensorAddr": "control_sensor_addr",
 *     "controlBtn": "control_btn_number"
 * }
 *
 * サーバーから受信したJSONデータに関する情報を保持する。
 * JSONデータの要素に関するフィールドを持つ。
 */
public class RequestBean {

    /** センサーのOn/Offボタンを表す値 */
    public static final int CONTROL_BTN_SENSOR_ON_OFF = 1;
    /** センサーのリンク設定On/Offボタンを表す値 */
    public static final int CONTROL_BTN_SENSOR_LINK_ON_OFF = 2;

    private List<SensorStatusBean> sensorsStatus;
    private String controlSensorAddr;
    /**
     * Stays 0 when not set, which matches neither button constant.
     */
    private int controlBtn;

    public List<SensorStatusBean> getSensorsStatus() {
        return sensorsStatus;
    }

    public String getControlSensorAddr() {
        return controlSensorAddr;
    }

    public int getControlBtn() {
        return controlBtn;
    }

    public void setSensorsStatus(List<SensorStatusBean> sensorsStatus) {
        this.sensorsStatus = sensorsStatus;
    }

    public void setControlSensorAddr(String controlSensorAddr) {
        this.controlSensorAddr = controlSensorAddr;
    }

    public void setControlBtn(int controlBtn) {
        this.controlBtn = controlBtn;
    }
}
