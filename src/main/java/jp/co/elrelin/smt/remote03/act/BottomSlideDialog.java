/*
 * Dialog pinned to the bottom of the screen, using the bottom animation style set in the
 * constructor. initWindow and initMatchWindow edit its window attributes to full screen width with
 * wrapped or full screen height. dispatchTouchEvent tracks vertical drag distance and then passes
 * every touch on unchanged.
 */
package jp.co.elrelin.smt.remote03.act;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class BottomSlideDialog extends AppCompatDialog {

    private final Window window;
    private final Context context;

    public BottomSlideDialog(@NonNull Context context, int themeId) {
        super(context, themeId);
        this.context = context;
        window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomDialogAnimation);
    }

    public void initWindow(){
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ScreenUtils.getScreenSize(getContext())[0];
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public void initMatchWindow(){
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ScreenUtils.getScreenSize(getContext())[0];
        layoutParams.height = ScreenUtils.getScreenSize(getContext())[1];
    }

    private boolean isMove = false;
    private float point_y = 0;

    /**
     * Records the raw Y on press; a move more than 100 px away in either direction sets isMove,
     * and release resets both fields.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                point_y = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float diff = Math.abs(point_y - ev.getRawY());
                if(diff > 100){
                    isMove = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                isMove = false;
                point_y = 0;
                break;
        }
        // The tracking never consumes events; super always handles them.
        return super.dispatchTouchEvent(ev);
    }

}
