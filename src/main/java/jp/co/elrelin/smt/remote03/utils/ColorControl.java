/*
 * Abstract base for a touch-driven color picker that moves a pointer image over a color image. The
 * constructor records both views' screen rects. It uses getWidth and getLocationOnScreen, which
 * give zero before layout, so initRect may need calling again afterwards. onTouch takes raw screen
 * coordinates, lets the subclass reject points through isInside, and moves the pointer clamped
 * inside the color image. On ACTION_UP, at most once per 600 ms, it hands the point to the
 * subclass's onActionMove. initRect also publishes half the color image width into the shared
 * static MeshService.big_radius.
 */
package jp.co.elrelin.smt.remote03.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.Date;

public abstract class ColorControl {

    public static final String TAG = "ColorControl";

    /**
     * Milliseconds. A release within this time of the last accepted release is dropped and does
     * not reset the timer.
     */
    public final static int FINGER_SENT_DURATION = 600;

    public interface IFMoveAction {

        void onAction(float x, float y);

        void syncPointer(float x, float y, Rect screenColorRect);
    }

    protected ImageView ivPointer;
    protected ImageView ivColor;
    /**
     * Both rects hold screen coordinates, which match MotionEvent raw coordinates.
     */
    protected Rect mPointerRect = new Rect();
    protected Rect mColorRect = new Rect();

    /**
     * Starts at construction time, so a release within 600 ms of creating the control is also
     * ignored.
     */
    private Date lastTime = new Date(System.currentTimeMillis());

    public ColorControl(ImageView ivPointer, ImageView ivColor) {
        this.ivPointer = ivPointer;
        this.ivColor = ivColor;
        initRect();
    }

    public abstract void setPointer(float x, float y);

    protected abstract boolean isInside(int x, int y);

    protected abstract void onActionMove(float x, float y);

    /**
     * Stores the given Rect objects themselves, so later changes the caller makes to them are seen
     * here.
     */
    public void initRect(Rect colorRect, Rect pointerRect) {
        this.mColorRect = colorRect;
        this.mPointerRect = pointerRect;
    }

    public void initRect() {
        int colorpicker_width = ivColor.getWidth();
        int colorpicker_height = ivColor.getHeight();

        MeshService.big_radius = colorpicker_width / 2;

        int[] position = new int[2];

        //确定色球控件大小与屏幕位置参数
        ivColor.getLocationOnScreen(position);
        mColorRect.left = position[0];
        mColorRect.top = position[1];
        mColorRect.right = mColorRect.left + colorpicker_width;
        mColorRect.bottom = mColorRect.top + colorpicker_height;

        //初始引用标记点对象时，确定标记点大小与初始屏幕位置参数
        ivPointer.getLocationOnScreen(position);
        mPointerRect.left = position[0];
        mPointerRect.top = position[1];
        mPointerRect.right = mPointerRect.left + ivPointer.getWidth();
        mPointerRect.bottom = mPointerRect.top + ivPointer.getHeight();

    }

    /**
     * Turns the screen point into a position inside the color image and centers the pointer on it,
     * clamped to the image. For example, with width 300, pointer 40 and a local x of 290, left =
     * 270 and right = 310 > 300, so left becomes 260.
     */
    public void movePointer(float x, float y) {

        //获取点击触摸位置坐标（相对于控件）
        int _x = (int) (x - mColorRect.left);
        int _y = (int) (y - mColorRect.top);

        //确定标记点四角坐标
        int left = _x - mPointerRect.width() / 2;
        int right = left + mPointerRect.width();
        int top = _y - mPointerRect.height() / 2;
        int bottom = top + mPointerRect.height();

        //确定标记点移动目标位置，防止标记点脱离色球控件
        if (left >= 0) {
            int maxleft = mColorRect.width() - mPointerRect.width();

            if (right > mColorRect.width()) {
                left = maxleft;
            }
        } else {
            left = 0;
        }
        if (top >= 0) {
            int maxtop = mColorRect.height() - mPointerRect.height();

            if (bottom > mColorRect.height()) {
                top = maxtop;
            }
        } else {
            top = 0;
        }

        //标记点移动至目标点
        ivPointer.setX(left);
        ivPointer.setY(top);
    }

    //根据mapindex移动标记点
    public void movePointerByMapindex(int mapX, int mapY) {
        //求取在X、Y方向的相应步进值
        int x_step = (mColorRect.width() - mPointerRect.width()) / 21;
        int y_step = (mColorRect.height() - mPointerRect.height()) / 20;

        //获取mapX、mapY对应的标记点移动坐标
        int maxX = x_step * mapX;
        int maxY = y_step * mapY;

        //标记点移动至目标点
        ivPointer.setX(maxX);
        ivPointer.setY(maxY);
    }

    public boolean onTouch(MotionEvent event) {

        float x = event.getRawX();
        float y = event.getRawY();

        // Returning false leaves the touch unconsumed when it lands outside the picker.
        if (false == isInside((int) x, (int) y))
            return false;

        // The pointer follows every accepted event, but only a release can reach onActionMove.
        movePointer(x, y);
        if (event.getAction() == MotionEvent.ACTION_UP) {

            Date curTime = new Date(System.currentTimeMillis());

            // For example, a release at 1000 ms after one accepted at 700 ms is 300 < 600, so it
            // returns without notifying anyone.
            if ((curTime.getTime() - lastTime.getTime()) < FINGER_SENT_DURATION)
                return true;
            lastTime = new Date(System.currentTimeMillis());

            onActionMove(x, y);
        }

        return true;
    }

    public void syncPointerImpl(float x, float y, Rect otherColorRect) {

        // Maps the point proportionally from the other rect, then offsets by half the pointer size
        // to center it. For example, 200 px into a 600-wide rect becomes 100 here, and a 40-wide
        // pointer is then set at x = 80.
        float posX = (x - otherColorRect.left) * ((float) mColorRect.width() / otherColorRect.width());
        float posY = (y - otherColorRect.top) * ((float) mColorRect.height() / otherColorRect.height());

        ivPointer.setX(posX - mPointerRect.width() / 2);
        ivPointer.setY(posY - mPointerRect.height() / 2);
    }

    public int getCenterX() {
        return mColorRect.centerX();
    }

    public int getCenterY() {
        return mColorRect.centerY();
    }
}
