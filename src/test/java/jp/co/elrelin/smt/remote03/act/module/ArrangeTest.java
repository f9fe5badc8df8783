/*
 * Starts the app with lights registered in groups 1 and 2, a stored display style and the first
 * light linked. It then checks two arrangement flows: switching the home layout through the
 * display screen, and dragging the group order in the array screen. Each next screen is taken with
 * AppHarness.follow from the screen that started it.
 */
package jp.co.elrelin.smt.remote03.act.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.act.fragment.LinearControllerFragment2;
import jp.co.elrelin.smt.remote03.act.fragment.MapControllerFragment2;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** Arranging the home screen: the display style and the order of its items. */
@RunWith(RobolectricTestRunner.class)
public class ArrangeTest {
    private AppHarness h;

    private Activity home(int display) throws Exception {
        h = new AppHarness().setUp();
        StubLight a = h.registeredLight("F0:AC:D7:00:00:01", 0x0B, 0);
        h.registeredLight("F0:AC:D7:00:00:02", 0x0B, 1);
        // The home screen reads this value when it starts, so it must be committed before start.
        // Here 1 yields the map fragment and 0 the list.
        h.app.getSharedPreferences("ble-light-sp", Context.MODE_PRIVATE).edit().putInt("key-display", display).commit();
        Activity home = h.start();
        assertTrue(h.mesh.connect(a, 10000));
        h.pump();
        h.idle(1000);
        return home;
    }

    @Test
    public void theListStyleChosenInTheDisplayScreenIsWhatTheHomeScreenShows() throws Exception {
        Activity home = home(1);
        assertTrue(home.getFragmentManager().findFragmentById(R.id.container_controller) instanceof MapControllerFragment2);

        home.findViewById(R.id.ll_menu_display).performClick();
        Activity display = h.follow(home);
        // Clicking opens a confirm dialog; ShadowDialog returns the most recent one so its confirm
        // button can be clicked.
        display.findViewById(R.id.btn_display_setting).performClick();   // page 0: the list
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_buttons_confirm).performClick();
        // The 2100 ms idle lets the app's timed work after the confirm run, so the next screen has
        // been started before it is followed.
        h.idle(2100);
        Activity next = h.follow(display);
        h.idle(100);
        assertTrue(next instanceof MainController);
        assertTrue(next.getFragmentManager().findFragmentById(R.id.container_controller) instanceof LinearControllerFragment2);
    }

    @Test
    public void groupsDraggedToAnotherOrderAndSavedAreShownInThatOrder() throws Exception {
        Activity home = home(0);
        ListView rows = home.findViewById(R.id.lv);
        assertEquals(2, rows.getChildCount());
        assertTrue(AppHarness.screen(home).indexOf("Group 1") < AppHarness.screen(home).indexOf("Group 2"));

        home.findViewById(R.id.img_liner_array).performClick();
        Activity array = h.follow(home);
        ListView list = array.findViewById(R.id.dslvList);
        int rowHeight = list.getChildAt(0).getHeight();
        // Drags from the middle of row 0 to the middle of row 1; with rows 100 px high that is
        // from y 50 to y 150.
        h.drag(list, rowHeight / 2f, rowHeight * 1.5f);    // the first group dropped on the second
        array.findViewById(R.id.liner_array_save).performClick();
        // Saving must finish the array screen. The home screen is then resumed by hand, so its
        // onResume is what has to pick up the new order.
        assertTrue(array.isFinishing());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        h.idle(100);
        String screen = AppHarness.screen(home);
        // The position of each name in the screen text stands for the row order, and the whole
        // text is the failure message.
        assertTrue(screen, screen.indexOf("Group 2") < screen.indexOf("Group 1"));
    }
}
