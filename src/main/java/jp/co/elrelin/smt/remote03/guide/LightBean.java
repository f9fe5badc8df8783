/*
 * Mutable record for one light: its id, name, version, address bytes and group id, plus selection,
 * connection, control and new-group flags, a product id, a count and an index. Several fields are
 * public and are read or written directly alongside their getters. toString prints every field,
 * with the address formatted through Arrays.toString.
 */
package jp.co.elrelin.smt.remote03.guide;

import java.util.Arrays;

public class LightBean {
    private String id;
    private String name;
    private String ver;
    /**
     * Package-private, so classes in this package can reach the address without the getter; it
     * stays null until set.
     */
    byte[] vAddr;
    public int group_id = 0;
    public boolean is_selected = false;
    public byte product_id = 0;
    public boolean group_new = false;
    public int count;
    public boolean is_connected = false;
    public boolean is_control = false;
    private int index;

    public LightBean() {
    }

    /**
     * The byte group id is sign-extended into the int field, so 0x05 becomes 5 but 0x80 becomes
     * -128.
     */
    public LightBean(byte[] vAddr, byte group_id) {
        this.vAddr = vAddr;
        this.group_id = group_id;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean is_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }

    public boolean is_control() {
        return is_control;
    }

    public void setIs_control(boolean is_control) {
        this.is_control = is_control;
    }

    public byte[] getvAddr() {
        return vAddr;
    }

    public void setvAddr(byte[] vAddr) {
        this.vAddr = vAddr;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "LightBean{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", ver='" + ver + '\'' +
            ", vAddr=" + Arrays.toString(vAddr) +
            ", group_id=" + group_id +
            ", is_selected=" + is_selected +
            ", product_id=" + product_id +
            ", group_new=" + group_new +
            ", is_connected=" + is_connected +
            ", is_control=" + is_control +
            ", index=" + index +
            ", count=" + count +
            '}';
    }
}
