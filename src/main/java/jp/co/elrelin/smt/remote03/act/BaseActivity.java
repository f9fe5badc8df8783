/*
 * Abstract base for the app's screens: each instance registers with the default EventBus in
 * onCreate and unregisters in onDestroy, and UpadteDeviceListEvent delivered on the main thread is
 * passed to the subclass's meshConnected. It also holds helpers that share its state. A progress
 * dialog is closed by a delayed runnable on the shared handler after STOP_TIME. A custom dialog
 * built from a layout routes its confirm and cancel buttons to overridable hooks. Per-device
 * memory slots are stored as colon-separated strings in the SharedPreferences opened in onCreate.
 * A wait/notify pair blocks a caller until notifyLockedThread runs or a timeout fires.
 */
package jp.co.elrelin.smt.remote03.act;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ypy.eventbus.EventBus;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.concurrent.TimeUnit;

import jp.co.elrelin.smt.remote03.entity.CFormat;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.event.UpadteDeviceListEvent;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;
import jp.tpadsz.ihome.dialog.CustomDialog;

import me.jessyan.autosize.utils.ScreenUtils;

public abstract class BaseActivity extends FragmentActivity {
    public final static String TAG = "BaseActivity";
    public final static boolean _DBG_ = false;
    public final static String SP_BLE_LIGHT = "ble-light-sp";
    public final static String SP_KEY_DISPLAY = "key-display";
    /**
     * Delay in milliseconds (20 seconds) after which stop_runnable closes a progress dialog opened
     * by showDialog.
     */
    public final static int STOP_TIME = 20000;
    public static final int SCENE_609 = 9;
    public static final int SCENE = 5;
    public static final int MEMORY = 10;
    public static final int TIME_SHOW_CONFIRM_DIALOG = 2000;

    /**
     * Monitor that lockThread waits on and notifyLockedThread wakes; both must use this same
     * object.
     */
    protected final Object mLockObj = new Object();
    /**
     * Timer subscription and target thread of the latest lockThread call; when the timer fires it
     * interrupts the stored thread.
     */
    protected Disposable mDisposable;
    protected Thread lockThread;
    private SharedPreferences sp;
    public ProgressDialog progressDialog;

    /**
     * -1 is MATCH_PARENT for both width and height, so the custom view fills the action bar.
     */
    private ActionBar.LayoutParams MATCH_LAYOUT_PARAM = new ActionBar.LayoutParams(-1, -1);
    private ActionBar action_bar;
    private View custom_view;
    private CustomDialog ctDialog;
    private View ctView;
    protected ImageButton dialog_btn_confirm, dialog_btn_cancel;

    public Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is MODE_PRIVATE; sp must be set here before save_display, get_display or the
        // memory helpers run, or they throw NullPointerException.
        sp = getSharedPreferences(SP_BLE_LIGHT, 0);

        // Paired with unregister in onDestroy; without this, onEventMainThread never receives
        // UpadteDeviceListEvent.
        EventBus.getDefault().register(this);
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");

        // A custom action bar appears only when a subclass overrides inflateLayoutView; the
        // default returns null and the bar is left as the theme made it.
        if ((custom_view = inflateLayoutView()) == null) {
            return;
        }

        // getActionBar returns null when the theme has no action bar, so a subclass that supplies
        // a view needs a theme that provides one.
        action_bar = getActionBar();
        action_bar.setCustomView(custom_view, MATCH_LAYOUT_PARAM);
        action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        action_bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_ble_bg));
    }

    /**
     * isExit picks the message and decides whether OK also finishes the context, which is cast to
     * Activity in that case.
     */
    public void showBleEnableFailedDialog(final Context context, final boolean isExit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(isExit ? R.string.txt_ble_turn_on : R.string.txt_ble_enable));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isExit) {
                    ((Activity) context).finish();
                }
            }
        });

        // Not cancelable, so back or an outside touch cannot bypass the OK handler.
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The width is set after show, once the window exists: 90 percent of screen width, e.g.
        // 1080 px gives 972 px.
        Window dialogWindow = alertDialog.getWindow();
        WindowManager.LayoutParams lp= dialogWindow.getAttributes();
        lp.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        dialogWindow.setAttributes(lp);
    }

    public void printf(String s, Object... args) {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.d(TAG, "onRestart");
        // Resets the isDestroy flag kept through FileSpUtils when the activity returns from the
        // stopped state.
        FileSpUtils.getInstance(getApplicationContext()).commitSp("isDestroy",false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Dropping the pending timeout keeps stop_runnable from running against this activity
        // after destruction.
        handler.removeCallbacks(stop_runnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");
    }

    abstract public void meshConnected();

    protected View inflateLayoutView() {
        return null;
    }

    public CustomDialog buildDialog(int resId) {
        return initCustomDialog(resId);
    }

    /**
     * Does nothing until buildDialog has created a dialog, or if it is already showing.
     */
    public void show() {
        if (ctDialog != null && !ctDialog.isShowing()) {
            ctDialog.show();
        }
    }

    public void dismiss() {
        try {
            if (ctDialog != null && ctDialog.isShowing()) {
                ctDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Error -- " + e.toString());
        }
    }

    /**
     * resId 0 returns null and keeps any earlier ctDialog; otherwise each call inflates a new view
     * and replaces ctDialog, so show and dismiss act only on the newest dialog.
     */
    private CustomDialog initCustomDialog(int resId) {
        if (0 == resId) {
            return null;
        }
        ctView = getLayoutInflater().inflate(resId, null);
        ctDialog = new CustomDialog(this, ctView, jp.tpadsz.ihome.R.style.CustromTransparentDialog);
        onCreateCustomDialog(ctDialog);

        return ctDialog;
    }

    /**
     * Both buttons are optional in the layout; any that is found gets dialog_listener, which
     * dispatches by view id to onDialogConfirm or onDialogCancel.
     */
    protected void onCreateCustomDialog(CustomDialog dialog) {
        dialog_btn_confirm = dialog.findViewById(R.id.btn_buttons_confirm);
        dialog_btn_cancel = dialog.findViewById(R.id.btn_buttons_cancel);
        if (dialog_btn_confirm != null)
            dialog_btn_confirm.setOnClickListener(dialog_listener);
        if (dialog_btn_cancel != null)
            dialog_btn_cancel.setOnClickListener(dialog_listener);
    }

    protected void onDialogConfirm(View v) {
    }

    protected void onDialogCancel(View v) {
        dismiss();
    }

    protected void post(Runnable runnable, long time) {
        handler.postDelayed(runnable, time);
    }

    protected void removeCallback(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    protected View.OnClickListener dialog_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_buttons_confirm:
                    onDialogConfirm(v);
                    break;
                case R.id.btn_buttons_cancel:
                    onDialogCancel(v);
                    break;
            }
        }
    };

    public void toastDisplay(String format, Object... args) {
        Toast.makeText(getApplicationContext(), String.format(format, args), Toast.LENGTH_SHORT).show();
    }

    public void save_display(int nDisplay) {
        sp.edit().putInt(SP_KEY_DISPLAY, nDisplay).commit();
    }

    public int get_display() {
        // Returns 1 when no display value has been saved yet.
        return sp.getInt(SP_KEY_DISPLAY, 1);
    }

    public void save_memory(LightItem.LightDevice item, int nMem) {
        // Key is the MAC, plus the name for 609 devices, then ":" and the slot, e.g. MAC "AA" slot
        // 3 gives "AA:3". Value is bright:color:spot:code ordinal, e.g. "50:2:0:1".
        String strKey = item.getMac() + (item.is609 ? item.getName() : "") + ":" + nMem;
        String strValue = String.format("%d:%d:%d:%d", item.getBright(), item.getColor(), item.getSpot(), item.getCode().ordinal());
        sp.edit().putString(strKey, strValue).commit();
    }

    public void save_memory_liner(LightItem.LightDevice item, int nMem) {
        String strKey = item.getMac() + (item.is609 ? item.getName() : "") + ":" + nMem;
        // Stores brightness one lower, clamped at 0: 10 is stored as 9, and 0 stays 0.
        // restore_memory reads the value back without adding the 1.
        int nBright = item.getBright() - 1;
        String strValue = String.format("%d:%d:%d:%d", nBright < 0 ? 0 : nBright, item.getColor(), item.getSpot(), item.getCode().ordinal());
        sp.edit().putString(strKey, strValue).commit();
    }

    public void restore_memory(LightItem.LightDevice item, int nMem) {
        // Must build the key exactly as the save methods do; if nothing is stored, the item is
        // left unchanged.
        String strKey = item.getMac() + (item.is609 ? item.getName() : "") + ":" + nMem;
        String strValue = sp.getString(strKey, "");

        if (strValue.equals(""))
            return;

        // Fields are read in save order; the fourth indexes ProductorCode.values() by ordinal, so
        // reordering that enum changes which code a stored slot restores.
        String temp[] = strValue.split(":");
        item.setBright(Integer.parseInt(temp[0]));
        item.setColor(Integer.parseInt(temp[1]));
        item.setSpot(Integer.parseInt(temp[2]));
        item.setCode(CFormat.ProductorCode.values()[Integer.parseInt(temp[3])]);
    }

    private Runnable stop_runnable = new Runnable() {
        @Override
        public void run() {
            dismissDialog();
        }
    };

    public void showDialog(Context context, String message) {
        if (context != null) {
            // Any earlier progress dialog is closed first, so only one is tracked at a time.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();

            Window dialogWindow = progressDialog.getWindow();
            WindowManager.LayoutParams lp= dialogWindow.getAttributes();
            // 获取屏幕的宽高
            lp.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
            dialogWindow.setAttributes(lp);

            // Restarting the timer on each call gives the newest dialog the full STOP_TIME before
            // stop_runnable dismisses it.
            handler.removeCallbacks(stop_runnable);
            handler.postDelayed(stop_runnable, STOP_TIME);
        }
    }

    public void dismissDialog() {
        // The timeout is cancelled first, so a later showDialog is not closed by a stale runnable.
        handler.removeCallbacks(stop_runnable);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void connectBleMesh() {
        try {
            // Leaving and then joining forces a fresh mesh connection; failures are logged, not
            // thrown.
            MeshService.getInstance().API_exit_mesh();
            MeshService.getInstance().API_join_mesh();
        } catch (Exception e) {
            LogUtil.e(TAG, "Error -- " + e.toString());
        }
    }

    /**
     * The onEventMainThread name makes EventBus deliver this event on the main thread, so
     * meshConnected may touch views.
     */
    public void onEventMainThread(UpadteDeviceListEvent e) {
        LogUtil.e(TAG, "onEventMainThread: UpadteDeviceListEvent");
        meshConnected();
    }

    /**
     * Blocks the calling thread until notifyLockedThread runs and returns true. If timeoutSec is
     * greater than 0, the RxJava timer interrupts the thread after that many seconds and the
     * method returns false. A value of 0 or less waits without limit. The call blocks, so it must
     * not run on the main thread.
     */
    protected boolean lockThread(int timeoutSec) {
        lockThread = Thread.currentThread();

        if(timeoutSec > 0) {
            mDisposable = Observable
                    .timer(timeoutSec, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Throwable {
                            lockThread.interrupt();
                        }
                    });
        }

        // The wait is woken only by a notify that comes after it begins; a notifyLockedThread call
        // made before this point has no effect on it.
        synchronized(mLockObj) {
            try {
                mLockObj.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Disposing stops the timer so it cannot interrupt this thread later.
        if(mDisposable != null)
            mDisposable.dispose();

        return true;
    }

    public void notifyLockedThread() {
        LogUtil.d(TAG, "notifyLockedThread");

        synchronized(mLockObj) {
            // notifyAll wakes every thread waiting in lockThread, not only the latest caller.
            mLockObj.notifyAll();
        }
    }
}
