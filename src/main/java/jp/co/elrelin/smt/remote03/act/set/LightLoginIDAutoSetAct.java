/*
 * Creates a random eight-digit mesh ID, shows it, and applies it as the mesh home id and password
 * when the user goes on. When Constant.isID_Change is set, applying it first needs confirmation in
 * a dialog and then resets local data. The reset runs MyTask, which rebuilds the stored and
 * in-memory group lists, sets the change flags and closes the app. When the flag is not set, the
 * new ID is applied and LightLoginStartAct is opened with type 1.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;

import java.security.SecureRandom;
import java.util.Random;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.guide.GroupInfo;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * 空灯ID的自动设置
 */
public class LightLoginIDAutoSetAct extends Activity implements View.OnClickListener {
    private String TAG = "LightLoginIDAutoSetAct";

    /**
     * Eight digits: the first four are the home id and the last four the password. autoSetID fills
     * it from initView, before any click can call changeID.
     */
    private String meshID = "";
    /**
     * Built in onCreate and shown by MyTask for the length of the reset.
     */
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_idauto_set);
        initView();
        initProgress();
    }

    private void initProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
    }

    private void initView() {


        TextView txt_back = (TextView) findViewById(R.id.txt_back);

        LinearLayout ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(this);

        TextView txt_auto_id = (TextView) findViewById(R.id.txt_auto_id);
        // The ID is generated once, when the view is set up, and the same value is the one
        // changeID applies later.
        txt_auto_id.setText("ID: "+autoSetID());

        TextView txt_next = (TextView) findViewById(R.id.txt_sensor_login_next);
        txt_next.setOnClickListener(this);
        if(!Constant.isID_Change){
            txt_next.setBackgroundResource(R.drawable.img_next);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_cancel:
                finish();
                break;
            case R.id.txt_sensor_login_next:
                // With an ID change pending, the dialog's OK runs changeID, which then wipes data.
                // Otherwise the ID is applied at once and the start screen opens.
                if(Constant.isID_Change){
                    showRemindDialog();
                }else {
                    changeID();
                    Intent intent = new Intent(LightLoginIDAutoSetAct.this,LightLoginStartAct.class);
                    intent.putExtra("type",1);
                    startActivity(intent);
                }

                break;
            default:
                break;
        }
    }

    public String autoSetID() {

        // nextInt(8999) + 1000 gives 1000 to 9998, always four digits, so joining two draws gives
        // eight characters; for example 4821 and 3077 make "48213077".
        Random random = new SecureRandom();
        int nextInt = random.nextInt(8999) + 1000;
        int nextInt1 = random.nextInt(8999) + 1000;
        meshID = nextInt+""+nextInt1;
        return meshID;
    }

    /**
     * Confirms the ID change; the dialog cannot be cancelled, so only OK, which applies the ID and
     * resets data, closes it.
     */
    private void showRemindDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View remind_dialog = LayoutInflater.from(this).inflate(R.layout.dialog_remind, null);
        final TextView txt_ok = (TextView) remind_dialog.findViewById(R.id.txt_ok);
        final TextView txt_content = (TextView) remind_dialog.findViewById(R.id.txt_dialog_remind_content);
        txt_content.setText(getResources().getString(R.string.light_login_id_change_finish_content));
        builder.setView(remind_dialog);
        builder.setCancelable(false);
        final AlertDialog remind_dialog1 = builder.create();
        remind_dialog1.show();
        Window window = remind_dialog1.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        window.setAttributes(layoutParams);
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * 数据库全部删掉
                 * id的改变
                 */
                changeID();

                remind_dialog1.dismiss();
            }
        });

    }

    private void changeID() {
        // For "48213077" this stores HOMEID "4821" and PASSWORD "3077"; substring expects meshID
        // to be eight characters long.
        FileSpUtils.getInstance(this).commitSp("HOMEID", meshID.substring(0, 4));
        FileSpUtils.getInstance(this).commitSp("PASSWORD", meshID.substring(4, 8));

        // Reads the values back from storage, with defaults, so that Settings holds what was
        // saved.
        Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext())
                .getStrRecordFromSP("HOMEID", "1111");

        Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext())
                .getStrRecordFromSP("PASSWORD", "9999");

        LogUtil.e(TAG, "HomeID -- " + Settings.HOMEID);

        // The home id is parsed as an integer and converted with BleUtil.int2byte, while the
        // password goes to MeshService as the bytes of its digit string.
        MeshService.homeid = BleUtil.int2byte(Integer.valueOf(Settings.HOMEID));
        MeshService.pwd = Settings.PASSWORD.getBytes();
        MeshService.getInstance().API_set_mesh_info(MeshService.homeid, MeshService.pwd, (byte) 0x92);
        if(Constant.isID_Change){

            deleteData();
        }
    }


    //ID改变的恢复出厂
    private void deleteData() {
        MainController.get_mitems().clear();
        MainController.getInstance().clearRecord();
        FileSpUtils.getInstance(this).deleteAll("5");
        FileSpUtils.getInstance(this).deleteAll("6");
        FileSpUtils.getInstance(this).deleteUsrInfo();
        Constant.SYNC_FLAG = true;
        MeshService.getInstance().API_exit_mesh();
        MeshService.connection_st = false;
        MainController.Tiger_mode = false;
        FileSpUtils.getInstance(getApplicationContext())
                .commitSp("tiger_mode", MainController.Tiger_mode);
        new MyTask().execute();

    }

    /**
     * Rebuilds the group data off the UI thread while the progress dialog is shown, then ends the
     * app.
     */
    private class MyTask extends AsyncTask<String,String,String> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ScreenUtils.getScreenSize(LightLoginIDAutoSetAct.this)[0]*9/10;
            window.setAttributes(layoutParams);
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();
            // Finishes the activities and clears the pending-change flag. It stores idchange =
            // true in "first_pref", then exits through MainController if one exists, or through
            // System.exit otherwise.
            LightApp.finishAllActivity(false);
            Constant.isID_Change = false;
            getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("idchange", true).commit();
            if(MainController.getInstance()!=null){
                MainController.getInstance().exitApp(true);
            }else{
                System.exit(0);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            initGroupInfo();
            return null;
        }


        /**
         * Writes 256 stored names, "group 1" to "group 256", followed by the new-group label.
         * LightLoginGroupChooseAct removes that label and indexes the rest by id. It then resets
         * the in-memory list to six groups with ids 0 to 5, named 1 to 6.
         */
        private void initGroupInfo() {
            FileSpUtils.getInstance(LightLoginIDAutoSetAct.this).deleteGroupInfo();

            for(int i=1;i<=256;i++){
                String group = getResources().getString(R.string.group)+" "+i;
                FileSpUtils.getInstance(LightLoginIDAutoSetAct.this).insertGroupSpInfo("groupinfo", group);
            }
            FileSpUtils.getInstance(LightLoginIDAutoSetAct.this).insertGroupSpInfo("groupinfo", getResources().getString(R.string.group_new));

            //插入默认组信息
            LightApp.getInstance().getGroupInfoList().clear();
            GroupInfo groupInfo;
            for(int i = 0;i<=5;i++){
                groupInfo = new GroupInfo();
                groupInfo.setGroup_name(getResources().getString(R.string.group)+" "+(i+1));
                groupInfo.setGroup_id(i);
                LightApp.getInstance().getGroupInfoList().add(groupInfo);
            }
        }
    }
}
