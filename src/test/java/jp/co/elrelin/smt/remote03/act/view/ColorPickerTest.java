/*
 * Checks ColorPicker's touch handling and setColor on a 400 by 400 view inside a bare activity.
 * Each touch is built as a MotionEvent and dispatched straight to the view, and two lists record
 * what the move and release listeners receive. The expected hues come from where the touch lies
 * around the view's centre, as the comment on each touch shows.
 */
package jp.co.elrelin.smt.remote03.act.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColorPickerTest {
    private ColorPicker picker;
    private final List<Integer> moved = new ArrayList<>();
    private final List<Integer> released = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new ColorPicker(activity, null);
        // The fixed 400 by 400 size and the idle that follows give the view a laid-out width,
        // which the test uses to find the centre.
        activity.setContentView(picker, new FrameLayout.LayoutParams(400, 400));
        shadowOf(Looper.getMainLooper()).idle();
        // Listeners are set after layout, so each test starts with both lists empty.
        picker.setOnColorChangedListener(c -> moved.add(c));
        picker.setOnColorUpChangedListener(c -> released.add(c));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant; the final 0 is the meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        picker.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pickedHueFollowsTheFingerAndIsReportedOnRelease() {
        // The centre, 200 for a 400-pixel view; each touch below sits 100 pixels from it.
        float c = picker.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, c + 100, c);      // 3 o'clock: hue 0
        touch(MotionEvent.ACTION_MOVE, c, c - 100);      // 12 o'clock: hue 270
        assertEquals(0, released.size());
        touch(MotionEvent.ACTION_UP, c - 100, c);        // 9 o'clock: hue 180
        // The down and the move each reported a colour to the move listener, in order: red for hue
        // 0, then hue 270 at full saturation and value.
        assertEquals(Color.RED, (int) moved.get(0));
        assertEquals(Color.HSVToColor(new float[]{270f, 1f, 1f}), (int) moved.get(1));
        // Only the up reaches the release listener, with hue 180, which is cyan, and the picker
        // keeps that as its colour.
        assertEquals(Color.CYAN, (int) released.get(0));
        assertEquals(Color.CYAN, picker.getColor());
    }

    @Test
    public void setColorKeepsTheGivenColourWithoutTellingListeners() {
        // A colour that is not a pure hue, to show setColor stores it as given.
        int reported = Color.rgb(10, 200, 30);
        picker.setColor(reported);
        assertEquals(reported, picker.getColor());
        assertEquals(0, moved.size() + released.size());
    }
}
