/*
 * A plain mutable holder with no checks. Nothing here ties mac to the id value, so the sensor and
 * group pairing holds only if the code that fills rows keeps it.
 */
package jp.co.elrelin.smt.remote03.guide;

/**
 * One row of the group edit list. id is an icon drawable (-1 marks a sensor row, which then has
 * its mac); group rows keep id 0 and no mac.
 */
public class EditBean {
    private int id;
    private String name;
    private String mac;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
