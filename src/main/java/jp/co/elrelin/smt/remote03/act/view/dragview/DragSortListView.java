/*
 * Events of a gesture go through trackGesture until a drag begins. It arms a delayed Runnable, or
 * starts the drag at once when the touch lands on a handle. Once startDrag sets dragging,
 * onInterceptTouchEvent takes the rest of the gesture, and onTouchEvent only tracks the finger,
 * scrolls near the edges and redraws. The float is a bitmap snapshot drawn in dispatchDraw over
 * the rows. stopDrag clears it and chooses removal or drop by horizontal distance. The list never
 * reorders its rows itself; the listeners must change the adapter.
 */
package jp.co.elrelin.smt.remote03.act.view.dragview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import jp.co.elrelin.smt.remote10.R;

/**
 * A ListView whose rows can be dragged to a new place. A drag starts with a long press on a row,
 * or at once on the row's drag handle when the drag_handle_id attribute names one. A floating copy
 * of the row follows the finger (the list scrolls near its edges); on release the DropListener
 * hears drop(from, to) and moves the item in its adapter. With remove_enabled, a row dragged
 * sideways by more than half the list's width is handed to the RemoveListener instead.
 * Attributes: R.styleable.DragSortListView (drag_enabled, drag_handle_id, float_alpha,
 * remove_enabled).
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled;
    private boolean removeEnabled;
    private int dragHandleId;
    private final Paint floatPaint = new Paint();
    /**
     * Scaled per device. It is both the move threshold that cancels a long press and the scroll
     * step per move event near an edge.
     */
    private final int touchSlop;

    private boolean dragging;
    private int downX, downY;
    /**
     * Adapter position of the touched or dragged row, or INVALID_POSITION when the touch missed
     * every row.
     */
    private int fromPosition = INVALID_POSITION;
    private Bitmap floatBitmap;
    /** Distance from the finger to the top of the dragged row, kept while it floats. */
    private int floatOffsetY;
    /**
     * Latest finger position in list coordinates, read by drawing, edge scrolling and the drop.
     */
    private int touchX, touchY;

    /**
     * Posted on the UI thread for the long-press timeout. A move beyond touch slop, a lift, a
     * cancel, a new down or stopDrag removes it first.
     */
    private final Runnable startDragOnLongPress = new Runnable() {
        @Override
        public void run() {
            startDrag(fromPosition);
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        try {
            dragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, true);
            removeEnabled = a.getBoolean(R.styleable.DragSortListView_remove_enabled, false);
            dragHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, 0);
            // For example, the default float_alpha of 0.8 gives alpha 204.
            floatPaint.setAlpha((int) (255 * a.getFloat(R.styleable.DragSortListView_float_alpha, 0.8f)));
        } finally {
            a.recycle();
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled) {
            // Turning dragging off mid-drag drops the float and calls neither listener.
            stopDrag(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!dragEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        trackGesture(ev);
        // Once dragging is set, intercepting sends the rest of the gesture to onTouchEvent. A
        // handle drag starts on the down event itself, so the next event is already intercepted.
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragEnabled) {
            return super.onTouchEvent(ev);
        }
        if (!dragging) {
            // The gesture is also tracked here because, when no child holds it, later events skip
            // onInterceptTouchEvent and arrive only in this method.
            trackGesture(ev);
            if (!dragging) {
                return super.onTouchEvent(ev);
            }
        }
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Each move event inside an edge band scrolls by one slop; a finger held still
                // does not scroll, since nothing repeats between events.
                scrollNearEdges();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
        // Consumed, so the list neither scrolls nor clicks while a row floats.
        return true;
    }

    /**
     * Watches a gesture that is not a drag yet: arms the long press on the touched row, starts at
     * once on its drag handle, and drops the long press when the finger moves away first.
     */
    private void trackGesture(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                touchX = downX;
                touchY = downY;
                // Stored before any drag starts, because the long-press Runnable reads this field
                // when it fires.
                fromPosition = pointToPosition(downX, downY);
                // Drops any long press still pending from an earlier gesture.
                removeCallbacks(startDragOnLongPress);
                if (fromPosition == INVALID_POSITION) {
                    break;
                }
                if (dragHandleId != 0) {
                    if (isOnDragHandle(fromPosition, downX, downY)) {
                        startDrag(fromPosition);
                    }
                } else {
                    // Without a handle id, a long press anywhere on the row starts the drag.
                    postDelayed(startDragOnLongPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement is measured from the down point on each axis separately.
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    removeCallbacks(startDragOnLongPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDragOnLongPress);
                break;
            default:
                break;
        }
    }

    private boolean isOnDragHandle(int position, int x, int y) {
        // The child index is the adapter position minus the first visible position; a row that is
        // not shown gives null, and so no handle.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(dragHandleId);
        if (handle == null) {
            return false;
        }
        Rect hit = new Rect();
        handle.getHitRect(hit);
        // the handle may sit inside nested layouts of the row
        for (View parent = (View) handle.getParent(); parent != row && parent != null; parent = (View) parent.getParent()) {
            // getHitRect is relative to the handle's parent. Adding each ancestor's offset up to
            // the row, then the row's own offset, brings it into list coordinates. For example, a
            // handle at left 10 in a layout at left 20 gets hit.left 30 before the row's offset.
            hit.offset(parent.getLeft(), parent.getTop());
        }
        hit.offset(row.getLeft(), row.getTop());
        return hit.contains(x, y);
    }

    private void startDrag(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        // A row that is not shown or not yet laid out cannot be drawn into a bitmap, so no drag
        // begins.
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return;
        }
        floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatBitmap));
        // Measured from the original press, so the float keeps the grab point even if the finger
        // drifted within slop before the long press fired.
        floatOffsetY = downY - row.getTop();
        fromPosition = position;
        dragging = true;
        // ends the list's own handling (scroll, press state) of this gesture
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, touchX, touchY, 0);
        // Calling super skips this class's override, so the synthetic cancel does not reach
        // trackGesture or stopDrag.
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (getParent() != null) {
            // Keeps scrolling parents from taking the gesture while the row floats.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    private void stopDrag(boolean drop) {
        // Also clears a long press that is pending when no drag has started yet.
        removeCallbacks(startDragOnLongPress);
        if (!dragging) {
            return;
        }
        dragging = false;
        floatBitmap = null;
        invalidate();
        if (!drop) {
            return;
        }
        // For example, in a 720 px wide list, a release more than 360 px left or right of the
        // press removes the row instead of moving it. Otherwise drop is called even when from
        // equals to.
        if (removeEnabled && Math.abs(touchX - downX) > getWidth() / 2) {
            if (removeListener != null) {
                removeListener.remove(fromPosition);
            }
        } else if (dropListener != null) {
            dropListener.drop(fromPosition, targetPosition());
        }
    }

    /**
     * The row under the finger; above or below the rows shown, the first or last one shown.
     */
    private int targetPosition() {
        // Probing the middle column means only the finger's height decides the row.
        int position = pointToPosition(getWidth() / 2, touchY);
        if (position == INVALID_POSITION) {
            View first = getChildAt(0);
            // A finger above the first shown row gives the first visible position. Any other miss,
            // including the gaps between rows, gives the last visible position.
            position = (first != null && touchY < first.getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        // Clamped to 0 through count - 1. With count 0, min gives -1 and max then gives 0.
        return Math.max(0, Math.min(position, getCount() - 1));
    }

    private void scrollNearEdges() {
        // The top and bottom sixth scroll the list, e.g. 100 px bands in a 600 px tall list.
        int edge = getHeight() / 6;
        if (touchY < edge) {
            scrollListBy(-touchSlop);
        } else if (touchY > getHeight() - edge) {
            scrollListBy(touchSlop);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The float is drawn after the children, so it covers the rows.
        super.dispatchDraw(canvas);
        if (dragging && floatBitmap != null) {
            // The snapshot moves sideways with the finger from the press point, while its top
            // stays floatOffsetY above the finger.
            canvas.drawBitmap(floatBitmap, touchX - downX, touchY - floatOffsetY, floatPaint);
        }
    }
}
