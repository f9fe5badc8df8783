/*
 * Opens the RGB screen of a group from the home list or the map target. It checks the frames that
 * a picked colour, a refresh, the colour ball, the loop and the spot buttons send, through got and
 * the StubLights' side bytes. The light sits in GROUP and the bulb alone in BULB_GROUP. Each
 * action is followed by pump so that its frames arrive before they are checked.
 */
package jp.co.elrelin.smt.remote03.act.module;

import static jp.co.elrelin.smt.remote03.HomeItems.got;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.HomeItems;
import jp.co.elrelin.smt.remote03.act.view.ColorPicker;
import jp.co.elrelin.smt.remote03.utils.ColorControl;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** The RGB screen, reached from the home screen's item, against stand-in lights. */
@RunWith(RobolectricTestRunner.class)
public class LinerRGBActivityTest {
    private static final int GROUP = 3;
    private static final int BULB_GROUP = 4;
    private AppHarness h;
    private StubLight light;
    private StubLight bulb;

    @Before
    public void setUp() {
        h = new AppHarness().setUp();
        light = h.registeredLight("F0:AC:D7:00:00:01", 0x18, "24.1.2", GROUP);
        bulb = h.registeredLight("F0:AC:D7:00:00:02", 0x11, "17.1.2", BULB_GROUP);
    }

    /* the RGB screen of a group's item, from the list row's button (display 0) or the map's target (1) */
    private LinerRGBActivity open(int display, int group) throws Exception {
        MainController home = HomeItems.home(h, display, light);
        String name = "Group " + (group + 1);
        if (display == 0) {
            HomeItems.row(home, name).findViewById(R.id.iv_liner_to_rgb).performClick();
        } else {
            HomeItems.pick(h, home, name);
            home.findViewById(R.id.iv_to_rgb).performClick();
        }
        // follow returns the screen that the click started; the 700 ms idle lets its opening work
        // run before the test touches it.
        LinerRGBActivity rgb = (LinerRGBActivity) h.follow(home);
        h.idle(700);
        return rgb;
    }

    @Test
    public void aPickedColourReachesTheLightAsSideLevelsAndHueAndIsSaved() throws Exception {
        LinerRGBActivity act = open(0, GROUP);
        ColorPicker picker = act.findViewById(R.id.picker_linear);
        // r is a third of the picker's width. Screen y grows downward, so cos 120 = -0.5 and sin
        // 120 ≈ 0.866 put the tap left of the centre and below it.
        float r = picker.getWidth() / 3f;
        // 120 degrees clockwise from 3 o'clock is pure green on the wheel
        HomeItems.tap(picker, picker.getWidth() / 2f + r * (float) Math.cos(Math.toRadians(120)),
                picker.getHeight() / 2f + r * (float) Math.sin(Math.toRadians(120)), false);
        h.pump();

        // levels are inverted, 0 full and 15 off: r off, g full, b off
        assertTrue(got(light, 0xC0, 3, 0, 0, 0, 15, 0, 15));
        // 15 << 4 = 0xF0: red in the high nibble is off, green in the low nibble is full.
        assertEquals(15 << 4, light.side[0] & 0xFF);
        // hue 1824 (green) to the group, speed 6
        assertTrue(got(light, 0xC4, 1824 & 0xFF, (1824 >> 8) | 6, 0, 0, 0, 0, 0, 0, GROUP));
        // Saved under the lower-cased address plus ":rgb", as red:green:blue followed by 70.
        assertEquals("0:255:0:70", act.getSharedPreferences("ble-light-sp", Context.MODE_PRIVATE)
                .getString(light.device.getAddress().toLowerCase() + ":rgb", ""));
    }

    @Test
    public void refreshSetsTheWheelFromTheLightsReportedSideColour() throws Exception {
        LinerRGBActivity act = open(1, GROUP);
        // Set before the refresh so that the refresh reads these values back from the light.
        light.side[0] = (byte) 0x0F;   // r full, g off
        light.side[1] = (byte) 0x00;   // b full
        act.findViewById(R.id.img_liner_refresh).performClick();
        h.pump();

        ColorPicker picker = act.findViewById(R.id.picker_linear);
        // Red and blue full with green off gives the colour 255, 0, 255.
        assertEquals(Color.rgb(255, 0, 255), picker.getColor());
    }

    @Test
    public void theColourBallSendsTheColourOfItsSliceAndRing() throws Exception {
        LinerRGBActivity act = open(0, BULB_GROUP);
        // a release within 600 ms of the last one is not sent
        Thread.sleep(ColorControl.FINGER_SENT_DURATION);
        View ball = act.findViewById(R.id.ivColorBall);
        int[] at = new int[2];
        // The ball's tap is placed from its on-screen position; 0.3 of the width is 60% of a
        // radius of half the width.
        ball.getLocationOnScreen(at);
        // straight up from the centre, 60% of the radius out: slice 0 (red), middle ring
        HomeItems.tap(ball, at[0] + ball.getWidth() / 2f, at[1] + ball.getHeight() / 2f - ball.getWidth() * 0.3f, true);
        h.pump();

        // HSV(0, 0.6, 1) = (255, 102, 102) in nibbles F 6 6, rate 0
        assertTrue(got(bulb, 0xC2, 0xF6, 0x60, 0, 0, 0, 0, 0, 0, BULB_GROUP));
        // 0xF6 holds red 15 and green 6 (102 / 17 = 6), the same first colour byte the frame
        // carried.
        assertEquals(0xF6, bulb.side[0] & 0xFF);
    }

    @Test
    public void loopStartAndStopReachTheGroup() throws Exception {
        LinerRGBActivity act = open(1, GROUP);
        act.findViewById(R.id.iv_loop_start).performClick();
        h.pump();
        // The same 0xAA / 0xBB colour frames and 0xB5 loop frames as from the home screen,
        // addressed by the trailing group number.
        assertTrue(got(light, 0xC2, 0xAA, 0xAA, 0, 0, 0, 0, 0, 0, GROUP));
        assertTrue(got(light, 0xB5, 0, 1, 0, 0, 0, 0, 0, 0, GROUP));

        act.findViewById(R.id.iv_loop_stop).performClick();
        h.pump();
        assertTrue(got(light, 0xC2, 0xBB, 0xBB, 0, 0, 0, 0, 0, 0, GROUP));
        assertTrue(got(light, 0xB5, 0, 0, 0, 0, 0, 0, 0, 0, GROUP));
    }

    @Test
    public void spotOffAndOnSwitchTheSideRgb() throws Exception {
        LinerRGBActivity act = open(0, GROUP);
        act.findViewById(R.id.btn_operation_expand_func_spot_off).performClick();
        h.pump();
        // Spot off sends red, green and blue all at 15, which is off in the inverted levels.
        assertTrue(got(light, 0xC0, 3, 0, 0, 0, 15, 15, 15));
        // Both nibbles at 15 make the side byte 0xFF.
        assertEquals(0xFF, light.side[0] & 0xFF);

        act.findViewById(R.id.btn_operation_expand_func_spot_on).performClick();
        h.pump();
        // on restores the light's stored colour (at first DeviceBean's 255, 0, 35 at 70%)
        assertTrue((light.side[0] & 0xFF) != 0xFF);
    }
}
