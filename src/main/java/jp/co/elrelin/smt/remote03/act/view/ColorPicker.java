/*
 * Draws everything around the view's centre after translating the canvas, so the ring's
 * SweepGradient, built at origin 0,0, is centred without knowing the view size. The pointer angle
 * is the state that ties touch to drawing. moveTo turns a touch point into an angle and a fully
 * saturated, full-value colour, and onDraw places the pointer on the ring from that angle.
 * setColor sets the same fields without telling listeners. Radii shrink to fit when the view is
 * measured smaller than its configured size.
 */
package jp.co.elrelin.smt.remote03.act.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.elrelin.smt.remote10.R;

/**
 * Colour wheel: a hue ring with a pointer, and a centre disc filled with the picked colour.
 * Touching moves the pointer to the touched angle; the changed listener hears every move and the
 * up listener the colour picked when the finger is lifted. Sizes come from R.styleable.ColorPicker.
 */
public class ColorPicker extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public interface OnColorUpChangedListener {
        void onColorUpChanged(int color);
    }

    /**
     * Ring colours for hue 0, 60, ... 360, spread evenly from 3 o'clock clockwise, so the angle of
     * a point in degrees is its hue.
     */
    private static final int[] HUE_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    /**
     * Pixel sizes are read once in the constructor; the defaults are dp values scaled by the
     * screen density.
     */
    private int wheelRadius, wheelThickness, centerRadius, centerHaloRadius, pointerRadius, pointerHaloRadius;
    private Paint wheelPaint, centerPaint, haloPaint, pointerPaint;
    private final RectF centerRect = new RectF();
    /** Angle of the pointer in radians, clockwise from 3 o'clock. */
    private float angle;
    /**
     * The colour last picked or set, drawn in the right half (or whole) of the centre and in the
     * pointer.
     */
    private int color = Color.RED;
    /**
     * Changed only by setColor, so it keeps the colour from before the user's touches.
     */
    private int oldCenterColor = Color.RED;
    private boolean showOldCenterColor = true;
    private OnColorChangedListener onColorChangedListener;
    private OnColorUpChangedListener onColorUpChangedListener;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // For example, at density 2 the default wheel radius of 124 dp becomes 248 px.
        float dp = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorPicker, defStyleAttr, 0);
        try {
            wheelRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_wheel_radius, (int) (124 * dp));
            wheelThickness = a.getDimensionPixelSize(R.styleable.ColorPicker_color_wheel_thickness, (int) (8 * dp));
            centerRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_center_radius, (int) (54 * dp));
            centerHaloRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_center_halo_radius, (int) (60 * dp));
            pointerRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_pointer_radius, (int) (14 * dp));
            pointerHaloRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_pointer_halo_radius, (int) (18 * dp));
        } finally {
            // Recycling in finally releases the TypedArray even if reading throws.
            a.recycle();
        }

        wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient is centred at 0,0 to match onDraw's translate. The last entry repeats red,
        // so the sweep meets itself at 360 degrees without a seam.
        wheelPaint.setShader(new SweepGradient(0, 0, HUE_COLORS, null));
        wheelPaint.setStyle(Paint.Style.STROKE);
        wheelPaint.setStrokeWidth(wheelThickness);

        haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        haloPaint.setColor(Color.BLACK);
        // Translucent black, used under both the centre disc and the pointer.
        haloPaint.setAlpha(0x50);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public int getColor() {
        return color;
    }

    /**
     * Shows the given colour in the centre and moves the pointer to its hue. No listener is told,
     * since the colour did not come from the user.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the hue moves the pointer, while color keeps the full given colour. For example, a
        // pale pink of hue 350 puts the pointer 10 degrees above 3 o'clock.
        angle = (float) Math.toRadians(hsv[0]);
        this.color = color;
        oldCenterColor = color;
        invalidate();
    }

    /**
     * When shown, the left half of the centre keeps the colour last set with setColor.
     */
    public void setShowOldCenterColor(boolean show) {
        showOldCenterColor = show;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        onColorChangedListener = listener;
    }

    public void setOnColorUpChangedListener(OnColorUpChangedListener listener) {
        onColorUpChangedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for the ring plus the pointer halo on each side: with defaults at density 1, 2 *
        // (124 + 18) = 284 px.
        int intrinsic = 2 * (wheelRadius + pointerHaloRadius);
        // Taking the smaller of the two resolved sides keeps the view square.
        int size = Math.min(resolveSize(intrinsic, widthMeasureSpec), resolveSize(intrinsic, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    /** The wheel radius that fits the view's size, at most the configured one. */
    private float ringRadius() {
        // For example, a 200 px square with an 18 px halo gives fit 82, so the ring is drawn at 82
        // instead of 124.
        float fit = Math.min(getWidth(), getHeight()) / 2f - pointerHaloRadius;
        // Never below 1, so very small views still draw.
        return Math.max(1, Math.min(wheelRadius, fit));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float ring = ringRadius();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawCircle(0, 0, ring, wheelPaint);

        // The halo and the centre are clamped inside the ring, so a shrunken ring shrinks them
        // too, and the centre never exceeds the halo.
        float inner = Math.max(1, ring - wheelThickness);
        float halo = Math.min(centerHaloRadius, inner);
        float center = Math.min(centerRadius, halo);
        canvas.drawCircle(0, 0, halo, haloPaint);
        centerRect.set(-center, -center, center, center);
        // drawArc angles run clockwise from 3 o'clock, so 90 to 270 is the left half and 270 to 90
        // the right.
        if (showOldCenterColor) {
            centerPaint.setColor(oldCenterColor);
            canvas.drawArc(centerRect, 90, 180, true, centerPaint);
            centerPaint.setColor(color);
            canvas.drawArc(centerRect, 270, 180, true, centerPaint);
        } else {
            centerPaint.setColor(color);
            canvas.drawCircle(0, 0, center, centerPaint);
        }

        // The pointer sits on the ring's centre line. With y pointing down, positive angles turn
        // clockwise, matching the ring's gradient.
        float px = (float) (ring * Math.cos(angle));
        float py = (float) (ring * Math.sin(angle));
        canvas.drawCircle(px, py, pointerHaloRadius, haloPaint);
        pointerPaint.setColor(color);
        canvas.drawCircle(px, py, pointerRadius, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming ACTION_DOWN makes the view receive the moves and the lift of the same
                // gesture.
                disallowParentIntercept(true);
                // fall through: the pointer follows the finger from the first touch
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX(), event.getY());
                if (onColorChangedListener != null) {
                    onColorChangedListener.onColorChanged(color);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The lift position counts too, so the up listener gets the colour under the
                // lifted finger, which the changed listener was never told about.
                moveTo(event.getX(), event.getY());
                disallowParentIntercept(false);
                if (onColorUpChangedListener != null) {
                    onColorUpChangedListener.onColorUpChanged(color);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the last moved colour and tells neither listener.
                disallowParentIntercept(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Keeps a scrolling parent from taking the gesture while the pointer moves. */
    private void disallowParentIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void moveTo(float x, float y) {
        // atan2 returns -π to π in the same y-down frame as onDraw. Any touch works, including one
        // inside the centre disc.
        angle = (float) Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f);
        float hue = (float) Math.toDegrees(angle);
        // For example, a touch straight above the centre gives -90 degrees, which becomes hue 270,
        // between blue and magenta.
        if (hue < 0) {
            hue += 360;
        }
        // Saturation and value are fixed at 1, so only pure hues can be picked by touch.
        color = Color.HSVToColor(new float[]{hue, 1f, 1f});
        invalidate();
    }
}
