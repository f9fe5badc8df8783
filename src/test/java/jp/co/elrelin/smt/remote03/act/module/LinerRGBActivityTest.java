package jp.co.elrelin.smt.remote03.act.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralrirex.connectedmesh.lib.MeshBlePresenter;
import com.ralrirex.connectedmesh.lib.MeshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.elrelin.smt.remote03.AppHarness;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.view.ColorPicker;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.utils.ColorControl;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;
import jp.co.elrelin.smt.stubs.device.StubMesh;

/** The RGB screen of a group with a side-RGB ceiling light, against a stand-in light. */
@RunWith(RobolectricTestRunner.class)
public class LinerRGBActivityTest {
    private static final int GROUP = 3;
    private static final int BULB_GROUP = 4;
    private final byte[] homeid = {(byte) 0xD2, 0x04, 0, 0};
    private final byte[] pwd = "5678".getBytes();
    private ServiceController<MeshService> controller;
    private MeshService service;
    private StubMesh mesh;
    private StubLight light;
    private StubLight bulb;
    private LinerRGBActivity act;

    @Before
    public void setUp() throws Exception {
        AppHarness.newProcess();
        LightApp app = (LightApp) RuntimeEnvironment.getApplication();
        if (MeshBlePresenter.getInstance() != null) {
            // a presenter of an earlier run stays bound to that run's service
            MeshBlePresenter.getInstance().unbind2();
        }
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        controller = Robolectric.buildService(MeshService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MeshService.class),
                new ComponentName(app, MeshService.class), service.onBind(null));
        app.initBlePresenter();
        shadowOf(Looper.getMainLooper()).idle();
        service.API_set_mesh_info(homeid, pwd, (byte) 0x92);
        MainController.Tiger_mode = false;
        mesh = new StubMesh(homeid, pwd);
        light = mesh.addLight("F0:AC:D7:00:00:01", 0x18, 0x18, 1, 0);
        light.group = GROUP;
        bulb = mesh.addLight("F0:AC:D7:00:00:02", 0x11, 0x11, 1, 0);
        bulb.group = BULB_GROUP;
        service.API_join_mesh();
        assertTrue(mesh.connect(light, 2000));
        pump();
        // the light is registered in the group (FileSpUtils userinfo), as the light screen stores it
        for (StubLight l : mesh.getLights()) {
            FileSpUtils.getInstance(app).delete("userinfo", l.device.getAddress().toLowerCase());
            FileSpUtils.getInstance(app).insertUserInfo("userinfo", l.device.getAddress().toLowerCase(),
                    "" + l.group, "" + l.productId, l.productId + ".1.0");
        }
        service.API_ping_all();
        pump();
        // the presenter takes product id and group of the listed lights from the stored rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        pump();
        MeshService.selected_list.clear();
        MeshService.selected_list.addAll(service.API_get_list());

        act = open(light, GROUP, 2, 2);
    }

    /* the RGB screen of a group item, as the list and map fragments open it */
    private LinerRGBActivity open(StubLight of, int group, int rgbFlag, int sideFlag) {
        LightItem.LightDevice device = new LightItem.LightDevice(of.device.getAddress(), "Group " + (group + 1));
        device.group_id = group;
        device.rgb_flag = rgbFlag;
        device.side_flag = sideFlag;
        device.product_code = of.productId;
        LightItem item = new LightItem();
        item.setDevices(new ArrayList<>(Arrays.asList(device)));
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        bundle.putInt("type", rgbFlag);
        bundle.putInt("type_side", sideFlag);
        LinerRGBActivity rgb = Robolectric.buildActivity(LinerRGBActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LinerRGBActivity.class).putExtra("bundle", bundle)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return rgb;
    }

    @After
    public void tearDown() {
        MeshBlePresenter.getInstance().unbind2();
        controller.destroy();
    }

    @Test
    public void aPickedColourReachesTheLightAsSideLevelsAndHueAndIsSaved() throws Exception {
        ColorPicker picker = act.findViewById(R.id.picker_linear);
        float r = picker.getWidth() / 3f;
        // 120 degrees clockwise from 3 o'clock is pure green on the wheel
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f + r * (float) Math.cos(Math.toRadians(120)),
                picker.getHeight() / 2f + r * (float) Math.sin(Math.toRadians(120)), false);
        pump();

        // levels are inverted, 0 full and 15 off: r off, g full, b off
        assertTrue(sent(0xC0, 3, 0, 0, 0, 15, 0, 15));
        assertEquals(15 << 4, light.side[0] & 0xFF);
        // hue 1824 (green) to the group, speed 6
        assertTrue(sent(0xC4, 1824 & 0xFF, (1824 >> 8) | 6, 0, 0, 0, 0, 0, 0, GROUP));
        assertEquals("0:255:0:70", act.getSharedPreferences("ble-light-sp", Context.MODE_PRIVATE)
                .getString(light.device.getAddress().toLowerCase() + ":rgb", ""));
    }

    @Test
    public void refreshSetsTheWheelFromTheLightsReportedSideColour() throws Exception {
        light.side[0] = (byte) 0x0F;   // r full, g off
        light.side[1] = (byte) 0x00;   // b full
        act.findViewById(R.id.img_liner_refresh).performClick();
        pump();

        ColorPicker picker = act.findViewById(R.id.picker_linear);
        assertEquals(Color.rgb(255, 0, 255), picker.getColor());
    }

    @Test
    public void theColourBallSendsTheColourOfItsSliceAndRing() throws Exception {
        act.finish();
        act = open(bulb, BULB_GROUP, 1, 0);
        // a release within 600 ms of the last one is not sent
        Thread.sleep(ColorControl.FINGER_SENT_DURATION);
        View ball = act.findViewById(R.id.ivColorBall);
        int[] at = new int[2];
        ball.getLocationOnScreen(at);
        // straight up from the centre, 60% of the radius out: slice 0 (red), middle ring
        float x = at[0] + ball.getWidth() / 2f;
        float y = at[1] + ball.getHeight() / 2f - ball.getWidth() * 0.3f;
        touch(ball, MotionEvent.ACTION_DOWN, x, y, true);
        touch(ball, MotionEvent.ACTION_UP, x, y, true);
        pump();

        // HSV(0, 0.6, 1) = (255, 102, 102) in nibbles F 6 6, rate 0
        assertTrue(sent(bulb, 0xC2, 0xF6, 0x60, 0, 0, 0, 0, 0, 0, BULB_GROUP));
        assertEquals(0xF6, bulb.side[0] & 0xFF);
    }

    @Test
    public void loopStartAndStopReachTheGroup() throws Exception {
        act.findViewById(R.id.iv_loop_start).performClick();
        pump();
        assertTrue(sent(0xC2, 0xAA, 0xAA, 0, 0, 0, 0, 0, 0, GROUP));
        assertTrue(sent(0xB5, 0, 1, 0, 0, 0, 0, 0, 0, GROUP));

        act.findViewById(R.id.iv_loop_stop).performClick();
        pump();
        assertTrue(sent(0xC2, 0xBB, 0xBB, 0, 0, 0, 0, 0, 0, GROUP));
        assertTrue(sent(0xB5, 0, 0, 0, 0, 0, 0, 0, 0, GROUP));
    }

    @Test
    public void spotOffAndOnSwitchTheSideRgb() throws Exception {
        act.findViewById(R.id.btn_operation_expand_func_spot_off).performClick();
        pump();
        assertTrue(sent(0xC0, 3, 0, 0, 0, 15, 15, 15));
        assertEquals(0xFF, light.side[0] & 0xFF);

        act.findViewById(R.id.btn_operation_expand_func_spot_on).performClick();
        pump();
        // on restores the light's stored colour (at first DeviceBean's 255, 0, 35 at 70%)
        assertTrue((light.side[0] & 0xFF) != 0xFF);
    }

    /* whether the light received a frame whose payload from the opcode on is the given bytes */
    private boolean sent(int... tail) {
        return sent(light, tail);
    }

    private boolean sent(StubLight to, int... tail) {
        for (byte[] frame : to.received()) {
            byte[] payload = Arrays.copyOfRange(frame, 6 + 4, frame.length);
            if (payload.length != tail.length) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < tail.length; i++) {
                same &= (payload[i] & 0xFF) == (tail[i] & 0xFF);
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    private void touch(View view, int action, float x, float y, boolean raw) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        if (raw) {
            view.dispatchTouchEvent(event);
        } else {
            view.onTouchEvent(event);
        }
        event.recycle();
    }

    private void pump() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (mesh.pump(300) > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
