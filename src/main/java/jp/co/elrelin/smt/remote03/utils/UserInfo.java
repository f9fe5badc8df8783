/*
 * A mutable bean filled through its setters. Nothing is checked, and every field stays null until
 * set.
 */
package jp.co.elrelin.smt.remote03.utils;

/**
 * One registered light, a row of the userinfo table: MAC, group id, product id and firmware
 * version, all kept as text.
 */
public class UserInfo {
    private String macid;
    private String group;
    private String productid;
    private String ver;

    public String getMacid() {
        return macid;
    }

    public void setMacid(String macid) {
        this.macid = macid;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    @Override
    public String toString() {
        // Null fields print as "null" here, since string concatenation does that.
        return "UserInfo{macid=" + macid + ", group=" + group + ", productid=" + productid + ", ver=" + ver + "}";
    }
}
