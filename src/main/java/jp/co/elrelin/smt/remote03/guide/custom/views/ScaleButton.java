/*
 * Button whose text size scales with the display height in pixels. The constructor reads a base
 * font size and a base screen height from the ScaleButton styled attributes. It then sets the
 * scaled size in raw pixels. Only the constructor that takes an AttributeSet is declared.
 */
package jp.co.elrelin.smt.remote03.guide.custom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;

import jp.co.elrelin.smt.remote10.R;

public class ScaleButton extends Button{
    private static final String TAG = ScaleButton.class.getSimpleName();

    private int mBaseScreenHeight;

    public ScaleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScaleButton);
        // Index 1 of the styleable is read as the base font size, default 25; index 0 is read as
        // the base screen height, default 720.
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
        // The font is scaled linearly in float and then truncated. For example, base 25 at base
        // height 720 on a 1920-pixel-high display gives 25 × 1920 / 720 = 66.67, set as 66 px.
        return (int)((float) baseFontSize * (float) screenHeight / (float) mBaseScreenHeight);
    }



}
