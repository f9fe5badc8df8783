/*
 * Drives the app's light registration end to end under Robolectric against a stub mesh. Stub
 * lights are added, then the app is walked screen by screen with clicks. run advances the main
 * looper and the stub mesh together, so timed steps can finish. Results are checked on the stub
 * lights' group fields and in the stored group lists read through FileSpUtils. setUp and tearDown
 * clear the stores around each test, so lights or groups from one test cannot carry into the next.
 */
package jp.co.elrelin.smt.remote03.act.set;

import static jp.co.elrelin.smt.remote03.act.set.HomeIdTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.guide.LightAlreadyLogActivity;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubMesh;

/** New lights into a group, and the groups of a shared home adopted. */
@RunWith(RobolectricTestRunner.class)
public class RegisterLightsTest {
    /**
     * A fresh harness is built per test; mesh is its stub mesh, held in a field so run can pump
     * it.
     */
    private AppHarness h;
    private StubMesh mesh;

    @Before
    public void setUp() {
        // Stores are cleared before the harness is built, so the harness starts from an empty
        // state rather than what an earlier test left.
        HomeIdTest.forgetStores();
        h = new AppHarness();
        mesh = h.mesh;
    }

    @After
    public void tearDown() {
        // The mesh service the harness created is destroyed first, then the stores are cleared
        // again, leaving nothing for the next test.
        h.meshService.destroy();
        HomeIdTest.forgetStores();
    }

    @Test
    public void newLightsAreRegisteredIntoTheChosenGroupAndListedAtHome() throws Exception {
        StubLight a = mesh.addLight("F0:AC:D7:00:00:01", 0x02, 2, 1, 0);
        StubLight b = mesh.addLight("F0:AC:D7:00:00:02", 0x02, 2, 1, 0);
        Activity home = HomeIdTest.start(h.setUp());
        assertEquals(MainController.class, home.getClass());
        Activity start = click(home, R.id.ll_menu_search);
        // The search menu opens its screen with the type extra set to 1; the -1 default would show
        // the extra is missing.
        assertEquals(1, start.getIntent().getIntExtra("type", -1));
        Activity register = click(click(click(start, R.id.txt_login_next), R.id.bt_light_remind_next),
                R.id.txt_sensor_login_next);
        assertEquals(LightLoginRegisterAct.class, register.getClass());
        register.findViewById(R.id.txt_register).performClick();
        // Six seconds of looper and mesh time let the register step finish before the next screen
        // is opened.
        run(6000);

        Activity group = click(register, R.id.txt_login_next);
        group.findViewById(R.id.txt_group_choose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.lv_group);
        // Item position 2 is the entry the screen shows as "Group 2", and the assertions below
        // find both lights reporting group 1 after the save.
        shadowOf(list).performItemClick(2);
        assertEquals("Group 2", ((TextView) group.findViewById(R.id.txt_group_choose)).getText().toString());

        Activity main = click(group, R.id.txt_login_next);
        // Light a becomes the app's link into the mesh for the steps that follow.
        assertTrue(mesh.connect(a, 10000));
        run(15000);
        assertEquals("2 Piece(s)", ((TextView) main.findViewById(R.id.txt_login_count)).getText().toString());
        main.findViewById(R.id.txt_login_next).performClick();
        run(17000);

        assertEquals(1, a.group);
        assertEquals(1, b.group);
        // Both addresses come back lower-cased under group key "6", in the order the lights were
        // added.
        assertEquals(java.util.List.of("f0:ac:d7:00:00:01", "f0:ac:d7:00:00:02"),
                FileSpUtils.getInstance(main).getGroupInfo("6"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainController.class.getName(), intent.getComponent().getClassName());
        // Screens already finishing are paused, stopped and destroyed, then dropped from OPEN; the
        // != null test only lets destroy run inside the predicate and still return true.
        HomeIdTest.OPEN.removeIf(c -> c.get().isFinishing() && c.pause().stop().destroy() != null);
        // The home screen is rebuilt from the intent the last screen started, and added to OPEN so
        // the next cleanup covers it.
        HomeIdTest.OPEN.add(Robolectric.buildActivity(MainController.class, intent).setup());
        // The rebuilt home needs the mesh link again before it lists its groups.
        assertTrue(mesh.connect(a, 10000));
        run(15000);
        // one row for the group of the two lights
        assertEquals(1, MainController.get_mitems().size());
        assertEquals("Group 2", MainController.get_mitems().get(0).getName());
    }

    @Test
    public void theGroupsOfASharedHomeAreListedTestedAndAdopted() throws Exception {
        StubLight c = mesh.addLight("F0:AC:D7:00:00:03", 0x02, 2, 1, 0);
        StubLight d = mesh.addLight("F0:AC:D7:00:00:04", 0x02, 2, 1, 0);
        c.group = 3;
        d.group = 4;
        Activity hand = click(HomeIdTest.terminal(h), R.id.img_light_choose_terminal_02);
        ((EditText) hand.findViewById(R.id.edt_hand_id)).setText(AppHarness.HOMEID + AppHarness.PASSWORD);
        Activity shared = click(click(click(hand, R.id.txt_sensor_login_next), R.id.txt_login_next), R.id.txt_share_light);
        assertEquals(LightAlreadyLogActivity.class, shared.getClass());
        assertTrue(mesh.connect(c, 10000));
        run(15000);

        ListView list = shared.findViewById(R.id.lv_light_already);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Group 4", ((TextView) row.findViewById(R.id.tv_light_id)).getText().toString());
        row.findViewById(R.id.img_guide_light_on).performClick();
        run(2000);
        assertTrue(c.on);
        assertFalse(d.on);
        // every group starts chosen: the user leaves out the second
        ((ToggleButton) list.getChildAt(1).findViewById(R.id.tb_item_guide_light_selector)).setChecked(false);
        shared.findViewById(R.id.bt_light_arlogin).performClick();
        run(3000);

        assertEquals(java.util.List.of("f0:ac:d7:00:00:03"), FileSpUtils.getInstance(shared).getGroupInfo("6"));
        Intent intent = shadowOf(shared).getNextStartedActivity();
        assertEquals(MainController.class.getName(), intent.getComponent().getClassName());
    }

    /* runs the app's main thread and the stand-in mesh for the given time */
    private void run(long ms) throws InterruptedException {
        // Time advances in 250 ms slices, and the mesh is pumped after each slice so replies from
        // the stub land before the next slice; run(6000) makes 24 slices, and the final idle runs
        // whatever the last pump posted.
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            mesh.pump(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
