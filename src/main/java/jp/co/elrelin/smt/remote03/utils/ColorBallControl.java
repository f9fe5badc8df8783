/*
 * A round color wheel picker. When the finger lifts, it turns the touch point into one color-map
 * index. The angle, measured clockwise from straight up, picks one of 114 slices. The distance
 * from the center picks a ring: outer 0, middle 1, inner 2. The index is slice + ring × 114, and
 * it is sent to the listener along with the raw point so other pickers can mirror the pointer.
 */
package jp.co.elrelin.smt.remote03.utils;

import android.graphics.Rect;
import android.widget.ImageView;

import java.math.BigDecimal;

public class ColorBallControl extends ColorControl {

    public static final String TAG = "ColorBallControl";

    /**
     * 114 slices × 3.158 = 360.012 degrees, so every angle in [0, 360) falls into some slice.
     */
    public static final double ANGLE = 3.158;
    public static final int COLORMAP_SECTION_RANGE = 0x72;

    private ColorControl.IFMoveAction listener;

    public ColorBallControl(ImageView ivPointer, ImageView ivColor, IFMoveAction listener) {
        super(ivPointer, ivColor);
        this.listener = listener;
    }


    @Override
    protected boolean isInside(int x, int y) {
        // The rect's width is treated as the wheel's diameter, and a touch counts only when it is
        // within that radius of the center.
        int radius = mColorRect.width() / 2;
        int c_x = mColorRect.centerX();
        int c_y = mColorRect.centerY();

        int dx = Math.abs(c_x - x);
        int dy = Math.abs(c_y - y);
        int dxy = (int) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        return dxy <= radius;
    }

    private int getDistanceToCenter(int x, int y) {
        int c_x = mColorRect.centerX();
        int c_y = mColorRect.centerY();

        int dx = Math.abs(c_x - x);
        int dy = Math.abs(c_y - y);
        return (int) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
    }

    private int getSection(int x, int y) {

        int radius = mColorRect.width() / 2;
        double dxy = getDistanceToCenter(x, y);

        // With radius 100: a distance of 80 is above 75, giving ring 0; a distance of 50 gives
        // ring 1; a distance of 30 is at most 45, giving ring 2.
        if (dxy > radius * .45) {
            if (dxy > radius * .75)
                return 0;
            else
                return 1;
        } else
            return 2;
    }

    @Override
    protected void onActionMove(float x, float y) {

        LogUtil.e(TAG, "onActionMove (" + x + ", " + y + ")");

        int c_x = mColorRect.centerX();
        int c_y = mColorRect.centerY();

        LogUtil.e(TAG, "center (" + c_x + ", " + c_y + ")");

        int ix = (int) x;
        int iy = (int) y;

        // Screen y grows downward, so atan2(dx, -dy) measures clockwise from up. A point to the
        // right gives 90, a point below gives 180, and a point to the left gives -90 + 360 = 270.
        double angle = (Math.toDegrees(Math.atan2(ix - c_x, c_y - iy)) + 360) % 360;
        double angleF = new BigDecimal(angle).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        LogUtil.e(TAG, "onActionMove -- angleF  " + angleF);

        int index = angleToMapIndex(angleF);
        int section = getSection(ix, iy);

        // For example, slice 10 in ring 1 gives 10 + 114 = 124. The second argument is always 0
        // here.
        listener.onAction(index + section * COLORMAP_SECTION_RANGE, 0);
        listener.syncPointer(x, y, mColorRect);
    }

    @Override
    public void setPointer(float x, float y) {
    }

    /**
     * Scales a point from another picker's screen rect into this one's size without subtracting
     * half the pointer size.
     */
    public void setPointer(float x, float y, Rect screenColorRect) {

        float posX = (x - screenColorRect.left) * ((float) mColorRect.width() / screenColorRect.width());
        float posY = (y - screenColorRect.top) * ((float) mColorRect.height() / screenColorRect.height());

        ivPointer.setX(posX);
        ivPointer.setY(posY);
    }

    /**
     * Linear scan for the slice that holds the angle; for example, 10.0 / 3.158 ≈ 3.17 gives slice
     * 3. It falls back to 0 when nothing matches.
     */
    private int angleToMapIndex(double angle) {

        for (int i = 0; i < COLORMAP_SECTION_RANGE; i++) {
            if (angle >= i * ANGLE && angle < (i + 1) * ANGLE)
                return i;
        }

        return 0;
    }
}
