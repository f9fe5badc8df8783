/*
 * Runs the app's start once and prints the result instead of asserting anything. Two lights are
 * registered and only the first is linked. Then the screen text is printed, followed by each home
 * item's name and link state. Status 48 counts as connected, the same value StartTest expects of a
 * linked light.
 */
package jp.co.elrelin.smt.remote03;

import android.app.Activity;

import com.ralrirex.connectedmesh.lib.MeshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.stubs.device.StubLight;

/**
 * The app's start command (README): `mvn -B -q test -Dtest=StartApp`. It starts LightApp and
 * WelcomeAct under Robolectric with the permissions granted and Bluetooth on, two stand-in lights
 * of the mesh registered in groups 1 and 2, lets one of them link to the app, and prints what the
 * screen then shows. Not part of the test run (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness h = new AppHarness().setUp();
        StubLight light = h.registeredLight("F0:AC:D7:00:00:01", 0x0B, 0);
        h.registeredLight("F0:AC:D7:00:00:02", 0x0B, 1);
        Activity screen = h.start();
        // Only the first light is linked. The pump and the idle then let the mesh traffic and the
        // app's queued main-thread work run before the screen is read.
        h.mesh.connect(light, 10000);
        h.pump();
        h.idle(1000);

        StringBuilder out = new StringBuilder("\n== " + screen.getClass().getSimpleName()
                + (MeshService.connection_st ? ", connected to the mesh" : ", not connected") + " ==\n");
        out.append(AppHarness.screen(screen));
        for (LightItem item : MainController.get_mitems()) {
            out.append("item: ").append(item.getName())
                    .append(item.getDevices().get(0).status == 48 ? " (connected)" : " (offline)").append('\n');
        }
        System.out.println(out);
    }
}
