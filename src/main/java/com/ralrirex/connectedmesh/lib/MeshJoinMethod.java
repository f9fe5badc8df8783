/*
 * Automatically decides whether the phone should join the mesh as a peripheral or as a central,
 * and remembers the choice in SharedPreferences. A run starts with joinMeshMethodDetectStart and
 * is then driven by a Handler: each attempt asks MeshService to join as a peripheral,
 * connectionChange and pingReceived advance the attempt, and timeouts turn silence into a failure.
 * checkResult counts outcomes and either retries or finishes. Finishing stores the method in the
 * static join_method field and under the mesh_join_method preference, and reports the outcome
 * through MeshCallback.onJoinMethodAutoSelect. init should be called first so the stored choice is
 * loaded and results can be saved.
 */
package com.ralrirex.connectedmesh.lib;

import android.content.SharedPreferences;
import android.os.Handler;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class MeshJoinMethod {
    private static final String TAG = "MeshJoinMethod";
    private static MeshJoinMethod ourInstance = new MeshJoinMethod();

    public static final int JOIN_METHOD_INIT = 0;
    public static final int JOIN_METHOD_PERIPHERAL = 1;
    public static final int JOIN_METHOD_CENTRAL = 2;

    public static final int JOIN_CHECK_TYPE_INIT = 0;
    public static final int JOIN_CHECK_TYPE_CONNECTION = 1;
    public static final int JOIN_CHECK_TYPE_NO_ADV = 2;

    public static final int JOIN_DETECT_ASK = 0;
    public static final int JOIN_DETECT_PROGRESS = 1;
    public static final int JOIN_DETECT_OK = 2;
    public static final int JOIN_DETECT_FAIL = 3;


    public static final int JOIN_CHECKRETRY_MAX_TIMES = 3;   // AUTO SELECT JOIN RETRY max counter

    public static int join_method = JOIN_METHOD_INIT;
    SharedPreferences mPreferences;
    SharedPreferences.Editor mEditor;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first loads this class, and every runnable and timeout below runs on that thread.
     */
    Handler mHandler = new Handler();

    /**
     * Stage of the current attempt: CONNECTION while waiting for a connection, NO_ADV while
     * waiting for a ping after connecting, INIT when no check is running.
     */
    private int g_join_check_type = JOIN_CHECK_TYPE_INIT;
    private int check_ok_counter = 0;  // number of check success
    private int check_fail_counter = 0; // number of check fail
    private int check_connection_fail_counter = 0; // number of check(check_connection) fail
    /**
     * Guards connectionChange, so connection events outside a running attempt, including those in
     * the pause between retries, are ignored.
     */
    private boolean is_checking = false;  // joinmethod check is doing
    private boolean pingRecived = false;

    public static MeshJoinMethod getInstance() {
        return ourInstance;
    }

    public void init(SharedPreferences pref) {
        mEditor = pref.edit();
        mPreferences = pref;
        // Reads the persisted choice, which stays JOIN_METHOD_INIT until a detection run has saved
        // a result.
        join_method = mPreferences.getInt("mesh_join_method", JOIN_METHOD_INIT);
        LogUtil.e(TAG, "MeshJoinMethod init  join_method " + join_method);
        g_join_check_type = JOIN_CHECK_TYPE_INIT;
        is_checking = false;
    }
    public void joinMeshMethodDetectStart(final int delay_time) {
        check_ok_counter = 0;
        check_fail_counter = 0;
        check_connection_fail_counter = 0;

        // Removing first means that calling this again while a start is pending restarts the delay
        // instead of queuing a second attempt.
        mHandler.removeCallbacks(runableJoinStart);
        mHandler.postDelayed(runableJoinStart, delay_time);
        if(MeshService.getInstance().mCallback != null)
        {
            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_PROGRESS, // state
                    5 // pos
            );
        }
    }
    public int getJoinCheckType() {
        return g_join_check_type;

    }
    public void pingReceived() {
        LogUtil.d(TAG, "pingReceived");
        pingRecived = true;
    }
    Runnable runableJoinStart = new Runnable(){
        public void run() {
            is_checking = true;
            // first  check join by connection
            g_join_check_type = JOIN_CHECK_TYPE_CONNECTION;
            mHandler.removeCallbacks(runableCheckTimeout);
            // Stage one: if connectionChange(true) does not arrive within 8 s, runableCheckTimeout
            // records a failure.
            mHandler.postDelayed(runableCheckTimeout, 8000); // 8 second time out
            MeshService.peripheral_stop_adv_after_welcome  =true;
            LogUtil.e(TAG, "runableJoinStart  " + g_join_check_type);
            MeshService.getInstance().API_peripheral_join_mesh();
        }
    };
    Runnable runableCheckTimeout = new Runnable(){
        public void run() {
            // check timed out
            if ( JOIN_CHECK_TYPE_CONNECTION == g_join_check_type ) {
                checkResult(false);
            } else if ( JOIN_CHECK_TYPE_NO_ADV == g_join_check_type)
            {
                // A ping during the 5 s window after connecting counts as success; the flag is
                // cleared when this stage begins, so earlier pings do not count.
                if (pingRecived == true) {
                    checkResult(true);
                } else {
                    LogUtil.e(TAG, "noPing received fail");

                    checkResult(false);
                }
            }
        }
    };

    public void connectionChange(boolean status) {

        if ( ! is_checking ) {
            LogUtil.e(TAG, "connection_change no_checking ret");
        } else if (status && JOIN_CHECK_TYPE_CONNECTION == g_join_check_type ) {
            LogUtil.e(TAG, "check noadv");
            pingRecived = false; // reset
            g_join_check_type = JOIN_CHECK_TYPE_NO_ADV;
            mHandler.removeCallbacks(runableCheckTimeout);
            mHandler.postDelayed(runableCheckTimeout, 5000);  // wait 5 seconds pingReceive
        } else if (! status && JOIN_CHECK_TYPE_NO_ADV == g_join_check_type ) {
            LogUtil.e(TAG, "check noadv fail");
            checkResult(false);
        } else {
            LogUtil.e(TAG, "connection_change ignore, "+ status + ", " + g_join_check_type );
        }
    }

    public void checkResult(boolean result) {
        LogUtil.e(TAG, result +", " + "checkResult,  " +getJoinCheckType());

        if ( result ) {
            check_ok_counter++;
        } else {
            if( g_join_check_type == JOIN_CHECK_TYPE_CONNECTION )
            {
                check_connection_fail_counter++;
            }
            check_fail_counter++;
        }

        // One success ends detection; otherwise up to JOIN_CHECKRETRY_MAX_TIMES attempts run.
        // Example: a first and a second failure each lead to a retry, and a third failure brings
        // the total to 3 and finishes.
        if (check_ok_counter > 0) {
            checkFinish();
        } else if ( (check_ok_counter + check_fail_counter) < JOIN_CHECKRETRY_MAX_TIMES ) {
            checkRetry(result);
        } else {
            checkFinish();
        }
    }

    public void checkRetry(boolean isSuccess) {
        LogUtil.e(TAG, g_join_check_type + ", stop adv checkRetry, ok:" + check_ok_counter + ", fail:" + check_fail_counter);
        if(MeshService.getInstance().mCallback != null)
        {
            // Progress is 5 plus 30 per finished attempt, so 35 after one attempt and 65 after
            // two.
            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_PROGRESS, // state
                    5 + (check_ok_counter + check_fail_counter)*30 // pos
            );
        }

        // stop timer
        mHandler.removeCallbacks(runableCheckTimeout);
        mHandler.removeCallbacks(runableJoinStart);
        is_checking = false;
        // After a success the mesh is left and the next attempt waits 3 s; after a failure the
        // next attempt starts after 100 ms.
        if(isSuccess) {
            MeshService.getInstance().API_exit_mesh();
            mHandler.postDelayed(runableJoinStart, 3000);
        } else {
            mHandler.postDelayed(runableJoinStart, 100);
        }
    }
    public void checkFinish() {

        mHandler.removeCallbacks(runableCheckTimeout);
        mHandler.removeCallbacks(runableJoinStart);
        is_checking = false;


        if(MeshService.getInstance().mCallback != null)
        {
            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_PROGRESS, // state
                    100 // pos
            );
        }

        LogUtil.e(TAG, g_join_check_type + ", stop adv checkFinish, ok:" + check_ok_counter + ", fail:" + check_fail_counter);

        // checked result
        if ( check_ok_counter > 0 ) {
            save_result(true);
            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_OK, // state
                        0 // pos
                );
            }
        } else if (JOIN_CHECKRETRY_MAX_TIMES == check_fail_counter + check_ok_counter) {
            if ( JOIN_CHECKRETRY_MAX_TIMES == check_ok_counter) {
                LogUtil.e(TAG, "adv check finish success " + check_ok_counter + ", " +check_fail_counter + ", " + check_connection_fail_counter);
                save_result(true);
                if(MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_OK, // state
                            0 // pos
                    );
                }
            } else {
                LogUtil.e(TAG, "adv check finish fail " + check_ok_counter + ", " +check_fail_counter + ", " + check_connection_fail_counter);
                if ( JOIN_CHECKRETRY_MAX_TIMES == check_fail_counter ) {
                    save_result(false);
                    if(MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_FAIL, // state
                                check_fail_counter // pos
                        );
                    }
                } else {
                    save_result(true);
                    if(MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onJoinMethodAutoSelect(JOIN_DETECT_OK, // state
                                0 // pos
                        );
                    }
                }
            }
        }

        // Reset after the log above so that the log still shows the last stage; from here on
        // getJoinCheckType returns INIT.
        g_join_check_type = JOIN_CHECK_TYPE_INIT;
        is_checking = false;
    }

    /**
     * Always updates the static join_method; the preference is written only when init has supplied
     * an editor, and commit writes it synchronously.
     */
    private void save_result(boolean adv) {
        if ( adv )
        {
            join_method = JOIN_METHOD_PERIPHERAL;
        } else {
            join_method = JOIN_METHOD_CENTRAL;
        }
        if(mEditor != null)
        {
            mEditor.putInt("mesh_join_method", join_method);
            mEditor.commit();
        }
    }
}
