/*
 * A custom View that draws a color bitmap scaled to a 2·bigCircle square, with a highlight marker
 * at the knob position. Touches move the knob, which is held inside a circle of radius bigCircle −
 * rudeRadius around the center. On release, the listener receives the bitmap pixel under the knob
 * and the knob's distance from the center. Size and radii come from the color_picker styled
 * attributes, and onMeasure pins the view to the bitmap size so view and pixel coordinates
 * coincide.
 */
package jp.co.elrelin.smt.remote03.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.elrelin.smt.remote10.R;

public class ColorPickerView extends View {

    private Paint mPaint, circlePaint;
    private int rudeRadius;//滤镜选择图标半径
    private int length;//当前触摸点距离圆心距离
    private Bitmap bitmapBack,choselight;//bitmapBack彩色图法, choselight高亮边框图像
    private int choseWidth = 0, choseHeight = 0;
    private OnColorChangedListener listener;
    private Context context;
    // 大圆半径
    private int bigCircle;
    /**
     * The center in view coordinates, (bigCircle, bigCircle), which is also the middle of the
     * scaled bitmap.
     */
    private Point centerPoint;
    private Point mRockPosition;// 颜色摇杆现在的位置
    /**
     * 控件中间的画笔
     */
    private Paint mCenterPaint;
    /**
     * 控件中间的画笔颜色
     */
    private int centerColor;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context =context;
        init(attrs);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context =context;
        init(attrs);
    }

    public ColorPickerView(Context context) {
        super(context);
    }

    public interface OnColorChangedListener {
        void onColorChange(int color, int length);
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    private void init(AttributeSet attrs) {

        // Attributes are read by index: 0 is the center color (white by default), 1 is rudeRadius
        // (10 px by default) and 2 is bigCircle (100 px by default).
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.color_picker);

        try {
            bigCircle = array.getDimensionPixelOffset(2, 100);
            rudeRadius = array.getDimensionPixelOffset(1, 10);
            centerColor = array.getColor(0, Color.WHITE);
        }finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            array.recycle();
        }

        bitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.rgb_bg);
        // Scaling to 2·bigCircle makes a touch's view coordinates usable directly as pixel
        // coordinates; the default is 200 × 200.
        bitmapBack = Bitmap.createScaledBitmap(bitmapBack, bigCircle * 2, bigCircle * 2, false);
        centerPoint = new Point(bigCircle, bigCircle);

        // The knob copies the center point because it is later moved in place with set(), which
        // would otherwise move centerPoint too.
        mRockPosition = new Point(centerPoint);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mCenterPaint = new Paint();
        mCenterPaint.setColor(centerColor);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.BLACK);
        circlePaint.setStrokeWidth(2);
        circlePaint.setStyle(Paint.Style.STROKE);

        choselight = BitmapFactory.decodeResource(context.getResources(), R.drawable.choselight2, null);
        // Half sizes are kept so onDraw can center the marker image on the knob.
        choseHeight = choselight.getHeight() / 2;
        choseWidth = choselight.getWidth() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(bitmapBack, 0, 0, mPaint); //colorMap
        canvas.drawBitmap(choselight, mRockPosition.x - choseWidth, mRockPosition.y - choseHeight, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int actionCode = event.getAction();
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                length = getLength(event.getX(), event.getY(), centerPoint.x, centerPoint.y);
                /**
                 * 判断触摸点到中心点的距离
                 */
                if (length > bigCircle - rudeRadius) {  //滑动超出范围
                    mRockPosition = getBorderPoint(centerPoint, new Point((int)event.getX(), (int)event.getY()), bigCircle - rudeRadius);
                } else {
                    mRockPosition.set((int) event.getX(), (int) event.getY());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                length = getLength(event.getX(), event.getY(), centerPoint.x, centerPoint.y);
                /**
                 * 判断触摸点到中心点的距离
                 */
                if (length > bigCircle - rudeRadius) { //滑动超出范围
                    mRockPosition = getBorderPoint(centerPoint, new Point((int)event.getX(), (int)event.getY()), bigCircle - rudeRadius);
                } else {
                    mRockPosition.set((int) event.getX(), (int) event.getY());
                }

                // The color is only logged while dragging; listeners are notified on release.
                int rgb = bitmapBack.getPixel(mRockPosition.x, mRockPosition.y);
                LogUtil.d("ColorPicker", "onTouchEvent: R -- " + Color.red(rgb) + " ; G -- " + Color.green(rgb) + "  ; B -- " + Color.blue(rgb));

                break;

            case MotionEvent.ACTION_UP:
                // Uses the knob position left by DOWN or MOVE rather than the release coordinates.
                // The listener is called without a null check, so set it before the view gets
                // touches.
                int len = getLength(mRockPosition.x, mRockPosition.y, centerPoint.x, centerPoint.y);
                listener.onColorChange(bitmapBack.getPixel(mRockPosition.x, mRockPosition.y), len);
                break;

        }

        // Redraws after every event, including ones not handled by the switch.
        invalidate(); // 重新绘制视图

        return true;//返回true,才能触发ACTION_MOVE、ACTION_UP动作。
    }

    /**
     * 获取两点长度
     */
    public static int getLength(float x1, float y1, float x2, float y2) {
        // Euclidean distance truncated to int; for example, offsets of 3 and 4 give 5.
        double x = Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2);
        return (int) Math.sqrt(x);
    }

    /**
     * 获取两点连线与 圆的交点
     *
     * @param cenPoint     中心点坐标
     * @param touchedPoint 触摸点坐标
     */
    public static Point getBorderPoint(Point cenPoint, Point touchedPoint, int radius) {
        //两点之间与 横轴夹角
        float angle = getRadian(cenPoint, touchedPoint);
        //通过夹角 与半径关系 确定与圆交点
        return new Point(cenPoint.x + (int) (radius * Math.cos(angle)),
                cenPoint.y + (int) (radius * Math.sin(angle)));
    }

    /**
     * 取到触摸点与中心点的夹角
     * @param cenPoint 中心点坐标
     * @param touchedPoint 触摸点坐标
     */
    public static float getRadian(Point cenPoint, Point touchedPoint) {
        float lenA = touchedPoint.x - cenPoint.x;
        float lenB = touchedPoint.y - cenPoint.y;
        float lenC = (float) Math.sqrt(lenA * lenA + lenB * lenB);
        // acos only gives 0..π, so the sign is set from y to cover the full circle. A touch 10 px
        // straight up gives acos(0) = π/2, which is negated to −π/2. lenC is never 0 on the
        // clamping path, because that path only runs when the distance exceeds the radius.
        float ang = (float) Math.acos(lenA / lenC);
        //触摸点在中心点上方时取负
        ang *= touchedPoint.y < cenPoint.y ? -1 : 1;

        return ang;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always asks for a 2·bigCircle square.
        setMeasuredDimension(bigCircle * 2, bigCircle * 2);
    }

}
