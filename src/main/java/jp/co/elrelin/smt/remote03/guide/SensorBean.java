/*
 * Holds one sensor's address, name and settings as plain fields with accessors, each starting from
 * a fixed default. The on/off setters for the sensor and the light copy the new value into the
 * matching _temp field. Switching the sensor off also switches the light off. The _temp fields
 * have their own setters as well, so they can differ from the main values until the next main set.
 * setRequest keeps only the low eight bits.
 */
package jp.co.elrelin.smt.remote03.guide;

public class SensorBean {
    private int type;
    /**
     * The all-zero address stays until setMac is called. SensorLinkAdapter matches beans by this
     * string, so beans still at the default compare equal.
     */
    private String mac = "00:00:00:00:00:00";
    private String name;
    private int request;

    private int pSensor_onoff = 0; //Sensor on/off
    private int pSensor_onoff_temp = 0;
    private int pSensor_alert_onoff = 0;
    /**
     * A bean whose setters are never called keeps 60 for both times and 20 for both x positions.
     */
    private int pSensor_time = 60;

    private int pLight_onoff = 0; //Light on/off
    private int pLight_onoff_temp = 0;
    private int pLight_alert_onoff = 0;
    private int pLight_time = 60;
    private int pLight_wait_light_x = 20;
    private int pLight_wait_light_y = 0;
    private int pLight_run_light_x = 20;
    private int pLight_run_light_y = 0;
    private int pLight_light_type = 0;
    private int pLight_wait_light_type = 0;

    /**
     * SensorLinkAdapter treats 1 as already in use and resets any non-zero value to 0 when the
     * row's checkbox is clicked.
     */
    private int sensor_link = 0;
    /**
     * Held as text and starting at "-1"; nothing in this class parses it.
     */
    private String linkGroupID = "-1";

    /**
     * SensorLinkAdapter sets this on every bean in the shared list with a matching MAC, to follow
     * the checkbox state.
     */
    private boolean sensor_link_flag = false;

    public int getpLight_wait_light_type() {
        return pLight_wait_light_type;
    }

    public void setpLight_wait_light_type(int pLight_wait_light_type) {
        this.pLight_wait_light_type = pLight_wait_light_type;
    }

    public String getLinkGroupID() {
        return linkGroupID;
    }

    public void setLinkGroupID(String linkGroupID) {
        this.linkGroupID = linkGroupID;
    }

    public int getSensor_link() {
        return sensor_link;
    }

    public void setSensor_link(int sensor_link) {
        this.sensor_link = sensor_link;
    }

    public boolean isSensor_link_flag() {
        return sensor_link_flag;
    }

    public void setSensor_link_flag(boolean sensor_link_flag) {
        this.sensor_link_flag = sensor_link_flag;
    }

    @Override
    public String toString() {
        // Lists every field, including the _temp copies and the link fields.
        return "SensorBean{" +
                "type=" + type +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", request=" + request +
                ", pSensor_onoff=" + pSensor_onoff +
                ", pSensor_onoff_temp=" + pSensor_onoff_temp +
                ", pSensor_alert_onoff=" + pSensor_alert_onoff +
                ", pSensor_time=" + pSensor_time +
                ", pLight_onoff=" + pLight_onoff +
                ", pLight_onoff_temp=" + pLight_onoff_temp +
                ", pLight_alert_onoff=" + pLight_alert_onoff +
                ", pLight_time=" + pLight_time +
                ", pLight_wait_light_x=" + pLight_wait_light_x +
                ", pLight_wait_light_y=" + pLight_wait_light_y +
                ", pLight_run_light_x=" + pLight_run_light_x +
                ", pLight_run_light_y=" + pLight_run_light_y +
                ", pLight_light_type=" + pLight_light_type +
                ", pLight_wait_light_type=" + pLight_wait_light_type +
                ", sensor_link=" + sensor_link +
                ", linkGroupID='" + linkGroupID + '\'' +
                ", sensor_link_flag=" + sensor_link_flag +
                '}';
    }

    public int getpLight_alert_onoff() {
        return pLight_alert_onoff;
    }

    public void setpLight_alert_onoff(int pLight_alert_onoff) {
        this.pLight_alert_onoff = pLight_alert_onoff;
    }

    public int getpLight_wait_light_x() {
        return pLight_wait_light_x;
    }

    public void setpLight_wait_light_x(int pLight_wait_light_x) {
        this.pLight_wait_light_x = pLight_wait_light_x;
    }

    public int getpLight_wait_light_y() {
        return pLight_wait_light_y;
    }

    public void setpLight_wait_light_y(int pLight_wait_light_y) {
        this.pLight_wait_light_y = pLight_wait_light_y;
    }

    public int getpLight_run_light_x() {
        return pLight_run_light_x;
    }

    public void setpLight_run_light_x(int pLight_run_light_x) {
        this.pLight_run_light_x = pLight_run_light_x;
    }

    public int getpLight_run_light_y() {
        return pLight_run_light_y;
    }

    public void setpLight_run_light_y(int pLight_run_light_y) {
        this.pLight_run_light_y = pLight_run_light_y;
    }

    public int getpLight_light_type() {
        return pLight_light_type;
    }

    public void setpLight_light_type(int pLight_light_type) {
        this.pLight_light_type = pLight_light_type;
    }

    public int getpSensor_alert_onoff() {
        return pSensor_alert_onoff;
    }

    public void setpSensor_alert_onoff(int pSensor_alert_onoff) {
        this.pSensor_alert_onoff = pSensor_alert_onoff;
    }

    public int getpSensor_onoff() {
        return pSensor_onoff;
    }

    public void setpSensor_onoff(int pSensor_onoff) {
        // Writing the main value also resets the temp copy to match.
        this.pSensor_onoff = pSensor_onoff;
        pSensor_onoff_temp = pSensor_onoff;
        // Turning the sensor off cascades through setpLight_onoff, so pLight_onoff and
        // pLight_onoff_temp both become 0. Turning it on leaves the light as it was.
        if(pSensor_onoff == 0) {
            setpLight_onoff(0);
        }
    }

    public int getpLight_onoff() {
        return pLight_onoff;
    }

    public void setpLight_onoff(int pLight_onoff) {
        this.pLight_onoff = pLight_onoff;
        pLight_onoff_temp = pLight_onoff;
    }

    public int getpSensor_time() {
        return pSensor_time;
    }

    public void setpSensor_time(int pSensor_time) {
        this.pSensor_time = pSensor_time;
    }

    public int getpLight_time() {
        return pLight_time;
    }

    public void setpLight_time(int pLight_time) {
        this.pLight_time = pLight_time;
    }

    public int getRequest() {
        return request;
    }

    /**
     * Only the low eight bits are kept; for example, -1 becomes 255 and 300 becomes 44, so
     * getRequest always returns 0 to 255.
     */
    public void setRequest(int request) {
        // the frame's sequence byte, compared unsigned with the answer's byte 7
        this.request = request & 0xff;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getpSensor_onoff_temp() {
        return pSensor_onoff_temp;
    }

    /**
     * Sets the copy alone; a later setpSensor_onoff overwrites it.
     */
    public void setpSensor_onoff_temp(int pSensor_onoff_temp) {
        this.pSensor_onoff_temp = pSensor_onoff_temp;
    }

    public int getpLight_onoff_temp() {
        return pLight_onoff_temp;
    }

    /**
     * Sets the copy alone; a later setpLight_onoff, or setpSensor_onoff with 0, overwrites it.
     */
    public void setpLight_onoff_temp(int pLight_onoff_temp) {
        this.pLight_onoff_temp = pLight_onoff_temp;
    }
}
