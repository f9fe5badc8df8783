/*
 * Checks the start twice. With one registered light linked, it asserts that the home screen shows,
 * the mesh link is up and the single group item holds a linked device. With a stored group list
 * that stops after ten groups, it asserts that starting the app fills the list out.
 */
package jp.co.elrelin.smt.remote03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** The app's start: LightApp, WelcomeAct, then the home screen joining the mesh. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theStartReachesTheHomeScreenWithTheLights() throws Exception {
        AppHarness h = new AppHarness().setUp();
        StubLight light = h.registeredLight("F0:AC:D7:00:00:01", 0x0B, 0);

        Activity home = h.start();
        assertTrue(home.getClass().getName(), home instanceof MainController);
        assertTrue(h.mesh.connect(light, 10000));
        h.pump();
        h.idle(1000);

        assertTrue(MeshService.connection_st);
        // Only group 1 holds a registered light, so exactly one item is expected.
        assertEquals(1, MainController.get_mitems().size());
        LightItem item = MainController.get_mitems().get(0);
        assertEquals("Group 1", item.getName());
        assertEquals(48, item.getDevices().get(0).status);
    }

    @Test
    public void aStoredGroupListThatStopsShortIsFilledUpToGroup256() throws Exception {
        AppHarness h = new AppHarness().setUp();
        FileSpUtils fsp = FileSpUtils.getInstance(h.app);
        for (int i = 1; i <= 10; i++) {
            fsp.insertGroupSpInfo("groupinfo", "Group " + i);
        }
        // After ten numbered groups comes the app's new-group label. Starting must leave 257
        // distinct names, with Group 256 at index 255, which leaves one entry past the numbered
        // groups.
        fsp.insertGroupSpInfo("groupinfo", h.app.getString(R.string.group_new));

        h.start();
        List<String> names = fsp.getGroupSpInfo("groupinfo");
        assertEquals(257, names.size());
        // A set of the same size shows that no name was added twice while the list was filled.
        assertEquals(257, new HashSet<>(names).size());
        assertEquals("Group 256", names.get(255));
    }
}
