/*
 * Entry screen for logging lights in. When InforUpdateAct.infor_flag is set, it shows the stored
 * ID and its next button runs a full reset. The reset wipes stored devices, user info and groups,
 * marks first-login state, leaves the mesh and turns tiger mode off, then MyTask rebuilds the
 * default group list before the screen closes. When the flag is clear, the button only opens
 * LightLoginRemindActivity and keeps this screen. The flag is read both when the view is built and
 * on each press.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.InforUpdateAct;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class LightLoginBeginActivity extends Activity {
    private Button bt_next;
    private TextView tv, tv1;
    /**
     * Public static flag that the reset path sets to true.
     */
    public static boolean loginbegin = false;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_begin);
        initView();
        SysApplication.getInstance().addActivity(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    private void initView() {

        bt_next = (Button) findViewById(R.id.bt_light_next);
        tv = (TextView) findViewById(R.id.bt_light_text);
        tv1 = (TextView) findViewById(R.id.bt_light_text1);

        // The dialog is created only in this branch, and MyTask, which shows it, is started only
        // when the flag is set on a press.
        if (InforUpdateAct.infor_flag) {
            progressDialog = new ProgressDialog(this);

            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            tv.setVisibility(View.GONE);
            tv1.setVisibility(View.VISIBLE);
            // Missing values fall back to "8888", so the label ends in "88888888" when nothing is
            // stored, while stored "1234" and "5678" give "12345678".
            String homeid_str = FileSpUtils.getInstance(this).getStrRecordFromSP("HOMEID", "8888");
            String password_str = FileSpUtils.getInstance(this).getStrRecordFromSP("PASSWORD", "8888");
            tv1.setText(getResources().getString(R.string.st_lightLoginBeginAct) + homeid_str + password_str);
        } else {
            tv1.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
        }

        bt_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (InforUpdateAct.infor_flag) {

                    MainController.get_mitems().clear();
                    MainController.getInstance().clearRecord();

                    // Records under keys "5" and "6" and the user info are deleted, along with the
                    // in-memory items and MainController's records cleared just above.
                    FileSpUtils.getInstance(LightLoginBeginActivity.this).deleteAll("5");
                    FileSpUtils.getInstance(LightLoginBeginActivity.this).deleteAll("6");
                    FileSpUtils.getInstance(LightLoginBeginActivity.this).deleteUsrInfo();
                    LightLoginBeginActivity.loginbegin = true;
                    Constant.SYNC_FLAG = true;
                    // isFirstLog is written to the "first_pref" file with a synchronous commit and
                    // mirrored in LightLoginChooseActivity's static field.
                    SharedPreferences mySharedPreferences =
                        getSharedPreferences("first_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mySharedPreferences.edit();
                    editor.putBoolean("isFirstLog", true);
                    editor.commit();
                    LightLoginChooseActivity.isFirstLog = true;
                    MeshService.getInstance().API_exit_mesh();
                    MeshService.connection_st = false;
                    MainController.Tiger_mode = false;
                    // Tiger mode is switched off in memory, and the false value is also saved to
                    // the store.
                    FileSpUtils.getInstance(getApplicationContext()).commitSp("tiger_mode", MainController.Tiger_mode);
                    // The screen closes only when MyTask's onPostExecute runs, after the group
                    // rebuild.
                    new MyTask().execute();

                } else {
                    Intent intent = new Intent(LightLoginBeginActivity.this, LightLoginRemindActivity.class);
                    startActivity(intent);

                }
            }
        });

    }

    /**
     * Shows the dialog on the UI thread, rebuilds group info in doInBackground, then dismisses the
     * dialog and finishes the activity.
     */
    private class MyTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {

            progressDialog.show();
            Window win = progressDialog.getWindow();
            WindowManager.LayoutParams lp = win.getAttributes();
            // Dialog width is nine tenths of the screen width, so a 720 px screen gives 648 px.
            lp.width = ScreenUtils.getScreenSize(LightLoginBeginActivity.this)[0] * 9 / 10;   //宽度
            win.setAttributes(lp);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            finish();
        }

        @Override
        protected String doInBackground(String... params) {
            initGroupInfo();
            return null;
        }

        /**
         * Replaces the stored group names with the group string plus a space and 1 through 256,
         * then the group_new string: 257 records in all under "groupinfo". It then resets the
         * app's in-memory group list.
         */
        private void initGroupInfo() {
            FileSpUtils.getInstance(LightLoginBeginActivity.this).deleteGroupInfo();
            for (int i = 1; i <= 256; i++) {

                String str = getResources().getString(R.string.group) + " " + i;

                FileSpUtils.getInstance(LightLoginBeginActivity.this).insertGroupSpInfo("groupinfo", str);

            }
            String str = getResources().getString(R.string.group_new);
            FileSpUtils.getInstance(LightLoginBeginActivity.this).insertGroupSpInfo("groupinfo", str);
            LightApp.getInstance().getGroupInfoList().clear();
            // Indexes 0 to 5 inclusive give six entries, each with id i and a name numbered i + 1,
            // so id 0 is named with 1 and id 5 with 6.
            for (int i = 0; i <= 5; i++) {
                GroupInfo item = new GroupInfo();
                item.setGroup_name(getResources().getString(R.string.group) + " " + (i + 1));
                item.setGroup_id(i);
                LightApp.getInstance().getGroupInfoList().add(item);

            }
        }
    }
}
