package jp.co.elrelin.smt.remote03.act.set;

import static jp.co.elrelin.smt.remote03.act.set.HomeIdTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import com.ralrirex.connectedmesh.lib.MeshBlePresenter;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubMesh;

/** New lights into a group, and the groups of a shared home adopted. */
@RunWith(RobolectricTestRunner.class)
public class RegisterLightsTest {
    private final byte[] homeid = {(byte) 0xD2, 0x04, 0, 0};
    private ServiceController<MeshService> service;
    private StubMesh mesh;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        service = Robolectric.buildService(MeshService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, MeshService.class), new ComponentName(app, MeshService.class),
                service.get().onBind(null));
        ReflectionHelpers.setStaticField(MeshBlePresenter.class, "meshBlePresenter", null);
        LightApp.getInstance().initBlePresenter();
        MainController.Tiger_mode = false;
        FileSpUtils.getInstance(app).commitSp("HOMEID", "1234");
        FileSpUtils.getInstance(app).commitSp("PASSWORD", "5678");
        MeshService.getInstance().API_set_mesh_info(homeid, "5678".getBytes(), (byte) 0x92);
        // the group names as WelcomeAct's first run stores them
        for (int i = 1; i <= 256; i++) {
            FileSpUtils.getInstance(app).insertGroupSpInfo("groupinfo", app.getString(R.string.group) + " " + i);
        }
        FileSpUtils.getInstance(app).insertGroupSpInfo("groupinfo", app.getString(R.string.group_new));
        HomeIdTest.OPEN.clear();
        mesh = new StubMesh(homeid, "5678".getBytes());
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void newLightsAreRegisteredIntoTheChosenGroupAndListedAtHome() throws Exception {
        StubLight a = mesh.addLight("F0:AC:D7:00:00:01", 0x02, 2, 1, 0);
        StubLight b = mesh.addLight("F0:AC:D7:00:00:02", 0x02, 2, 1, 0);
        Activity start = Robolectric.buildActivity(LightLoginStartAct.class,
                new Intent().putExtra("type", 1)).setup().get();
        Activity register = click(click(click(start, R.id.txt_login_next), R.id.bt_light_remind_next),
                R.id.txt_sensor_login_next);
        assertEquals(LightLoginRegisterAct.class, register.getClass());
        register.findViewById(R.id.txt_register).performClick();
        run(6000);

        Activity group = click(register, R.id.txt_login_next);
        group.findViewById(R.id.txt_group_choose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.lv_group);
        shadowOf(list).performItemClick(2);
        assertEquals("Group 2", ((TextView) group.findViewById(R.id.txt_group_choose)).getText().toString());

        Activity main = click(group, R.id.txt_login_next);
        assertTrue(mesh.connect(a, 2000));
        run(15000);
        assertEquals("2 Piece(s)", ((TextView) main.findViewById(R.id.txt_login_count)).getText().toString());
        main.findViewById(R.id.txt_login_next).performClick();
        run(17000);

        assertEquals(1, a.group);
        assertEquals(1, b.group);
        assertEquals(java.util.List.of("f0:ac:d7:00:00:01", "f0:ac:d7:00:00:02"),
                FileSpUtils.getInstance(main).getGroupInfo("6"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainController.class.getName(), intent.getComponent().getClassName());
        HomeIdTest.OPEN.removeIf(c -> c.get().isFinishing() && c.pause().stop().destroy() != null);
        Robolectric.buildActivity(MainController.class, intent).setup();
        assertTrue(mesh.connect(a, 2000));
        run(15000);
        // one row for the group of the two lights
        assertEquals(1, MainController.get_mitems().size());
        assertEquals("Group 2", MainController.get_mitems().get(0).getName());
    }

    /* runs the app's main thread and the stand-in mesh for the given time */
    private void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            mesh.pump(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
