/*
 * Drives the home screen (MainController) through AppHarness with two registered StubLight
 * objects, a and b, which the list shows as Group 1 and Group 2. Each test acts on views by
 * clicks, long clicks, slider taps or list drags, then advances the app with h.pump(), idle or run
 * before asserting, so that queued frames have reached the lights. The helpers read frames in the
 * layout StubLight.received() keeps (03, four destination bytes, channel, payload), so frame byte
 * 10 is the payload's opcode byte. The last tests cover scenes, the menu and quitting.
 */
package jp.co.elrelin.smt.remote03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.security.Permission;

import java.util.List;

import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.act.module.MenuAct;
import jp.co.elrelin.smt.remote03.act.module.TimerSettingAct;
import jp.co.elrelin.smt.remote03.serv.LightService;
import jp.co.elrelin.smt.remote03.sqlite.LightTask;
import jp.co.elrelin.smt.remote03.sqlite.StorageHelper;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** The home screen's light commands, from the start, reaching stand-in lights of two groups. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * A new harness is built before each test, so every test starts with fresh lights a and b.
     */
    private AppHarness h;
    private StubLight a;
    private StubLight b;

    @Before
    public void setUp() {
        h = new AppHarness().setUp();
        // The two lights differ only in MAC and last argument (0 for a, 1 for b); the list's first
        // row drives a and its second row drives b.
        a = h.registeredLight("F0:AC:D7:00:00:01", 0x0B, 0);
        b = h.registeredLight("F0:AC:D7:00:00:02", 0x0B, 1);
    }

    /**
     * Opens the home screen with light a. As the tests use it, display 0 shows the group list
     * (R.id.lv), and display 1 shows the map's all-on and all-off icons, the scene buttons and the
     * menu icon.
     */
    private MainController home(int display) throws Exception {
        return h.home(display, a);
    }

    /**
     * Reads the newest frame only. An empty list makes get(-1) throw IndexOutOfBoundsException
     * instead of returning a value.
     */
    private static int opcode(List<byte[]> frames) {
        byte[] last = frames.get(frames.size() - 1);
        return last[10] & 0xFF;
    }

    /* the scene number of the last scene frame (opcode 0x40 save, 0x42 recall) the light got */
    private static int scene(List<byte[]> frames, int opcode) {
        // Scans newest to oldest, so a later frame with the same opcode wins. The length check
        // guarantees that index 17 exists; that byte is payload byte 11, where StubLight reads the
        // scene number. The result is -1 when no frame matches.
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i).length > 17 && (frames.get(i)[10] & 0xFF) == opcode) {
                return frames.get(i)[17];
            }
        }
        return -1;
    }

    @Test
    public void allLightsOnAndOff() throws Exception {
        MainController home = home(1);
        home.findViewById(R.id.img_map_all_on).performClick();
        h.pump();
        assertTrue(a.on && b.on);
        // b's newest frame carries 0xC0, the per-light command, not the group opcode 0xC1 that the
        // list rows send.
        assertEquals(0xC0, opcode(b.received()));

        home.findViewById(R.id.img_map_all_off).performClick();
        h.pump();
        assertFalse(a.on || b.on);
    }

    @Test
    public void oneGroupSwitchedAndDimmedFromTheList() throws Exception {
        MainController home = home(0);
        ListView list = home.findViewById(R.id.lv);
        // getChildCount counts rows laid out on screen, so 2 means both groups have rows; row 0
        // belongs to light a.
        assertEquals(2, list.getChildCount());
        View group1 = list.getChildAt(0);

        group1.findViewById(R.id.btn_liner_switch_on).performClick();
        h.pump();
        assertTrue(a.on);
        assertFalse(b.on);
        // Only a changes, because StubLight applies 0xC1 only when the frame's group byte or mask
        // bit matches its own group.
        assertEquals(0xC1, opcode(a.received()));

        int before = a.bright;
        // The right arrow of the brightness bar sends a new level to group 1 only; the test
        // asserts only that the level changed, not by how much.
        group1.findViewById(R.id.img_liner_seek_bright_right).performClick();
        h.pump();
        assertTrue(a.bright != before);
        assertFalse(b.on);

        // the other group switched off from its row: the dimmed group is not in that frame's mask
        list.getChildAt(1).findViewById(R.id.btn_liner_switch_off).performClick();
        h.pump();
        assertTrue(a.on);
    }

    /* a tap at the fraction of the slider's track, as a finger lets it go there */
    private void slide(View row, int slider, float fraction) throws InterruptedException {
        SeekBar bar = row.findViewById(slider);
        // The track excludes both paddings, so fraction 0 lands on the track's left end and 1 on
        // its right. For a 200 px bar with 10 px padding on each side, 0.75 taps at x = 10 + 180 ×
        // 0.75 = 145.
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        HomeItems.tap(bar, bar.getPaddingLeft() + track * fraction, bar.getHeight() / 2f, true);
        // Pumping after the release delivers the level that was sent to the light before the
        // caller asserts.
        h.pump();
    }

    @Test
    public void aRowsSlidersSendTheLevelWhereTheyAreLetGo() throws Exception {
        MainController home = home(0);
        View group1 = ((ListView) home.findViewById(R.id.lv)).getChildAt(0);
        // The detail button shows the row's sliders. The row is looked up again after idling
        // because the list can bind a new view for position 0, and the old reference would then
        // point at stale controls.
        group1.findViewById(R.id.btn_liner_push_detail).performClick();
        h.idle(100);
        group1 = ((ListView) home.findViewById(R.id.lv)).getChildAt(0);

        // 3/4 of 20 steps: brightness step 15, sent inverted as 19 - 15
        slide(group1, R.id.seek_item_liner_bright, 0.75f);
        assertEquals(4, a.bright);
        // 1/4 of 20 steps: colour step 5
        slide(group1, R.id.seek_item_liner_color, 0.25f);
        assertEquals(5, a.colour);
    }

    /* the payload of the last group frame (0xC1) the light got: level bytes 5 and 6, group 13 */
    private static byte[] lastGroupFrame(List<byte[]> frames) {
        // Frame bytes 6 to 19 are payload bytes 0 to 13, the same indices StubLight's 0xC1 case
        // reads. When no group frame arrived the result is null, and callers then fail with a
        // NullPointerException.
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i).length >= 20 && (frames.get(i)[10] & 0xFF) == 0xC1) {
                return java.util.Arrays.copyOfRange(frames.get(i), 6, 20);
            }
        }
        return null;
    }

    @Test
    public void nightLightStepsTheGroupsLevel() throws Exception {
        MainController home = home(0);
        View group1 = ((ListView) home.findViewById(R.id.lv)).getChildAt(0);
        group1.findViewById(R.id.btn_liner_nightlight).performClick();
        h.pump();
        byte[] night = lastGroupFrame(a.received());
        // The first press sends brightness 17 to group 0, the row's group. The second press sends
        // 18, so each press steps the level by one.
        assertEquals(17, night[6]);
        assertEquals(0, night[13]);
        assertTrue(a.on);
        assertFalse(b.on);
        group1.findViewById(R.id.btn_liner_nightlight).performClick();
        h.pump();
        assertEquals(18, lastGroupFrame(a.received())[6]);
    }

    @Test
    public void colourToggledForOneGroupThenForAll() throws Exception {
        MainController home = home(0);
        View group1 = ((ListView) home.findViewById(R.id.lv)).getChildAt(0);
        group1.findViewById(R.id.img_liner_seek_color_right).performClick();
        h.pump();
        assertEquals(1, a.colour);
        group1.findViewById(R.id.btn_liner_change_color).performClick();
        h.pump();
        assertEquals(19, a.colour);
        assertFalse(b.on);

        // After the row's toggle moved a from colour 1 to 19, the operation bar's toggle sends
        // colour 1 to every group. That is why b, off until now, turns on, and its frame names
        // group 1.
        home.findViewById(R.id.btn_operation_change_color).performClick();
        h.pump();
        assertEquals(1, a.colour);
        assertEquals(1, lastGroupFrame(b.received())[13]);
        assertTrue(b.on);
    }

    @Test
    public void groupMemorySavedThenRecalled() throws Exception {
        MainController home = home(0);
        View group1 = ((ListView) home.findViewById(R.id.lv)).getChildAt(0);
        group1.findViewById(R.id.img_liner_seek_bright_right).performClick();
        h.pump();
        int saved = a.bright;
        // The long press opens a confirmation naming the row's group. The saved level is checked
        // only through the later recall, once pump has delivered the save.
        group1.findViewById(R.id.btn_liner_memory).performLongClick();
        TextView confirm = ShadowDialog.getLatestDialog().findViewById(R.id.ic_dialog_save_memory_txt);
        assertEquals("Group 1", confirm.getText().toString());
        h.pump();
        group1 = ((ListView) home.findViewById(R.id.lv)).getChildAt(0);
        group1.findViewById(R.id.img_liner_seek_bright_right).performClick();
        h.pump();
        assertTrue(a.bright != saved);

        group1 = ((ListView) home.findViewById(R.id.lv)).getChildAt(0);
        // The short press recalls the saved level and undoes the second step; b stays off, so the
        // recall reaches group 1 only.
        group1.findViewById(R.id.btn_liner_memory).performClick();
        h.pump();
        assertEquals(saved, a.bright);
        assertFalse(b.on);
    }

    @Test
    public void statusSyncShowsTheLightsLevelsInTheList() throws Exception {
        MainController home = home(0);
        // The light's state is set directly, without a frame, so only its 0x71 status answer
        // (colour 4, brightness 6) can bring these values into the list.
        a.on = true;
        a.colour = 4;
        a.bright = 6;
        home.findViewById(R.id.img_liner_reconnect).performClick();
        h.pump();
        h.idle(1000);   // the status request goes out once the ping replies stop
        h.pump();
        h.idle(1000);
        // The newest frame to a is the status request 0x70. The brightness bar shows 19 - 6 = 13
        // because levels are inverted on the bar, while colour 4 shows unchanged.
        assertEquals(0x70, opcode(a.received()));
        View group1 = ((ListView) home.findViewById(R.id.lv)).getChildAt(0);
        assertEquals(19 - 6, ((SeekBar) group1.findViewById(R.id.seek_item_liner_bright)).getProgress());
        assertEquals(4, ((SeekBar) group1.findViewById(R.id.seek_item_liner_color)).getProgress());
    }

    /* the list's rows' names, top to bottom */
    private static String rows(ListView list) {
        // Only rows laid out on screen are named, which is why the six-row test raises the screen
        // height.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.txt_liner_group)).getText()).append(';');
        }
        return names.toString();
    }

    private static void touch(View view, int action, View at) {
        // The event sits at x 10 and at the vertical middle of the target row in list coordinates,
        // since getTop is relative to the list. recycle returns the event to its pool after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, at.getTop() + at.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /* a finger held on one row (a long press), moved onto another and let go, through the list's touch events */
    private void drag(ListView list, View from, View to) {
        // The 1000 ms idle between down and move outlasts the long-press delay, so the list starts
        // a drag. The closing 100 ms idle lets the drop's dialog appear. Dragging a row onto
        // itself amounts to a plain long press.
        touch(list, MotionEvent.ACTION_DOWN, from);
        h.idle(1000);
        touch(list, MotionEvent.ACTION_MOVE, to);
        touch(list, MotionEvent.ACTION_UP, to);
        h.idle(100);
    }

    private void confirmOverlayDialog() throws Exception {
        // Clicks OK in the newest dialog, then pumps and idles so the list is rebuilt before
        // rows() reads it.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_overlay_ok).performClick();
        h.pump();
        h.idle(100);
    }

    @Test
    public void twoRowsMergedByDraggingThenSplitByALongPress() throws Exception {
        MainController home = home(0);
        ListView list = home.findViewById(R.id.lv);
        assertEquals("Group 1;Group 2;", rows(list));
        // Dropping Group 1's row onto Group 2's merges them into one row named target first, and
        // that row's switch then reaches both lights.
        drag(list, list.getChildAt(0), list.getChildAt(1));
        confirmOverlayDialog();
        assertEquals("Group 2 / Group 1;", rows(list));
        list.getChildAt(0).findViewById(R.id.btn_liner_switch_on).performClick();
        h.pump();
        assertTrue(a.on && b.on);

        drag(list, list.getChildAt(0), list.getChildAt(0));   // a long press on the merged row
        confirmOverlayDialog();
        assertEquals(2, list.getChildCount());
        // The split yields two rows again, but their order is not fixed, hence the pattern instead
        // of an exact string.
        assertTrue(rows(list), rows(list).matches("Group [12];Group [12];"));
    }

    @Test
    @Config(qualifiers = "h2000dp")   // all six rows on screen
    public void anLc615ChannelIsNotMergedIntoAGroup() throws Exception {
        // A third light registered with 15 and 255 is listed as four LC615 channel rows above the
        // two groups.
        h.registeredLight("F0:AC:D7:00:00:03", 15, 255);
        MainController home = home(0);
        ListView list = home.findViewById(R.id.lv);
        String before = "LC615_1_1;LC615_1_2;LC615_1_3;LC615_1_4;Group 1;Group 2;";
        assertEquals(before, rows(list));
        // Dropping channel 1 onto Group 2 and confirming leaves the rows unchanged. The refusal is
        // detected as any dialog, among all shown since the test began, that is still showing and
        // holds a confirm button.
        drag(list, list.getChildAt(0), list.getChildAt(5));
        confirmOverlayDialog();

        assertEquals(before, rows(list));
        boolean refused = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            refused |= dialog.isShowing() && dialog.findViewById(R.id.btn_buttons_confirm) != null;
        }
        assertTrue(refused);
    }

    @Test
    public void anLc615ChannelShowsTheModeThatTheLightReportedLast() throws Exception {
        StubLight lc615 = h.registeredLight("F0:AC:D7:00:00:03", 15, "15.1.0", 255);
        // the information screen's state ping (0x70) on: the app then asks for product ids
        h.app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isPing_70", true).commit();
        MainController home = home(0);
        h.run(6000);                    // the product id is asked 5 s after the device list
        // 0x80 is binary 1000 0000: channel 1's top two bits are 10 and channels 2 to 4 are 00.
        // StubLight sends this byte in its 0x80 product id answer.
        lc615.channelModes = 0x80;      // channel 1 to mode "10": night light, no colour change
        home.findViewById(R.id.img_liner_reconnect).performClick();   // the list's sync
        h.run(15000);

        View channel1 = ((ListView) home.findViewById(R.id.lv)).getChildAt(0);
        // The row's buttons follow the last reported mode: the night-light button shows and the
        // colour toggle is gone.
        assertEquals(View.VISIBLE, channel1.findViewById(R.id.btn_liner_nightlight).getVisibility());
        assertEquals(View.GONE, channel1.findViewById(R.id.btn_liner_change_color).getVisibility());
    }

    @Test
    public void aSceneSavedThenRecalled() throws Exception {
        MainController home = home(1);
        // All-on comes first so that the saved scene records each light as on; the long press on
        // scene 2 then sends 0x40 with scene number 2.
        home.findViewById(R.id.img_map_all_on).performClick();
        h.pump();
        home.findViewById(R.id.btn_linear_control_scene2).performLongClick();
        h.pump();
        assertEquals(2, scene(a.received(), 0x40));

        home.findViewById(R.id.img_map_all_off).performClick();
        h.pump();
        assertFalse(a.on);
        // After all-off, the short press sends 0x42 for scene 2, and StubLight restores the on
        // state it saved, so both lights light again.
        home.findViewById(R.id.btn_linear_control_scene2).performClick();
        h.pump();
        assertEquals(2, scene(a.received(), 0x42));
        assertTrue(a.on && b.on);
    }

    @Test
    public void theMenuIconOpensTheMenuWithTheDrawersEntries() throws Exception {
        MainController home = home(1);
        home.findViewById(R.id.img_menu).performClick();
        // follow returns the activity that home started. The timer entry finishes the menu, and
        // the timer screen's intent, with type extra 1, is read from home's shadow.
        Activity menu = h.follow(home);
        assertTrue(menu instanceof MenuAct);
        menu.findViewById(R.id.ll_menu_timer).performClick();
        assertTrue(menu.isFinishing());
        Intent timers = shadowOf(home).getNextStartedActivity();
        assertEquals(TimerSettingAct.class.getName(), timers.getComponent().getClassName());
        assertEquals(1, timers.getIntExtra("type", 0));
    }

    @Test
    public void quitExitsTheMeshAndCancelsTheTimerAlarms() throws Exception {
        // A used timer task one hour ahead is stored before the home screen opens, so opening it
        // schedules one alarm that targets LightService.
        LightTask task = new LightTask(System.currentTimeMillis() + 3600_000L, 0x7F, LightTask.Excutor.INTENT_ALL_ON);
        task.setUsed(true);
        new StorageHelper(h.app).getDao(LightTask.class).create(task);
        MainController home = home(1);
        assertEquals(1, timerAlarms());

        SecurityManager system = System.getSecurityManager();
        // System.exit is turned into a SecurityException carrying its status, so the test keeps
        // running. checkPermission allows everything so that the previous manager can be put back
        // in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("the app did not end its process");
        } catch (SecurityException expected) {
            // The back key ends the process with status 0. The mesh connection flag, the isDestroy
            // preference and the cancelled alarms are checked after the exit has been caught.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        assertFalse(MeshService.connection_st);
        assertTrue(FileSpUtils.getInstance(h.app).getbolRecordFromSP("isDestroy", false));
        assertEquals(0, timerAlarms());
    }

    /* the alarms that start LightService for a timer */
    private int timerAlarms() {
        // Counts scheduled alarms whose PendingIntent's intent names LightService; alarms with no
        // PendingIntent (operation null) are skipped.
        int n = 0;
        AlarmManager alarms = (AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && LightService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                n++;
            }
        }
        return n;
    }
}
