/*
 * Walks from the home screen into the lights screen and its edit screen, creates a group, then
 * renames it. It checks the app's group list, the stored groupInfo text and the per-group
 * preferences. group looks a group up by name in LightApp's list, started waits for a screen
 * opened from a background thread, and save types a name and presses save.
 */
package jp.co.elrelin.smt.remote03.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** Creating and renaming groups: LightSetActivity's edit, EditActivity and EditDetailsActivity. */
@RunWith(RobolectricTestRunner.class)
public class GroupEditTest {
    /**
     * Returns the first group with exactly that name, or null when none has it, which the test
     * uses to prove an old name is gone.
     */
    private static GroupInfo group(String name) {
        for (GroupInfo info : LightApp.getInstance().getGroupInfoList()) {
            if (info.getGroup_name().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /* the screen that from started, once its thread has asked for it */
    private static Activity started(AppHarness h, Activity from) throws InterruptedException {
        // Polls up to 100 times, sleeping 20 ms and idling the harness 10 ms each round, so about
        // two seconds at most before following whatever was started.
        for (int i = 0; i < 100 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            h.idle(10);
        }
        return h.follow(from);
    }

    private static void save(Activity details, String name) {
        ((EditText) details.findViewById(R.id.et_edit)).setText(name);
        details.findViewById(R.id.ib_edit_save).performClick();
    }

    @Test
    public void aGroupIsCreatedThenRenamedWithItsSettingsAndADuplicateNameIsRefused() throws Exception {
        AppHarness h = new AppHarness().setUp();
        StubLight a = h.registeredLight("F0:AC:D7:00:00:01", 29, 0);
        Activity home = h.start();
        assertTrue(h.mesh.connect(a, 10000));
        h.pump();
        home.findViewById(R.id.ll_menu_light).performClick();
        Activity lights = h.follow(home);
        lights.findViewById(R.id.txt_light_title_edit).performClick();
        Activity edit = h.follow(lights);

        edit.findViewById(R.id.ib_group_add).performClick();
        Activity add = started(h, edit);
        save(add, "Kitchen");
        assertTrue(add.isFinishing());
        // The first group created gets id 6.
        assertEquals(6, group("Kitchen").getGroup_id());
        assertTrue(FileSpUtils.getInstance(h.app).getStrRecordFromSP("groupInfo", "").contains("Kitchen"));

        SharedPreferences prefs = h.app.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        // Settings are stored under keys made of the group name plus a suffix, so the rename can
        // be checked to carry them over to the new name.
        prefs.edit().putString("Kitchenmemory", "1:2:3:4").putString("Kitchenscene2", "5:6:7:8").commit();
        // Resuming the edit screen by hand makes it reload its rows, now including Kitchen.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(edit);
        ListView rows = edit.findViewById(R.id.lv_edit);
        assertEquals(7, rows.getAdapter().getCount());
        // Row 6, the seventh and last, is the new group.
        rows.performItemClick(LightSetTest.row(rows, 6), 6, 0);
        Activity rename = h.follow(edit);
        save(rename, "Group 1");
        // A name already in use leaves the rename screen open and shows a toast.
        assertFalse(rename.isFinishing());
        assertEquals("Group Already Exist", ShadowToast.getTextOfLatestToast());
        save(rename, "Dining");
        assertTrue(rename.isFinishing());
        assertNull(group("Kitchen"));
        assertEquals(6, group("Dining").getGroup_id());
        // The settings moved from the Kitchen keys to the Dining keys with their values unchanged.
        assertEquals("1:2:3:4", prefs.getString("Diningmemory", ""));
        assertEquals("5:6:7:8", prefs.getString("Diningscene2", ""));
    }
}
