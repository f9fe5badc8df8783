/*
 * A plain mutable pair with no checks. Gson maps fields by name by default, so renaming group_id
 * or group_name would stop stored lists from loading those values.
 */
package jp.co.elrelin.smt.remote03.guide;

import java.io.Serializable;

/**
 * One light group: its mesh group id and display name. Passed between screens as a Serializable
 * extra and stored as a Gson list under the preference key "groupInfo", so the field names are
 * the stored JSON names.
 */
public class GroupInfo implements Serializable {
    private int group_id;
    private String group_name;

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }
}
