package jp.co.elrelin.smt.remote03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** The home screen's light commands, from the start, reaching stand-in lights of two groups. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private AppHarness h;
    private StubLight a;
    private StubLight b;

    @Before
    public void setUp() {
        h = new AppHarness().setUp();
        a = h.registeredLight("F0:AC:D7:00:00:01", 0x0B, 0);
        b = h.registeredLight("F0:AC:D7:00:00:02", 0x0B, 1);
    }

    private MainController home(int display) throws Exception {
        h.app.getSharedPreferences("ble-light-sp", Context.MODE_PRIVATE).edit().putInt("key-display", display).commit();
        MainController home = (MainController) h.start();
        assertTrue(h.mesh.connect(a, 2000));
        h.pump();
        h.idle(1000);
        return home;
    }

    private static int opcode(List<byte[]> frames) {
        byte[] last = frames.get(frames.size() - 1);
        return last[10] & 0xFF;
    }

    /* the scene number of the last scene frame (opcode 0x40 save, 0x42 recall) the light got */
    private static int scene(List<byte[]> frames, int opcode) {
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
        assertEquals(0xC0, opcode(b.received()));

        home.findViewById(R.id.img_map_all_off).performClick();
        h.pump();
        assertFalse(a.on || b.on);
    }

    @Test
    public void oneGroupSwitchedAndDimmedFromTheList() throws Exception {
        MainController home = home(0);
        ListView list = home.findViewById(R.id.lv);
        assertEquals(2, list.getChildCount());
        View group1 = list.getChildAt(0);

        group1.findViewById(R.id.btn_liner_switch_on).performClick();
        h.pump();
        assertTrue(a.on);
        assertFalse(b.on);
        assertEquals(0xC1, opcode(a.received()));

        int before = a.bright;
        group1.findViewById(R.id.img_liner_seek_bright_right).performClick();
        h.pump();
        assertTrue(a.bright != before);
        assertFalse(b.on);
    }

    @Test
    public void aSceneSavedThenRecalled() throws Exception {
        MainController home = home(1);
        home.findViewById(R.id.img_map_all_on).performClick();
        h.pump();
        home.findViewById(R.id.btn_linear_control_scene2).performLongClick();
        h.pump();
        assertEquals(2, scene(a.received(), 0x40));

        home.findViewById(R.id.img_map_all_off).performClick();
        h.pump();
        assertFalse(a.on);
        home.findViewById(R.id.btn_linear_control_scene2).performClick();
        h.pump();
        assertEquals(2, scene(a.received(), 0x42));
        assertTrue(a.on && b.on);
    }
}
