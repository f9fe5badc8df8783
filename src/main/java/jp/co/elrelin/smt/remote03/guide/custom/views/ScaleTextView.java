/*
 * TextView that sizes its text in proportion to the display height. The constructor takes a base
 * font size and a base screen height from the ScaleTextView styled attributes. It multiplies the
 * base font size by the ratio of real to base height and applies the result in pixels. Only the
 * constructor that takes an AttributeSet is declared.
 */
package jp.co.elrelin.smt.remote03.guide.custom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.elrelin.smt.remote10.R;

public class ScaleTextView extends TextView {
    private static final String TAG = ScaleTextView.class.getSimpleName();

    private int mBaseScreenHeight;

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScaleTextView);
        // Attribute index 1 gives the base font size, default 25; index 0 gives the base screen
        // height, default 720.
        int baseFontSize = a.getInteger(1,
                25);
        mBaseScreenHeight = a.getInteger(
                0, 720);

        // get font size
        int fontSize = getFontSize(baseFontSize);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    private int getFontSize(int baseFontSize) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        Log.d(TAG, "baseScreenHeight " + mBaseScreenHeight);
        Log.d(TAG, "screenHeight " + screenHeight);
        // The result is truncated toward zero. For example, base 25 at base height 720 on a
        // 1280-pixel-high display gives 25 × 1280 / 720 = 44.44, applied as 44 px.
        return (int)((float) baseFontSize * (float) screenHeight / (float) mBaseScreenHeight);
    }



}
