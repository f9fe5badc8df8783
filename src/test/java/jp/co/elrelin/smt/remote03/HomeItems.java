/*
 * Test helpers that reach the home screen's items as a user would and inspect the frames a light
 * received. row and pick find an item by its shown name through named, which fails the test when
 * no item matches. tap sends a down and an up at one point, and got compares each received frame's
 * payload with the expected bytes. All of them work on views the harness has already started.
 */
package jp.co.elrelin.smt.remote03;

import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote10.R;
import jp.co.elrelin.smt.stubs.device.StubLight;

/** The home screen's items as a user reaches them (a list row, a map target), and what the lights got. */
public final class HomeItems {
    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private HomeItems() {
    }

    /** The home screen in the list (0) or map (1) style, linked to the mesh through proxy. */
    public static MainController home(AppHarness h, int display, StubLight proxy) throws InterruptedException {
        MainController home = h.home(display, proxy);
        // the app asks for the lights' product ids 5 s after the mesh's device list
        h.idle(5000);
        h.pump();
        return home;
    }

    /** The list's row of the named item. */
    public static View row(MainController home, String name) {
        // Only the rows the list has laid out are its children, so an item scrolled out of view is
        // not found.
        return named((ViewGroup) home.findViewById(R.id.lv), R.id.txt_liner_group, name);
    }

    /** Picks the named item as the map's target from the title's list, as a user does. */
    public static void pick(AppHarness h, MainController home, String name) {
        home.findViewById(R.id.ll_title).performClick();
        h.idle(100);
        // The latest dialog is the one the title click just opened; its item with the matching
        // tv_name text is clicked.
        named((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rv_group_select), R.id.tv_name, name).performClick();
        h.idle(100);
    }

    private static View named(ViewGroup list, int label, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child must hold the label view as a TextView. A child without it throws
            // NullPointerException, and one of another type throws ClassCastException.
            if (((TextView) list.getChildAt(i).findViewById(label)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // fail throws, so the null return only satisfies the compiler.
        fail("no item " + name);
        return null;
    }

    /** A touch down and up at (x, y) of the view; raw: dispatched as the window does, else to its own handler. */
    public static void tap(View view, float x, float y, boolean raw) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // The down and the up share the same position, so the view sees a tap and not a move.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            if (raw) {
                view.dispatchTouchEvent(event);
            } else {
                // onTouchEvent skips the view's children and any touch listener, handing the event
                // straight to the view's own handling.
                view.onTouchEvent(event);
            }
            event.recycle();
        }
    }

    /** Whether the light received a data frame whose payload from the opcode on is the given bytes. */
    public static boolean got(StubLight to, int... tail) {
        for (byte[] frame : to.received()) {
            // The first ten bytes (6 + 4) are skipped, so tail begins at the opcode. A frame
            // shorter than ten bytes makes copyOfRange throw IllegalArgumentException.
            byte[] payload = Arrays.copyOfRange(frame, 6 + 4, frame.length);
            boolean same = payload.length == tail.length;
            for (int i = 0; same && i < tail.length; i++) {
                // Both sides are masked with 0xFF, so expected bytes can be written as ints from 0
                // to 255; e.g. 0xC1 matches the byte -63.
                same = (payload[i] & 0xFF) == (tail[i] & 0xFF);
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
