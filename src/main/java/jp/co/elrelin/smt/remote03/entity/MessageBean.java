/*
 * Carries one report: a controller address, its button state as a nullable Integer, and a list of
 * per-sensor status entries. Each entry holds a sensor address, two on/off flags, and the group
 * numbers and sensor addresses it is linked to. Setters store the given references directly, and
 * the wrapper types leave every field null until it is set.
 */
package jp.co.elrelin.smt.remote03.entity;

import java.util.List;

/**
 * message上報用のParameter
 */
public class MessageBean {
    /** controllerアドレス */
    private String controlSensorAddr;
    /** コントローラー状態 */
    private Integer controlBtn;
    /** pirのリスト */
    private List<MessageBean.SensorsStatusDTO> sensorsStatus;

    /**
     * One element of the sensorsStatus list; it takes no constructor arguments, so every field
     * starts null.
     */
    public static class SensorsStatusDTO {
        /** pirアドレス */
        private String sensorAddr;
        private Boolean sensorLinkOnOff;
        private Boolean sensorOnOff;
        /** リンクグループ*/
        private List<Integer> linkGroupNumbs;
        /** リンクセンサー */
        private List<String> linkSensors;

        public String getSensorAddr() {
            return sensorAddr;
        }

        public void setSensorAddr(String sensorAddr) {
            this.sensorAddr = sensorAddr;
        }

        /**
         * Returns the Boolean wrapper, which is null if never set; unboxing that null into a
         * boolean throws NullPointerException.
         */
        public Boolean isSensorLinkOnOff() {
            return sensorLinkOnOff;
        }

        public void setSensorLinkOnOff(Boolean sensorLinkOnOff) {
            this.sensorLinkOnOff = sensorLinkOnOff;
        }

        public Boolean isSensorOnOff() {
            return sensorOnOff;
        }

        public void setSensorOnOff(Boolean sensorOnOff) {
            this.sensorOnOff = sensorOnOff;
        }

        public List<Integer> getLinkGroupNumbs() {
            return linkGroupNumbs;
        }

        public void setLinkGroupNumbs(List<Integer> linkGroupNumbs) {
            this.linkGroupNumbs = linkGroupNumbs;
        }

        public List<String> getLinkSensors() {
            return linkSensors;
        }

        public void setLinkSensors(List<String> linkSensors) {
            this.linkSensors = linkSensors;
        }
    }

    public String getControlSensorAddr() {
        return controlSensorAddr;
    }

    public void setControlSensorAddr(String controlSensorAddr) {
        this.controlSensorAddr = controlSensorAddr;
    }

    public List<MessageBean.SensorsStatusDTO> getSensorsStatus() {
        return sensorsStatus;
    }

    /**
     * The list is kept by reference, so later changes to it show up in this bean.
     */
    public void setSensorsStatus(List<MessageBean.SensorsStatusDTO> sensorsStatus) {
        this.sensorsStatus = sensorsStatus;
    }

    public Integer getControlBtn() {
        return controlBtn;
    }

    public void setControlBtn(Integer controlBtn) {
        this.controlBtn = controlBtn;
    }
}
