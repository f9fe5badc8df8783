/*
 * Tests the lights screen reached from the home menu. It deletes a light that is registered but
 * absent from the mesh, moves a light to another group and checks the frame that light receives,
 * and does the same move after the lights were reordered. lights opens the screen and waits for
 * its listing, row builds an item view from the adapter directly, and pickGroup opens a light's
 * group dialog and picks an entry.
 */
package jp.co.elrelin.smt.remote03.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralrirex.connectedmesh.lib.MeshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.UserInfo;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** Managing the registered lights from the home screen's menu (LightSetActivity). */
@RunWith(RobolectricTestRunner.class)
public class LightSetTest {
    /**
     * A light stored in group "6" and in userinfo but never added to the stub mesh.
     */
    private static final String OFFLINE = "f0:ac:d7:00:00:09";

    static View row(ListView list, int position) {
        // Asks the adapter for a fresh view rather than reading the list's children, so rows can
        // be reached without layout; the tests click on views built this way.
        return list.getAdapter().getView(position, null, list);
    }

    /** The start, then the menu's lights screen, which pings the mesh and lists the lights 5 s after it opened. */
    private static Activity lights(AppHarness h, StubLight proxy) throws InterruptedException {
        Activity home = h.start();
        assertTrue(h.mesh.connect(proxy, 10000));
        h.pump();
        home.findViewById(R.id.ll_menu_light).performClick();
        Activity lights = h.follow(home);
        // 600 ms, a pump, then 4500 ms: the mesh answers the screen's ping, and the 5 s listing
        // delay passes before the list is read.
        h.idle(600);
        h.pump();
        h.idle(4500);
        return lights;
    }

    /** The group at groupPosition of the group dialog picked for the light in row. */
    private static void pickGroup(AppHarness h, ListView list, int row, int groupPosition) {
        row(list, row).findViewById(R.id.tv_lightset_name).performClick();
        h.idle(10);
        // The dialog is taken as the latest one shown, so this must follow the click and idle
        // above.
        ListView groups = ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_rename);
        groups.performItemClick(row(groups, groupPosition), groupPosition, 0);
    }

    @Test
    public void aLightMovedToAnotherGroupGetsTheSetGroupFrameAndAnOfflineLightDeletedIsKeptForLater() throws Exception {
        AppHarness h = new AppHarness().setUp();
        StubLight a = h.registeredLight("F0:AC:D7:00:00:01", 29, 0);
        StubLight b = h.registeredLight("F0:AC:D7:00:00:02", 29, 1);
        FileSpUtils fsp = FileSpUtils.getInstance(h.app);
        fsp.insertGroup("6", OFFLINE);      // registered, but not in the mesh now
        fsp.insertUserInfo("userinfo", OFFLINE, "1", "29", "136.1.2");
        Activity lights = lights(h, a);
        ListView list = lights.findViewById(R.id.lv_groupset);
        // Two mesh lights plus the offline one.
        assertEquals(3, list.getAdapter().getCount());

        // delete the offline light: two confirmations
        row(list, 2).findViewById(R.id.tv_lightset_delete).performClick();
        h.idle(10);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_sensor_delete_sure).performClick();
        h.idle(10);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        h.idle(10);
        // After both confirmations the row is gone at once.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(fsp.getGroupInfo("6").contains(OFFLINE));
        // The deleted light is recorded under key "7" as "1 " followed by its address.
        assertEquals(Arrays.asList("1 " + OFFLINE), fsp.getGroupInfo("7"));

        // the second light's group: pick the third group, then save
        pickGroup(h, list, 1, 2);
        lights.findViewById(R.id.ib_save).performClick();
        h.pump();

        // Only the last frame is checked, the one sent by the save.
        List<byte[]> frames = b.received();
        byte[] own = MeshService.own_vAddr;
        // The expected frame carries the app's own address from own_vAddr in four of its middle
        // bytes and ends in 2, the group the stub light then reports.
        assertArrayEquals(new byte[]{3, 2, 0, 0, 0, 0x20, own[0], own[1], own[2], own[3], 0x30, 0, 0, 0, 0, 0, 0, 2},
                frames.get(frames.size() - 1));
        assertEquals(2, b.group);
        assertEquals(0, a.group);
        // The stored userinfo entry for the moved light is updated to group "2" as well.
        for (UserInfo user : fsp.getUserinfo("userinfo")) {
            if (user.getMacid().equals("f0:ac:d7:00:00:02")) {
                assertEquals("2", user.getGroup());
            }
        }
        // After 17 s the screen has finished by itself.
        h.idle(17000);
        assertTrue(lights.isFinishing());
    }

    @Test
    public void aLightMovedAfterTheLightsWereReorderedGetsTheSetGroupFrame() throws Exception {
        AppHarness h = new AppHarness().setUp();
        StubLight a = h.registeredLight("F0:AC:D7:00:00:01", 29, 0);
        StubLight b = h.registeredLight("F0:AC:D7:00:00:02", 29, 1);
        Activity lights = lights(h, a);

        // the second light dragged above the first, and the order saved
        lights.findViewById(R.id.img_light_liner_array).performClick();
        Activity array = h.follow(lights);
        ListView order = array.findViewById(R.id.dslvList);
        // Rows are measured from the laid-out list, so the drag starts at the middle of row 1 and
        // ends at the middle of row 0.
        int rowHeight = order.getChildAt(0).getHeight();
        h.drag(order, rowHeight * 1.5f, rowHeight / 2f);
        array.findViewById(R.id.liner_array_save).performClick();
        // The lights screen is resumed by hand so it reads the saved order.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(lights);
        h.idle(100);

        // the second light, now the first row, moved to the first light's group
        ListView list = lights.findViewById(R.id.lv_groupset);
        // Row 0 now holds light b; the check on b.group shows the save addressed the light now in
        // that row, not the one there before the reorder.
        pickGroup(h, list, 0, 0);
        lights.findViewById(R.id.ib_save).performClick();
        h.pump();
        assertEquals(0, b.group);
    }
}
