/*
 * Checks in one Robolectric test that the FileSpUtils instance hands back what it was given:
 * string and boolean preferences, MAC tables keyed by name, group names, light records and sensor
 * rows. The first reads expect the fallback default and an empty table, so the store must start
 * with nothing from earlier runs. Each section's steps rely on their order, since later reads see
 * the earlier writes and deletes.
 */
package jp.co.elrelin.smt.remote03.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.guide.SensorBean;

/** The app's store as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class FileSpUtilsTest {

    @Test
    public void storesWhatTheJobsReadBack() {
        // Called before getInstance, so the instance below belongs to the fresh process that the
        // default and empty-table checks need.
        AppHarness.newProcess();
        FileSpUtils fsp = FileSpUtils.getInstance(RuntimeEnvironment.getApplication());

        // home id and password, with the readers' defaults before the first setup
        assertEquals("1111", fsp.getStrRecordFromSP("HOMEID", "1111"));
        fsp.commitSp("HOMEID", "1234");
        fsp.commitSp("PASSWORD", "5678");
        fsp.commitSp("tiger_mode", true);
        // The fallback passed here differs from the stored value, so a match shows the read came
        // from the store and not the default.
        assertEquals("1234", fsp.getStrRecordFromSP("HOMEID", "1111"));
        assertEquals("5678", fsp.getStrRecordFromSP("PASSWORD", "9999"));
        assertTrue(fsp.getbolRecordFromSP("tiger_mode", false));

        // registered MACs (table "6"), read before anything was written
        assertTrue(fsp.getGroupInfo("6").isEmpty());
        // An entry also goes to table "5", so the deleteAll of "6" below can be seen to leave
        // other tables alone.
        fsp.insertGroup("6", "F0:AC:D7:00:00:01");
        fsp.insertGroup("6", "F0:AC:D7:00:00:02");
        fsp.insertGroup("5", "F0:AC:D7:00:00:03");
        fsp.deleteGroupInfo("6", "F0:AC:D7:00:00:01");
        assertEquals(List.of("F0:AC:D7:00:00:02"), fsp.getGroupInfo("6"));
        fsp.deleteAll("6");
        assertTrue(fsp.getGroupInfo("6").isEmpty());
        assertEquals(List.of("F0:AC:D7:00:00:03"), fsp.getGroupInfo("5"));

        // group names
        fsp.insertGroupSpInfo("groupinfo", "Group 1");
        fsp.insertGroupSpInfo("groupinfo", "New");
        // The rename takes only the old and new names, with no table argument; the checks after it
        // show that it acted on "groupinfo".
        fsp.updateGroupInfo("Group 1", "Kitchen");
        assertTrue(fsp.compareGroupName("groupinfo", "Kitchen"));
        assertFalse(fsp.compareGroupName("groupinfo", "Group 1"));
        fsp.deleteGroupSpInfo("groupinfo", "New");
        assertEquals(List.of("Kitchen"), fsp.getGroupSpInfo("groupinfo"));
        assertEquals("Kitchen", fsp.getGroupData().get(0).getName());

        // registered lights
        fsp.insertUserInfo("userinfo", "F0:AC:D7:00:00:02", "3", "15", "1.2");
        // The fields come back in the order insertUserInfo took them: MAC, group, product id,
        // version.
        UserInfo user = fsp.getUserinfo("userinfo").get(0);
        assertEquals("F0:AC:D7:00:00:02", user.getMacid());
        assertEquals("3", user.getGroup());
        assertEquals("15", user.getProductid());
        assertEquals("1.2", user.getVer());
        fsp.delete("userinfo", "F0:AC:D7:00:00:02");
        assertTrue(fsp.getUserinfo("userinfo").isEmpty());

        // a sensor row keeps every stored setting
        SensorBean sensor = new SensorBean();
        // The timing and level values (120, 55, 30) are distinct, so a swapped column among them
        // fails a check; the three flags all use 1, so a swap among those would not show.
        sensor.setName("porch");
        sensor.setMac("EC:C5:7F:00:00:09");
        sensor.setSensor_link(1);
        sensor.setpLight_time(120);
        sensor.setpLight_run_light_x(55);
        sensor.setpSensor_alert_onoff(1);
        sensor.setpSensor_time(30);
        sensor.setpSensor_onoff(1);
        sensor.setLinkGroupID("2");
        fsp.insertSensor(sensor);
        SensorBean read = fsp.getSensorInfo().get(0);
        assertEquals("porch", read.getName());
        assertEquals(1, read.getSensor_link());
        assertEquals(120, read.getpLight_time());
        assertEquals(55, read.getpLight_run_light_x());
        assertEquals(1, read.getpSensor_alert_onoff());
        assertEquals(30, read.getpSensor_time());
        assertEquals(1, read.getpSensor_onoff());
        assertEquals("2", read.getLinkGroupID());
    }
}
