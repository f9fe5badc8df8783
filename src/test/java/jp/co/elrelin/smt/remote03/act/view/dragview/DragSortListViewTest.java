/*
 * Exercises DragSortListView's long-press drag on five rows of 100 pixels in a 400 by 600 view.
 * Raw touch events at x 200 are dispatched to the list, and the main looper's clock is advanced
 * past the long-press timeout. The drop and remove listeners record their arguments, so each test
 * can check what a gesture reported, or that it reported nothing.
 */
package jp.co.elrelin.smt.remote03.act.view.dragview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.time.Duration;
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
public class DragSortListViewTest {
    private DragSortListView list;
    /**
     * Each drop is kept as a from, to pair.
     */
    private final List<int[]> drops = new ArrayList<>();
    private final List<Integer> removes = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new DragSortListView(activity, null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Fixing each row at 100 pixels makes a touch's y map to row y / 100, so 50 is row
                // 0 and 350 is row 3.
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));
                return v;
            }
        });
        list.setDropListener((from, to) -> drops.add(new int[]{from, to}));
        list.setRemoveListener(which -> removes.add(which));
        activity.setContentView(list, new FrameLayout.LayoutParams(400, 600));
        // The idle runs layout, so the rows exist before any touch is dispatched.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 200, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    private void waitLongPress() {
        // Waits 50 ms past the platform's long-press timeout, so the pending long press has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
    }

    @Test
    public void longPressedRowDroppedOnAnotherRowReportsFromAndTo() {
        touch(MotionEvent.ACTION_DOWN, 50);     // row 0
        waitLongPress();
        // An intermediate move at 250, in row 2, before the final point in row 3.
        touch(MotionEvent.ACTION_MOVE, 250);
        touch(MotionEvent.ACTION_MOVE, 350);    // row 3
        touch(MotionEvent.ACTION_UP, 350);
        assertEquals(1, drops.size());
        assertEquals(0, drops.get(0)[0]);
        assertEquals(3, drops.get(0)[1]);
        // A drop must not also be reported as a remove.
        assertTrue(removes.isEmpty());
    }

    @Test
    public void noDragWhenDisabledOrWhenTheFingerMovesBeforeTheLongPress() {
        touch(MotionEvent.ACTION_DOWN, 150);
        // Moving 300 pixels before the timeout makes the gesture a scroll, so no drag may start
        // when the long press would have fired.
        touch(MotionEvent.ACTION_MOVE, 450);    // a scroll, not a press
        waitLongPress();
        touch(MotionEvent.ACTION_UP, 450);

        // The second gesture is a proper long press, which would drag if dragging were still
        // enabled.
        list.setDragEnabled(false);
        touch(MotionEvent.ACTION_DOWN, 50);
        waitLongPress();
        touch(MotionEvent.ACTION_MOVE, 350);
        touch(MotionEvent.ACTION_UP, 350);
        // Neither gesture produced a drop.
        assertTrue(drops.isEmpty());
    }
}
