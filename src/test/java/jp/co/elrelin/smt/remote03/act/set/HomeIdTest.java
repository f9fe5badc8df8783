/*
 * Walks the first-run screens that settle the home ID and password: typed by hand, generated by
 * the app, received from a remote's advert, and changed later from the group menu. Screens are
 * rebuilt by click(), which reads the intent the tapped screen started, builds that activity with
 * Robolectric and keeps its controller in OPEN. forgetStores tears all screens down and resets the
 * process's statics, between tests and mid-test. assertMeshId checks both the stored ID and that a
 * StubMesh using it accepts the app.
 */
package jp.co.elrelin.smt.remote03.act.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubMesh;
import jp.co.elrelin.smt.stubs.device.StubRemote;

/** First setup of the 8-digit home ID: from a remote controller, typed by hand, generated. */
@RunWith(RobolectricTestRunner.class)
public class HomeIdTest {
    private AppHarness h;

    @Before
    public void setUp() {
        // Clearing before each test as well as after leaves no screen or static state from any
        // earlier test.
        forgetStores();
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.meshService.destroy();
        forgetStores();
    }

    /* the screens end and the process with them: what the app keeps in statics goes */
    static void forgetStores() {
        // Controllers are driven through pause, stop and destroy, so each screen runs its own
        // teardown.
        for (ActivityController<? extends Activity> c : OPEN) {
            c.pause().stop().destroy();
        }
        OPEN.clear();
        for (Activity a : STARTED) {
            // EventBus's default instance is static, so screens left registered would keep
            // receiving events in later tests.
            com.ypy.eventbus.EventBus.getDefault().unregister(a);
        }
        STARTED.clear();
        // newProcess runs last, after the screens' teardown, so state they write while ending is
        // reset too.
        AppHarness.newProcess();
    }

    @Test
    public void anIdTypedByHandIsStoredAndOpensTheWayChoice() throws Exception {
        // Terminal choice 02 is the typed-by-hand route.
        Activity hand = click(terminal(h), R.id.img_light_choose_terminal_02);
        ((EditText) hand.findViewById(R.id.edt_hand_id)).setText("12345678");
        Activity start = click(hand, R.id.txt_sensor_login_next);

        assertEquals(LightLoginStartAct.class, start.getClass());
        // Type 0 marks the hand-typed route, which leads on to the way-choice screen; the
        // generated and remote routes pass type 1 and lead to the reminder screen.
        assertEquals(0, start.getIntent().getIntExtra("type", -1));
        // "12345678" splits into the home ID "1234" and the password "5678".
        assertMeshId("1234", "5678");
        assertEquals(LightLoginWayChooseAct.class, click(start, R.id.txt_login_next).getClass());
    }

    @Test
    public void anEntryOfOtherThanEightDigitsIsRefused() {
        Activity hand = click(terminal(h), R.id.img_light_choose_terminal_02);
        ((EditText) hand.findViewById(R.id.edt_hand_id)).setText("1234567");
        // The tap is made directly, not through click(), since no screen should start and click()
        // would fail on the missing intent.
        hand.findViewById(R.id.txt_sensor_login_next).performClick();

        assertNull(shadowOf(hand).getNextStartedActivity());
        assertEquals(hand.getString(R.string.st_handIdSetAct), ShadowToast.getTextOfLatestToast());
        // A partial entry must not be stored as the home ID.
        assertNotEquals("1234", FileSpUtils.getInstance(hand).getStrRecordFromSP("HOMEID", ""));
    }

    @Test
    public void aGeneratedIdIsStoredAndOpensTheRegistration() throws Exception {
        Activity auto = click(terminal(h), R.id.tv_not_remote);
        // substring(4) drops the label's four-character prefix, as "ID: " on the receive screen,
        // leaving the eight digits split below into ID and password.
        String id = ((TextView) auto.findViewById(R.id.txt_auto_id)).getText().toString().substring(4);
        Activity start = click(auto, R.id.txt_sensor_login_next);

        assertEquals(1, start.getIntent().getIntExtra("type", -1));
        assertMeshId(id.substring(0, 4), id.substring(4));
        assertEquals(LightLoginRemindAct.class, click(start, R.id.txt_login_next).getClass());
    }

    @Test
    public void theIdOfARemoteControllerIsTakenFromItsAdvert() throws Exception {
        // Terminal choice 01, then the remote row, opens the receive screen.
        Activity receive = click(click(terminal(h), R.id.img_light_choose_terminal_01), R.id.ll_rc919);
        assertEquals(1, receive.getIntent().getIntExtra("type", -1));
        // no way on before an ID has come in
        assertFalse(receive.findViewById(R.id.txt_login_next).isShown());
        android.bluetooth.le.BluetoothLeScanner scanner = ((BluetoothManager) receive
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        // the remote sends its ID as the user starts the scan
        shadowOf(scanner).addScanResult(new StubRemote("C0:00:00:00:00:01", "20240917").sendId());
        receive.findViewById(R.id.img_receive_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ID: 20240917", ((TextView) receive.findViewById(R.id.txt_receive_id)).getText().toString());
        // No scan callback remains once an ID has arrived, so the scan has been stopped.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        Activity start = click(receive, R.id.txt_login_next);
        assertEquals(1, start.getIntent().getIntExtra("type", -1));
        // The remote's eight digits split 4/4 into home ID and password, as on the other routes.
        assertMeshId("2024", "0917");
    }

    @Test
    @SuppressWarnings("removal")
    public void changingTheIdWipesTheHomeAndRestartsIntoRegistration() throws Exception {
        // Only this test sets the harness up with a light; the others use the bare harness.
        StubLight light = h.setUp().registeredLight("F0:AC:D7:00:00:01", 2, 0);
        Activity home = start(h);
        assertTrue(h.mesh.connect(light, 10000));
        h.pump();
        home.findViewById(R.id.ll_menu_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_mesh_change).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The yes button confirms the mesh change and leads to the setup choice screen, where
        // choice 02 and then terminal 02 reach the hand-typed ID.
        Activity choose = click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_mesh_change_yes), home);
        Activity hand = click(click(choose, R.id.img_light_choose_02), R.id.img_light_choose_terminal_02);
        ((EditText) hand.findViewById(R.id.edt_hand_id)).setText("87654321");
        hand.findViewById(R.id.txt_sensor_login_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the app ends its process after the wipe: that exit is caught here
        SecurityManager before = System.getSecurityManager();
        boolean[] exited = {false};
        // checkPermission allows everything else, so the manager changes nothing but System.exit.
        // checkExit records that call and turns it into a SecurityException instead of ending the
        // JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit");
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
            // The exit can come from posted work, so the looper is idled up to 100 times with 50
            // ms sleeps, about 5 s in all, stopping once the exit is seen.
            for (int i = 0; i < 100 && !exited[0]; i++) {
                try {
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (SecurityException e) {
                    // The SecurityException from checkExit surfaces through idle() when exit runs
                    // on the main looper.
                    break;
                }
                Thread.sleep(50);
            }
        } finally {
            // The previous manager is restored even if the tap or the idling throws, so later
            // tests run without the trap.
            System.setSecurityManager(before);
        }
        assertTrue(exited[0]);
        // The wipe leaves the mesh disconnected, stores the new home ID, and clears the stored
        // groups and user info.
        assertFalse(MeshService.connection_st);
        FileSpUtils fsp = FileSpUtils.getInstance(hand);
        assertEquals("8765", fsp.getStrRecordFromSP("HOMEID", ""));
        assertTrue(fsp.getGroupInfo("6").isEmpty());
        assertTrue(fsp.getUserinfo("userinfo").isEmpty());
        assertEquals(257, fsp.getGroupSpInfo("groupinfo").size());

        // the process ends; its next start sets the new ID into the mesh and opens the registration
        forgetStores();
        Activity restart = start(h);
        assertEquals(LightLoginStartAct.class, restart.getClass());
        assertEquals(1, restart.getIntent().getIntExtra("type", -1));
        assertMeshId("8765", "4321");
    }

    /* the app's first run up to the choice of how the ID comes */
    static Activity terminal(AppHarness h) {
        // start() records the screen so forgetStores can unregister it from EventBus.
        Activity first = start(h);
        assertEquals(LightLoginFirstAct.class, first.getClass());
        return click(first, R.id.txt_login_next);
    }

    /**
     * Holds the controllers of screens built by click(); they are torn down as they finish or by
     * forgetStores.
     */
    static final java.util.List<ActivityController<? extends Activity>> OPEN = new java.util.ArrayList<>();
    /* screens the harness started, whose controllers the test doesn't hold */
    static final java.util.List<Activity> STARTED = new java.util.ArrayList<>();

    static Activity start(AppHarness h) {
        Activity a = h.start();
        STARTED.add(a);
        return a;
    }

    /* taps the view and opens the screen the app starts from it */
    static Activity click(Activity from, int id) {
        return click(from.findViewById(id), from);
    }

    static Activity click(android.view.View view, Activity from) {
        // Idling runs the tap's posted work before the intent is read. If no screen was started,
        // the intent is null and the test fails on getComponent.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Screens that finished because of the tap are destroyed and dropped from OPEN before
            // the new one is set up, so only live screens are kept.
            for (ActivityController<? extends Activity> c : OPEN) {
                if (c.get().isFinishing()) {
                    c.pause().stop().destroy();
                }
            }
            OPEN.removeIf(c -> c.get().isFinishing());
            // setup() takes the new screen through create, start and resume, using the intent the
            // app sent.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            OPEN.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /* stored as the home id and password, and set into the mesh: lights of that ID take the app */
    static void assertMeshId(String homeid, String pwd) throws InterruptedException {
        FileSpUtils fsp = FileSpUtils.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(homeid, fsp.getStrRecordFromSP("HOMEID", ""));
        assertEquals(pwd, fsp.getStrRecordFromSP("PASSWORD", ""));
        // The ID goes into the mesh as its low two bytes, low byte first: 1234 is 0x04D2, giving
        // {0xD2, 0x04, 0, 0}. The password goes in as the ASCII bytes of its digits.
        int id = Integer.parseInt(homeid);
        StubMesh mesh = new StubMesh(new byte[]{(byte) id, (byte) (id >> 8), 0, 0}, pwd.getBytes());
        // The app joins only after the StubMesh with the expected credentials exists, so the
        // connect below succeeds only if the app uses them.
        MeshService.getInstance().API_join_mesh();
        assertTrue(mesh.connect(mesh.addLight("F0:AC:D7:00:00:01", 0x1D, 29, 1, 0), 2000));
        // Each round idles one second of main-looper time, and rounds repeat while the mesh still
        // moves traffic; pump(300) returning 0 ends the loop.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        } while (mesh.pump(300) > 0);
        // The link is dropped so the next step starts without a live mesh connection.
        mesh.linkLost();
    }
}
