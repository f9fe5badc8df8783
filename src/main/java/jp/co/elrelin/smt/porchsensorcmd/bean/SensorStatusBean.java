/*
 * Describes one sensor's state: its address, whether the sensor and its link setting are on, and
 * the sensors and group numbers it is linked to. It only stores values and has no other behaviour;
 * RequestBean holds a list of these.
 */
package jp.co.elrelin.smt.porchsensorcmd.bean;

import java.util.List;

/**
 * This is JSON pattern
 * {
 *     "sensorAddr":        "XXXXXXXXXX",
 *     "isSensorOnOff":     TRUE,
 *     "isSensorLinkOnOff": FALSE,
 *     "linkSensors" : ["XXXXXXXXXX", "XXXXXXXXXX"],
 *     "linkGroupNumbs": [0, 1, 2, 5, 7]
 * }
 *
 * サーバーから受信したJSONデータに関する情報を保持する。
 * JSONデータの要素に関するフィールドを持つ。
 *
 */
public class SensorStatusBean {

    private String sensorAddr;
    private boolean isSensorOnOff;
    private boolean isSensorLinkOnOff;
    private List<String> linkSensors;
    /**
     * Both lists stay null, not empty, when the bean is built with the no-argument constructor and
     * the lists are never set.
     */
    private List<Integer> linkGroupNumbs;

    public SensorStatusBean() {
    }

    /**
     * Takes every field at once. The lists are stored as given, so the caller and this bean share
     * one list instance, and later changes through either are visible to both.
     */
    public SensorStatusBean(String sensorAddr,
                            boolean isSensorOnOff,
                            boolean isSensorLinkOnOff,
                            List<String> linkSensors,
                            List<Integer> linkGroupNumbs) {
        this.sensorAddr = sensorAddr;
        this.isSensorOnOff = isSensorOnOff;
        this.isSensorLinkOnOff = isSensorLinkOnOff;
        this.linkSensors = linkSensors;
        this.linkGroupNumbs = linkGroupNumbs;
    }

    public String getSensorAddr() {
        return sensorAddr;
    }

    public void setSensorAddr(String sensorAddr) {
        this.sensorAddr = sensorAddr;
    }

    public boolean isSensorOnOff() {
        return isSensorOnOff;
    }

    /**
     * The setter names drop the "is" prefix of the field, so setSensorOnOff here sets
     * isSensorOnOff.
     */
    public void setSensorOnOff(boolean sensorOnOff) {
        isSensorOnOff = sensorOnOff;
    }

    public boolean isSensorLinkOnOff() {
        return isSensorLinkOnOff;
    }

    public void setSensorLinkOnOff(boolean sensorLinkOnOff) {
        isSensorLinkOnOff = sensorLinkOnOff;
    }

    public List<String> getLinkSensors() {
        return linkSensors;
    }

    public void setLinkSensors(List<String> linkSensors) {
        this.linkSensors = linkSensors;
    }

    public List<Integer> getLinkGroupNumbs() {
        return linkGroupNumbs;
    }

    public void setLinkGroupNumbs(List<Integer> linkGroupNumbs) {
        this.linkGroupNumbs = linkGroupNumbs;
    }
}
