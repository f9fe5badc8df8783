/*
 * Drives side-light controls from both home layouts, display 0 (the list) and display 1 (the map),
 * and checks what the StubLights received or now hold. Each test builds the home screen through
 * HomeItems and finds a group's row or picks the group as the map target. It then clicks a control
 * and pumps the mesh so the frames arrive before got or the side bytes are read. SIDE and AREA are
 * zero-based group numbers, so their visible names are one higher.
 */
package jp.co.elrelin.smt.remote03.act.fragment;

import static jp.co.elrelin.smt.remote03.HomeItems.got;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.HomeItems;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/**
 * Colour loop, spot and side level, and beam angle from the home screen's list rows and map
 * target, against stand-in lights: a ceiling light with side RGB and one with a side spot in
 * group 3, an area-controllable light in group 6.
 */
@RunWith(RobolectricTestRunner.class)
public class SideLightJobsTest {
    /**
     * Zero-based, so its row is named Group 3. It is also the trailing group byte that assertLoop
     * expects in the loop frames.
     */
    private static final int SIDE = 2;
    /**
     * Zero-based group of the area light. The beam frame addresses it as a mask bit, 1 << 5 = 32.
     */
    private static final int AREA = 5;
    private AppHarness h;
    private StubLight rgb;
    private StubLight spot;
    private StubLight area;

    @Before
    public void setUp() {
        h = new AppHarness().setUp();
        // The rgb and spot lights share group SIDE, so one group action reaches both; the area
        // light is alone in AREA.
        rgb = h.registeredLight("F0:AC:D7:00:00:01", 0x18, "24.1.2", SIDE);
        spot = h.registeredLight("F0:AC:D7:00:00:02", 0x16, "22.1.2", SIDE);
        area = h.registeredLight("F0:AC:D7:00:00:03", 0x5F, "95.1.2", AREA);
    }

    /* the list's row of a group, expanded as a user opens it */
    private View row(MainController home, int group) {
        // The first lookup finds the row so it can be expanded. The row is looked up again after
        // the idle so that the returned view is the one laid out once the expand has run.
        HomeItems.row(home, "Group " + (group + 1)).findViewById(R.id.btn_liner_push_detail).performClick();
        h.idle(100);
        return HomeItems.row(home, "Group " + (group + 1));
    }

    private void click(View parent, int id) throws InterruptedException {
        parent.findViewById(id).performClick();
        // Pumping lets the mesh carry the sent frames to the StubLights before a caller asserts on
        // them.
        h.pump();
    }

    /* the loop's frames: side 0xC2 AA/BB and loop 0xB5 on/off, to the group by number */
    private void assertLoop(boolean on) {
        // Loop on sends 0xAA in both colour bytes and loop off sends 0xBB. The loop frame's second
        // byte is then 1 or 0.
        int c = on ? 0xAA : 0xBB;
        assertTrue(got(rgb, 0xC2, c, c, 0, 0, 0, 0, 0, 0, SIDE));
        assertTrue(got(rgb, 0xB5, 0, on ? 1 : 0, 0, 0, 0, 0, 0, 0, SIDE));
    }

    @Test
    public void listLoopStartAndStop() throws Exception {
        // Display 0 is the list. The loop buttons are clicked on the row as found, without the
        // expand that row() does.
        View row = HomeItems.row(HomeItems.home(h, 0, rgb), "Group " + (SIDE + 1));
        click(row, R.id.iv_liner_loop_start);
        assertLoop(true);
        click(row, R.id.iv_liner_loop_stop);
        assertLoop(false);
    }

    @Test
    public void mapLoopStartAndStop() throws Exception {
        MainController home = HomeItems.home(h, 1, rgb);
        // On the map the group is picked as the target first; the controls are then found anywhere
        // in the window's decor view.
        HomeItems.pick(h, home, "Group " + (SIDE + 1));
        click(home.getWindow().getDecorView(), R.id.iv_loop_start);
        assertLoop(true);
        click(home.getWindow().getDecorView(), R.id.iv_loop_stop);
        assertLoop(false);
    }

    /* spot off then on: the side RGB light's levels all off (15) then back; the spot light's level 10 then 5 */
    private void assertSpotOffAndOn(View screen, int off, int on) throws InterruptedException {
        click(screen, off);
        // For the rgb light, 0xFF means both nibbles are at 15. For the spot light only the high
        // nibble, its level, is read: for example 0xA0 >> 4 = 10.
        assertEquals(0xFF, rgb.side[0] & 0xFF);
        assertEquals(10, (spot.side[0] & 0xFF) >> 4);
        click(screen, on);
        // Only a change away from the all-off value is checked, because spot on restores a stored
        // colour rather than a fixed one.
        assertTrue((rgb.side[0] & 0xFF) != 0xFF);
        assertEquals(5, (spot.side[0] & 0xFF) >> 4);
    }

    @Test
    public void listSpotOffOnAndSideLevel() throws Exception {
        View row = row(HomeItems.home(h, 0, rgb), SIDE);
        assertSpotOffAndOn(row, R.id.btn_liner_spot_off, R.id.btn_liner_spot_on);

        // one step up from 0 is 5%: spot level (100 - 5) / 11
        click(row, R.id.img_liner_seek_side_right);
        // 95 / 11 truncates to 8 in integer division, which is the high nibble of the spot's side
        // byte.
        assertEquals(8, (spot.side[0] & 0xFF) >> 4);
    }

    @Test
    public void mapSpotOffOnAndSideLevel() throws Exception {
        MainController home = HomeItems.home(h, 1, rgb);
        HomeItems.pick(h, home, "Group " + (SIDE + 1));
        assertSpotOffAndOn(home.getWindow().getDecorView(), R.id.btn_operation_expand_func_spot_off,
                R.id.btn_operation_expand_func_spot_on);

        // the level slider let go half way: (100 - 50) / 11
        SeekBar level = home.findViewById(R.id.seek_item_operation_spot);
        // 50 / 11 truncates to 4, the level expected below.
        HomeItems.tap(level, level.getWidth() / 2f, level.getHeight() / 2f, true);
        h.pump();
        assertEquals(4, (spot.side[0] & 0xFF) >> 4);
    }

    /* the beam frames: 0x58, 0x42 mid or 0x43 wide, to the group's bit of the group mask */
    private void assertBeam(int angle) {
        // Unlike the side frames, which end with the group number, the beam frame carries the
        // group as a mask bit in its third byte.
        assertTrue(got(area, 0x58, angle, 0, 1 << AREA, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void listBeamMidAndWide() throws Exception {
        // The beam buttons sit in the expanded row of the area light's group.
        View row = row(HomeItems.home(h, 0, rgb), AREA);
        click(row, R.id.btn_liner_beam_mid);
        assertBeam(0x42);
        click(row, R.id.btn_liner_beam_wide);
        assertBeam(0x43);
    }

    @Test
    public void mapBeamMidAndWide() throws Exception {
        MainController home = HomeItems.home(h, 1, rgb);
        HomeItems.pick(h, home, "Group " + (AREA + 1));
        click(home.getWindow().getDecorView(), R.id.btn_operation_expand_func_beam_mid);
        assertBeam(0x42);
        click(home.getWindow().getDecorView(), R.id.btn_operation_expand_func_beam_wide);
        assertBeam(0x43);
    }
}
