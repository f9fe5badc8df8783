/*
 * Lets the user pick up a home ID and password over Bluetooth LE, show them, save them, and apply
 * them to the mesh. A tap on the start image begins a scan. Each scan result is parsed either
 * through the iOS-style path or by searching the raw record for a fixed byte marker. A valid
 * 4-digit ID and 4-digit password stop the scan and are kept as one 8-character string. Moving on
 * then either reloads the settings and mesh info, or wipes local data and rebuilds the groups in a
 * background task before the app exits.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.GroupInfo;
import jp.co.elrelin.smt.remote03.guide.LightLoginChooseActivity;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class LightLoginIDReceiveAct extends Activity implements View.OnClickListener {
    /**
     * Default ID and password, replaced by every parse attempt; only a pair that passes checkIdPwd
     * is copied into mReceivedHomeID.
     */
    String strId = "0000";
    String strPwd = "0000";
    private ProgressDialog progressDialog;
    private TextView txt_id , txt_login_next;
    /**
     * Eight characters once a pair is accepted: ID first, then password. changeID splits it back
     * at index 4.
     */
    private String mReceivedHomeID = "";
    private BluetoothAdapter mBTAdapter;
    private BluetoothManager ble_manager;
    private String TAG = "LightLoginIDReceiveAct";
    /**
     * Sets which device image and text initView shows; 0 or any value outside 1 to 6 keeps the
     * layout's defaults.
     */
    private int type = 0;
    /**
     * Blocks a second remind dialog while one is open; cleared by its OK button and in onDestroy.
     */
    private boolean isShowing;
    private BluetoothLeScanner mBleScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_login_idreceive);
        type = getIntent().getIntExtra("type", 0);
        LogUtil.e(TAG, "Type -- "+ type);
        ble_manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBTAdapter = ble_manager.getAdapter();
        // Can still be null here, so scanLeDevice fetches the scanner again before using it.
        mBleScanner = mBTAdapter.getBluetoothLeScanner();
        initView();
        initProgress();
    }

    private void initView() {
        txt_id = (TextView) findViewById(R.id.txt_receive_id);
        TextView txtBack = (TextView) findViewById(R.id.txt_back);
        TextView txtRemoteContent = (TextView) findViewById(R.id.txt_remote_content);
        txt_login_next = (TextView) findViewById(R.id.txt_login_next);
        txt_login_next.setOnClickListener(this);
        LinearLayout ll_cancel = (LinearLayout)findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(this);
        ImageView img_receive_start = (ImageView) findViewById(R.id.img_receive_start);
        img_receive_start.setOnClickListener(this);
        ImageView img_remote_picture = (ImageView) findViewById(R.id.img_receive_remote);
        // Types 4 to 6 also choose an English or Japanese image from LightApp.isEnglishMode.
        switch (type) {
            case 1:
                img_remote_picture.setImageResource(R.drawable.img_rc919_receive_id);
                break;
            case 2:
                img_remote_picture.setImageResource(R.drawable.img_rc912_receive_id);
                txtRemoteContent.setText(getResources().getString(R.string.light_login_id_receive_content4_3));
                break;
            case 3:
                img_remote_picture.setImageResource(R.drawable.img_rc921_receive_id);
                txtRemoteContent.setText(getResources().getString(R.string.light_login_id_receive_content4_4));
                break;
            case 4:
                img_remote_picture.setImageResource(LightApp.isEnglishMode ? R.drawable.lc616_tip_en : R.drawable.lc616_tip_ja);
                txtRemoteContent.setText(getResources().getString(R.string.light_login_id_receive_content6));
                break;
            case 5:
                img_remote_picture.setImageResource(LightApp.isEnglishMode ? R.drawable.lc617_tip_en : R.drawable.lc617_tip_ja);
                txtRemoteContent.setText(getResources().getString(R.string.light_login_id_receive_content6));
                break;
            case 6:
                img_remote_picture.setImageResource(LightApp.isEnglishMode ? R.drawable.rc924_tip_en : R.drawable.rc924_tip_ja);
                txtRemoteContent.setText(getResources().getString(R.string.light_login_id_receive_content7));
                break;

        }
    }

    private void initProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // changeID needs mReceivedHomeID to hold eight characters, which the scan paths set
            // only after checkIdPwd passes. In the shown code only the no-change branch makes this
            // button visible.
            case R.id.txt_login_next:
                changeID();
                Intent intent = new Intent(this, LightLoginStartAct.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.ll_cancel:
                finish();
                break;
            case R.id.img_receive_start:
                // mScanning keeps repeated taps from calling startScan again with the same
                // callback while a scan is running.
                if (!mScanning) {
                    scanLeDevice(true);
                }
                Toast.makeText(this, getResources().getString(R.string.st_remoteControlAct), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Set and cleared only inside scanLeDevice, so it tracks this activity's own start and stop
     * requests.
     */
    private boolean mScanning;
    private void scanLeDevice(final boolean enable) {
        // Checks the app's own Bluetooth flag, not the adapter; when it is false nothing starts or
        // stops and only a toast appears.
        if (!Constant.isBleSwitchOnOff) {
            Toast.makeText(this, "Bluetooth is off, please turn on Bluetooth!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mBleScanner == null) {
            mBleScanner = mBTAdapter.getBluetoothLeScanner();
        }
        if (enable) {
            mScanning = true;
            mBleScanner.startScan(scanCallback);
        } else {
            mScanning = false;
            mBleScanner.stopScan(scanCallback);
        }
        invalidateOptionsMenu();
    }

    /**
     * Results come in on a Bluetooth callback and are handled on the UI thread, so the fields and
     * views are touched from one thread. Several results can be queued before stopScan takes
     * effect.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            final byte[] scanRecord = result.getScanRecord().getBytes();
            final BluetoothDevice device = result.getDevice();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String str = "";
                    if (scanRecord != null) {
                        LogUtil.e(TAG, " scanRecord -- " + BleUtil.bytesToHexString(scanRecord));
                        str = BleUtil.bytesToHexString(scanRecord);
                        LogUtil.e(TAG, " device.getName() -- " + device.getName());
                        // The iOS path is tried only for devices that report a name and whose hex
                        // string splits into at least 20 space-separated tokens.
                        if (device.getName() != null) {
                            String[] strIos = str.split(" ");
                            if (strIos.length >= 20) {//filter ios device
                                String[] strMessage = BleUtil.getUUIDFromIOS(strIos);
                                // A non-empty iOS parse returns here even if its ID or password
                                // later fails the length check, so the byte-marker search is
                                // skipped for this result.
                                if (strMessage.length != 0) {
                                    getHomeIdAndPwdFromIos(strMessage);
                                    return;
                                }
                            }
                        }
                        // Fallback path: look for the marker in the raw bytes. A null or
                        // wrong-length result leaves the screen unchanged and scanning goes on.
                        String[] strMouseLet = getHomeIdPassword(scanRecord);
                        if (strMouseLet != null && strMouseLet.length == 2) {
                            strId = strMouseLet[0];
                            strPwd = strMouseLet[1];
                            strId = addZero(strId);
                            strPwd = addZero(strPwd);
                            if (checkIdPwd(strId, strPwd)) {
                                mReceivedHomeID = strId + strPwd;
                                // Stopping at once limits later results, and isShowing keeps a
                                // queued duplicate from opening a second dialog.
                                scanLeDevice(false);
                                txt_id.setText("ID: " + mReceivedHomeID);
                                // When the ID is being changed, a confirm dialog drives changeID;
                                // otherwise the user goes on through the next button.
                                if (Constant.isID_Change) {
                                    showRemindDialog();
                                } else {
                                    txt_login_next.setVisibility(View.VISIBLE);
                                }
                                return;
                            }
                        }
                    } else {
                        Log.d(TAG, " the device isn't mouselet device");
                    }
                }
            });
        }
    };

    private void getHomeIdAndPwdFromIos(String[] strMassage) {
        // Reads indices 1 to 8, so fewer than nine parts are ignored.
        if (strMassage.length < 9) {
            return;
        }
        // The four parts are joined and read as hex. For example "00","00","00","2A" gives
        // "0000002A", which is stripped to "2A", parsed as 42, and padded to "0042".
        String id = strMassage[5] + strMassage[6] + strMassage[7] + strMassage[8];
        // The all-zero case becomes "0" because stripping every zero would leave an empty string
        // for parseInt.
        id = "00000000".equals(id) ? "0" : id.replaceAll("^(0+)", "");
        id = Integer.parseInt(id, 16) + "";
        // The password takes everything after the first character of parts 4, 3, 2 and 1, in that
        // reverse order.
        String pwd = strMassage[4].substring(1) + strMassage[3].substring(1) + strMassage[2].substring(1) + strMassage[1].substring(1);
        strId = id;
        strPwd = pwd;
        // Padding only lengthens short values; an ID above 9999 stays five or more digits and
        // checkIdPwd rejects it.
        strId = addZero(strId);
        strPwd = addZero(strPwd);
        if (checkIdPwd(strId, strPwd)) {
            mReceivedHomeID = strId + strPwd;
            txt_id.setText("ID: " + mReceivedHomeID);
            scanLeDevice(false);
            if (Constant.isID_Change) {
                showRemindDialog();
            } else {
                txt_login_next.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns {decimal id, 4-char password}, or null when the marker is missing or the record is
     * too short.
     */
    private String[] getHomeIdPassword(final byte[] strMouseLet) {
        int indexId = -1;
        // The i + 4 bound keeps all five marker bytes inside the array.
        for (int i = 0; i + 4 < strMouseLet.length; i++) {
            if (strMouseLet[i] == -64 && strMouseLet[i + 1] == -1
                    && strMouseLet[i + 2] == 12 && strMouseLet[i + 3] == -16
                    && strMouseLet[i + 4] == -6) {
                // indexId points at the third marker byte, so the ID bytes are at marker start + 5
                // to + 8, and the password bytes at + 9 to + 12.
                indexId = i + 2;
                break;
            }
        }
        // Reading runs up to indexId + 10, so that index must be below the length. Without this
        // check a cut-off record would throw.
        if (indexId == -1 || indexId + 10 >= strMouseLet.length) {
            return null;
        }
        //4byte transfer to id and password
        byte idByte1 = strMouseLet[indexId + 3];
        byte idByte2 = strMouseLet[indexId + 4];
        byte idByte3 = strMouseLet[indexId + 5];
        byte idByte4 = strMouseLet[indexId + 6];
        byte[] idByte = {idByte1, idByte2, idByte3, idByte4};
        // Each byte becomes one password char on its own, with no charset decoding.
        char pwd1 = (char) strMouseLet[indexId + 7];
        char pwd2 = (char) strMouseLet[indexId + 8];
        char pwd3 = (char) strMouseLet[indexId + 9];
        char pwd4 = (char) strMouseLet[indexId + 10];
        char[] password = {pwd1, pwd2, pwd3, pwd4};
        String str_pwd = String.valueOf(password);
        // BleUtil.byte2int turns the four ID bytes into one int, printed in decimal, so it may
        // have more or fewer than 4 digits before padding.
        int int_id = BleUtil.byte2int(idByte);
        String id = int_id + "";
        return new String[]{id, str_pwd};
    }

    /**
     * Left-pads to four characters, so "7" becomes "0007". Strings already four or longer come
     * back unchanged.
     */
    private String addZero(String id) {
        if (id.length() < 4) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < 4 - id.length(); i++) {
                stringBuffer.append("0");
            }
            String lenStr = stringBuffer.append(id).toString();
            return lenStr;
        }
        return id;
    }

    /**
     * Only lengths are checked: exactly four characters each, with no digit check.
     */
    private boolean checkIdPwd(String strId, String strpwd) {
        if (strId.length() != 4) {
            LogUtil.e(TAG, "Error ! homeid lenfth error. length :" + strId.length());
            return false;
        }
        if (strpwd.length() != 4) {
            LogUtil.e(TAG, "Error ! password lenfth error. length :" + strpwd.length());
            return false;
        }
        return true;
    }

    /**
     * Non-cancelable, so the only way out is OK, which commits the ID through changeID.
     */
    private void showRemindDialog() {
        if (isShowing) {
            return;
        }
        isShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View phoneNumber = LayoutInflater.from(this).inflate(R.layout.dialog_remind, null);
        final TextView txt_ok = (TextView) phoneNumber.findViewById(R.id.txt_ok);
        final TextView txt_dialog_remind_content = (TextView) phoneNumber.findViewById(R.id.txt_dialog_remind_content);
        txt_dialog_remind_content.setText(getResources().getString(R.string.light_login_id_change_finish_content));
        builder.setView(phoneNumber);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The dialog is sized after show(), when its window exists, to 90% of the screen width.
        attributes.width = ScreenUtils.getScreenSize(this)[0] * 9 / 10;
        window.setAttributes(attributes);
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeID();
                isShowing = false;
                dialog.dismiss();
            }
        });
    }

    private void changeID() {
        // Both keys are written before any branching, so the new ID is stored even on the
        // data-wipe path.
        FileSpUtils.getInstance(this).commitSp("HOMEID", mReceivedHomeID.substring(0, 4));
        FileSpUtils.getInstance(this).commitSp("PASSWORD", mReceivedHomeID.substring(4, 8));
        // Changing the ID wipes local data and leads to app exit through MyTask. Otherwise the
        // stored values are read back and pushed to the mesh service at once.
        if (Constant.isID_Change) {
            deleteData();
        } else{
            //reload again
            Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
            Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");
            // The stored ID is parsed as a decimal int before it becomes the mesh home ID bytes;
            // the password goes in as its raw string bytes.
            MeshService.homeid = com.ralrirex.connectedmesh.lib.util.BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));
            MeshService.pwd = Settings.PASSWORD.getBytes();
            MeshService.getInstance().API_set_mesh_info(MeshService.homeid, MeshService.pwd, (byte) -110);
        }
    }

    /**
     * Runs after deleteData: it shows the progress dialog, rebuilds the group data off the UI
     * thread, then exits the app or opens the start screen.
     */
    private class MyTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            Window window = progressDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Same 90%-width sizing as the remind dialog, applied after show().
            attributes.width = ScreenUtils.getScreenSize(LightLoginIDReceiveAct.this)[0] * 9 / 10;
            window.setAttributes(attributes);
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();
            // Writes the idchange flag with commit(), which is synchronous, so it is saved before
            // exitApp or System.exit ends the process.
            if (Constant.isID_Change) {//app exit when user change id
                //set idchange flag to true
                SharedPreferences.Editor hintEditor = getSharedPreferences("first_pref", 0).edit();
                hintEditor.putBoolean("idchange", true);
                hintEditor.commit();
                //exit app
                if (MainController.getInstance() != null) {
                    MainController.getInstance().exitApp(true);
                } else {
                    System.exit(0);
                }
            } else {
                Intent intent = new Intent(LightLoginIDReceiveAct.this, LightLoginStartAct.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
            // Also reached on the exit path, closing this screen in both cases.
            finish();
        }

        @Override
        protected String doInBackground(String... strings) {
            initGroupInfo();
            return null;
        }

        private void initGroupInfo() {
            // Clears the stored group list first, so the loop below starts from an empty list.
            FileSpUtils.getInstance(LightLoginIDReceiveAct.this).deleteGroupInfo();
            // Saves 256 numbered names, "<group> 1" to "<group> 256", followed by one group_new
            // entry.
            for (int i = 1; i <= 256; i++) {
                String group = getResources().getString(R.string.group) + " " + i;
                FileSpUtils.getInstance(LightLoginIDReceiveAct.this).insertGroupSpInfo("groupinfo", group);
            }
            String group_new = getResources().getString(R.string.group_new);
            FileSpUtils.getInstance(LightLoginIDReceiveAct.this).insertGroupSpInfo("groupinfo", group_new);
            LightApp.getInstance().getGroupInfoList().clear();
            // The in-memory list gets only six entries, ids 0 to 5 named 1 to 6; for example, i =
            // 0 gives id 0 with the name "<group> 1".
            for (int i = 0; i <= 5; i++) {
                GroupInfo groupInfo = new GroupInfo();
                String group = getResources().getString(R.string.group);
                groupInfo.setGroup_name(group + " " + (i + 1));
                groupInfo.setGroup_id(i);
                LightApp.getInstance().getGroupInfoList().add(groupInfo);
            }
        }
    }

    /**
     * Clears controller items and records, the stores named "5" and "6", and user info, then marks
     * the next start as a first login. It also leaves the mesh and turns tiger mode off, both in
     * memory and in storage. MyTask starts last, after this state is reset.
     */
    private void deleteData() {
        MainController.get_mitems().clear();
        MainController.getInstance().clearRecord();
        FileSpUtils.getInstance(this).deleteAll("5");
        FileSpUtils.getInstance(this).deleteAll("6");
        FileSpUtils.getInstance(this).deleteUsrInfo();
        Constant.SYNC_FLAG = true;
        String first_name = "first_pref";
        SharedPreferences settings = getSharedPreferences(first_name, 0);
        SharedPreferences.Editor hintEditor = settings.edit();
        hintEditor.putBoolean("isFirstLog", true);
        hintEditor.commit();
        // The static flag is set along with the saved preference so code running in this process
        // sees the first-login state before any restart.
        LightLoginChooseActivity.isFirstLog = true;
        MeshService.getInstance().API_exit_mesh();
        MeshService.connection_st = false;
        MainController.Tiger_mode = false;
        FileSpUtils.getInstance(this.getApplicationContext()).commitSp("tiger_mode", false);
        new MyTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isShowing = false;
        // Stops an active scan so no queued results call back into a destroyed activity.
        if (mBleScanner != null) {
            mBleScanner.stopScan(scanCallback);
        }
    }
}
