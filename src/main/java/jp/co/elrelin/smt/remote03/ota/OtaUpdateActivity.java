/*
 * Lists the mesh lights that need new firmware and runs the over-the-air update of the one the
 * user picks. A confirmation dialog asks the mesh to put the device into discover mode, then a
 * timed Bluetooth LE scan looks for its address, and an upgrader connects and streams the firmware
 * while a progress dialog tracks it. Failures step through several retry counters that rescan,
 * reconnect, or send the user to the Bluetooth settings. Every run ends in upgradeFinish, which
 * resets those counters, shows the outcome, and then rejoins the mesh and refreshes the list.
 * Callbacks from the scanner and the upgrader reach the UI through mHandler, and most delays are
 * timed there too.
 */
package jp.co.elrelin.smt.remote03.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshBlePresenter;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.meshlog.MeshLog;
import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.event.UpadteDeviceListEvent;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class OtaUpdateActivity extends Activity {
    private static final String TAG = OtaUpdateActivity.class.getSimpleName();

    /**
     * Set in onCreate and returned by getInstance, so other classes reach the most recently
     * created screen; nothing in this class resets it.
     */
    private static OtaUpdateActivity otaActivity;
    private SharedPreferences sp;
    private TextView tv_back, tv_content;
    private ListView lv_ota;
    private OtaUpdateAdapter adapter;

    /**
     * The light being updated, set by otaLight. The scans, retries and firmware lookups all read
     * it, so they rely on otaLight having run first.
     */
    private DeviceBean deviceBean;

    /**
     * Built when the activity is constructed on the main thread, so its runnables run on the UI
     * thread. Scanner and upgrader callbacks use it to touch views, and it carries every timed
     * step in the update flow.
     */
    private Handler mHandler = new Handler();
    /**
     * Address reported by the last scan result. It stays empty until a result arrives, and the
     * Next button uses it to choose which address to upgrade.
     */
    private String connectDevice = "";

    /**
     * What 1 shows the confirmation dialog and is sent by otaLight. What 2 shows the locked
     * waiting dialog whose Next button starts the update, and is sent from the confirmation's Next
     * button.
     */
    Handler update_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_ota_begin, null);
                    TextView tv_back = view.findViewById(R.id.tv_dialog_ota_begin_back);
                    TextView tv_next = view.findViewById(R.id.tv_dialog_ota_begin_next);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OtaUpdateActivity.this);
                    dialogBuilder.setView(view);
                    AlertDialog dialog = dialogBuilder.create();
                    tv_back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    tv_next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Without a mesh service, showToast holds the mesh and schedules
                            // reJoinMesh instead of starting the update.
                            if (MeshService.getInstance() == null) {
                                Toast.makeText(getApplicationContext(), "Mesh disConnected", Toast.LENGTH_SHORT).show();
                                showToast();
                            } else {
                                // The waiting dialog is queued before discover mode is requested.
                                // The nested delays of 500 ms and 2000 ms, plus 5000 ms in
                                // upgradeWithoutOnOff, start the scan about 7.5 s after Next is
                                // pressed.
                                Message msg2 = new Message();
                                msg2.what = 2;
                                update_handler.sendMessage(msg2);
                                MeshService.getInstance().sendStartDiscoverMode(deviceBean);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                upgradeWithoutOnOff();
                                            }
                                        }, 2000);
                                    }
                                }, 500);
                            }
                        }
                    });
                    dialog.show();
                    Window dialogWindow = dialog.getWindow();
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    // The dialog takes 90% of the screen width; on a 1080 px wide screen that is
                    // 1080 * 9 / 10 = 972 px.
                    lp.width = (ScreenUtils.getScreenSize(OtaUpdateActivity.this)[0]) * 9 / 10;
                    dialogWindow.setAttributes(lp);
                    break;
                case 2:
                    View view1 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_ota_ing, null);
                    tv_ing_next = view1.findViewById(R.id.tv_dialog_ota_ing_next);
                    // Next stays disabled and dimmed, and the dialog can't be cancelled, until the
                    // scan either finds the device or times out.
                    tv_ing_next.setEnabled(false);
                    tv_ing_next.setAlpha(0.2f);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(OtaUpdateActivity.this);
                    alertDialog.setView(view1);
                    dialog2 = alertDialog.create();
                    dialog2.setCancelable(false);
                    tv_ing_next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog2.dismiss();
                            // scan_flag is false only after scan_runnable's 15 s timeout. If
                            // scanbt could not start a scan, it stays true, so Next still tries an
                            // upgrade.
                            if (scan_flag) {
                                // With no scanned address, the device's own address is used,
                                // converted from spaces to colons and upper case; for example "aa
                                // bb cc dd ee ff" becomes "AA:BB:CC:DD:EE:FF".
                                if (connectDevice.equals("")) {
                                    OtaBean.OtaStruct info = OtaBean.getInstance().getOtaStruct(deviceBean);
                                    // With no firmware entry for this device, the run ends at once
                                    // with failure status 1.
                                    if (info == null) {
                                        Toast.makeText(OtaUpdateActivity.this, "OTA firmware not found!", Toast.LENGTH_SHORT).show();
                                        MeshLog.e(TAG, "OTA firmware not found");
                                        dismissWatiDialog();
                                        upgradeFinish(1);
                                    } else {
                                        OtaBean.OtaStruct otaStruct = OtaBean.getInstance().getOtaStruct(deviceBean);
                                        LogUtil.e(TAG, "OTA DEVICE : " + deviceBean.getBtAddrStr().replace(" ", ":").toUpperCase());
                                        upgrade(deviceBean.getBtAddrStr().replace(" ", ":").toUpperCase(),otaStruct);
                                    }
                                } else {
                                    OtaBean.OtaStruct info = OtaBean.getInstance().getOtaStruct(deviceBean);
                                    if (info == null) {
                                        Toast.makeText(OtaUpdateActivity.this, "OTA firmware not found!", Toast.LENGTH_SHORT).show();
                                        MeshLog.e(TAG, "OTA firmware not found");
                                        dismissWatiDialog();
                                        upgradeFinish(1);
                                    } else {
                                        OtaBean.OtaStruct otaStruct = OtaBean.getInstance().getOtaStruct(deviceBean);
                                        LogUtil.e(TAG, "OTA DEVICE : " + deviceBean.getBtAddrStr().replace(" ", ":").toUpperCase());
                                        upgrade(connectDevice,otaStruct);
                                    }
                                }
                            } else {
                                // After a scan timeout, Next shows a wait dialog for 3 s and then
                                // reports failure status 1.
                                showWaitDialog("");
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissWatiDialog();
                                        MeshLog.e(TAG, "Scan failed.");
                                        upgradeFinish(1);
                                    }
                                }, 3000);
                            }
                        }
                    });
                    dialog2.show();
                    Window dialogWindow1 = dialog2.getWindow();
                    WindowManager.LayoutParams lp1 = dialogWindow1.getAttributes();
                    lp1.width = (ScreenUtils.getScreenSize(OtaUpdateActivity.this)[0]) * 9 / 10;
                    dialogWindow1.setAttributes(lp1);
                    // The dismiss listener only logs; it does not change the update state.
                    dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            LogUtil.e(TAG, "Dialog dismiss");
                        }
                    });
                    break;
            }
        }
    };

    AlertDialog dialog2;
    TextView tv_ing_next;

    /**
     * Set true when scanLight starts and set false by scan_runnable on timeout; it decides which
     * branch the Next button takes.
     */
    boolean scan_flag = true;

    /**
     * Timeout armed by scanLight 15 s after the scan starts and cancelled by the found callback.
     * It stops the scan and unlocks the waiting dialog so the user can go on.
     */
    Runnable scan_runnable = new Runnable() {
        @Override
        public void run() {
            stopBleScan();
            dialog2.setCancelable(true);
            tv_ing_next.setEnabled(true);
            tv_ing_next.setAlpha(1.0f);
            Toast.makeText(getApplicationContext(), getResources().getString((R.string.st_otaUpdateAct)), Toast.LENGTH_SHORT).show();
            scan_flag = false;
        }
    };

    /**
     * Replaced by a new instance on each upgrade call, so bleClose and the Cancel button act on
     * the latest connection.
     */
    OtaUpgrader_ralrirex upgrader;
    /**
     * Rescans left for finish statuses 9 and 11; upgradeFinish resets it to 2.
     */
    private int mRetry = 2;
    /**
     * Reconnects left after stateError. otaLight resets it to 2; the Bluetooth branches of
     * stateError set it to 1 to allow one more reconnect.
     */
    private int error = 2;
    /**
     * Reconnects left for unrecognised finish statuses; upgradeFinish resets it to 2.
     */
    private int mReCon = 2;
    /**
     * Rescans allowed once stateError reconnects run out. otaLight sets it to 0 and upgradeFinish
     * to 1, so right after otaLight that stateError branch is skipped.
     */
    private int reBLE = 1;
    /**
     * How many times stateError may send the user to the Bluetooth settings.
     */
    private int openBle = 1;
    /**
     * Set when the upgrader reports success; a later disconnect replaces the 20 s success_runnable
     * with a 2 s finish.
     */
    private boolean ota_flag = false;
    /**
     * Set before the user is sent to the Bluetooth settings from stateError, so onResume knows to
     * close the links and rescan on return.
     */
    private boolean ble_view = false;

    /**
     * Fallback that reports success 20 s after finish status 0 if no disconnect arrives first.
     */
    private Runnable success_runnable = new Runnable() {
        @Override
        public void run() {
            dismissWatiDialog();
            upgradeFinish(0);
        }
    };

    /**
     * Waits another 5 s before scanning, giving the device time after discover mode was requested.
     */
    public void upgradeWithoutOnOff() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanLight();
            }
        }, 5000);
    }

    /**
     * First scan of a run. A found device only unlocks Next; the user then starts the upgrade.
     */
    private void scanLight() {
        scan_flag = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Start scan.", Toast.LENGTH_SHORT).show();
            }
        });
        // Arms the timeout before scanning, so even a scan that never reports a result unlocks the
        // dialog.
        mHandler.postDelayed(scan_runnable, 15000);
        // The found runnable runs on mHandler 1 s after the first matching result and cancels the
        // pending timeout.
        int code=scanbt(deviceBean.getBtAddrStr().replace(" ",":").toUpperCase(), new Runnable() {
            @Override
            public void run() {
                dismissWatiDialog();
                mHandler.removeCallbacks(scan_runnable);
                Toast.makeText(getApplicationContext(), "Device Found.", Toast.LENGTH_SHORT).show();
                tv_ing_next.setEnabled(true);
                tv_ing_next.setAlpha(1.0f);
            }
        });
        // A non-zero code means Bluetooth is unavailable, so the dialog is unlocked at once and
        // the timeout cancelled. scan_flag stays true, so Next still attempts an upgrade with the
        // device address.
        if(code!=0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissWatiDialog();
                    dialog2.setCancelable(true);
                    tv_ing_next.setEnabled(true);
                    tv_ing_next.setAlpha(1.0f);
                    mHandler.removeCallbacks(scan_runnable);
                    Toast.makeText(getApplicationContext(), getResources().getString((R.string.st_otaUpdateAct)), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Rescan used by the retry paths. It has no timeout, and a found device goes straight into
     * upgrade without user input.
     */
    private void scanLight2() {
        scan_flag = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Start scan.", Toast.LENGTH_SHORT).show();
            }
        });
        int code=scanbt(deviceBean.getBtAddrStr().replace(" ",":").toUpperCase(), new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Device Found.", Toast.LENGTH_SHORT).show();
                // The firmware lookup is not null-checked here, unlike the Next button path.
                OtaBean.OtaStruct otaBeen = OtaBean.getInstance().getOtaStruct(deviceBean);
                upgrade(deviceBean.getBtAddrStr().replace(" ",":").toUpperCase(), otaBeen);
            }
        });
        // If no scan could start, the mesh is rejoined instead of retrying.
        if(code!=0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissWatiDialog();
                    Toast.makeText(getApplicationContext(), getResources().getString((R.string.st_otaUpdateAct)), Toast.LENGTH_SHORT).show();
                    reJoinMesh();
                }
            });
        }
        // Posted after the failure runnable, so reJoinMesh's own "Connecting mesh..." dialog is
        // posted later and ends up the one shown.
        showWaitDialog("Loading...");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_update);
        // Registers before the list is built, so UpadteDeviceListEvent posts reach
        // onEventMainThread from the start.
        EventBus.getDefault().register(this);
        otaActivity = this;
        // Marks the update screen as open for MainController; onDestroy clears it.
        MainController.ota_flag = true;
        sp = getSharedPreferences("first_pref", MODE_PRIVATE);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        MainController.ota_flag = false;
        // Cancels the mesh timeout and the stop timer and ends any scan, so none of them runs
        // against this destroyed screen.
        mHandler.removeCallbacks(wait_runnable);
        mHandler.removeCallbacks(stop_runnable);
        stopBleScan();
    }

    private void initView() {
        lv_ota = (ListView) findViewById(R.id.lv_ota_light);
        tv_back = (TextView) findViewById(R.id.tv_ota_update_back);
        tv_content = (TextView) findViewById(R.id.tv_ota_update_content);

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to OtaMainActivity only while some light still needs an update;
                // this screen closes in both cases.
                if (LightApp.getInstance().getLightUpdateList().size() != 0) {
                    Intent i = new Intent(OtaUpdateActivity.this, OtaMainActivity.class);
                    startActivity(i);
                }
                finish();
            }
        });

        tv_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OtaUpdateActivity.this, OtaContentActivity.class);
                startActivity(intent);
            }
        });

        adapter = new OtaUpdateAdapter(this, R.layout.item_ota_light);
        lv_ota.setAdapter(adapter);
        // Runs once per stored preference: the first visit sets Constant.isNeedPingState and
        // records isPing_fe, so later visits skip it.
        if (!sp.getBoolean("isPing_fe", false)) {
            Constant.isNeedPingState = true;
            sp.edit().putBoolean("isPing_fe", true).apply();
        }
        checkVaddr();
        updateView();
    }

    /**
     * Pings every node once if any light's first vAddr byte is 0x00; several such lights still
     * cause just one API_ping_all.
     */
    private void checkVaddr() {
        boolean ping = false;
        for (DeviceBean light : LightApp.getInstance().getLightUpdateList()) {
            if (light.getvAddr()[0] == 0x00) {
                ping = true;
            }
        }
        if (ping) {
            // Assumes the mesh service exists here, unlike otaLight, which checks connection_st
            // first.
            MeshService.getInstance().API_ping_all();
        }
    }

    public void otaLight(DeviceBean deviceBean) {
        // The update starts only while the mesh is connected; otherwise the wait dialog and
        // showToast restart the mesh connection.
        if (MeshService.connection_st) {
            // Each run starts with two stateError reconnects and with the stateError rescan branch
            // turned off.
            error = 2;
            reBLE = 0;
            mac = deviceBean.getBtAddrStr();
            this.deviceBean = deviceBean;
            for (DeviceBean light : MeshService.getInstance().API_get_list()) {
                if (light.getBtAddrStr().equals(light.btAddrStr) && light.getvAddr()[0] != 0x00) {
                    light.setvAddr(light.vAddr);
                }
            }
            // Opens the confirmation dialog through update_handler.
            Message msg = new Message();
            msg.what = 1;
            update_handler.sendMessage(msg);
        } else {
            showWaitDialog("Connecting mesh...");
            showToast();
        }
    }

    /**
     * Kept from otaLight; scanbt takes its own mac parameter, which hides this field there.
     */
    private String mac;
    /**
     * The scanner and callback of the current scan, kept so stopBleScan can end it; both are null
     * when no scan runs.
     */
    private BluetoothLeScanner mLeScanner;
    private ScanCallback mScanCallback;

    // Starts a BLE scan for the given address; returns -1 when Bluetooth is unavailable.
    private int scanbt(String mac, final Runnable runnable) {
        // Each null check returns -1, and callers read any non-zero result as a scan that never
        // started.
        BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            LogUtil.e(TAG, "[OTA]2 connect(), bluetoothManager = null");
            return -1;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.e(TAG, "[OTA]2 connect(), bluetoothAdapter = null");
            return -1;
        }

        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            LogUtil.e(TAG, "[OTA]2 connect(), bluetoothLeScanner = null");
            return -1;
        }
        // Stops any earlier scan first, so only one callback is registered at a time.
        stopBleScan();
        // ScanFilter.Builder throws IllegalArgumentException for an address not in upper-case
        // colon form, which is why callers convert the stored address before passing it.
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setDeviceAddress(mac)
                .build();

        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(scanFilter);

        // Default scan settings; the address filter alone restricts the results.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .build();
        mScanCallback = new ScanCallback() {
            // Results can keep arriving after stopScan is asked for, so this flag makes the found
            // runnable fire only once per scan.
            boolean found = false;

            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                LogUtil.d(TAG, "[OTA]2 onScanResult result:" + result.toString());
                if (!found) {
                    LogUtil.e(TAG, "onScanResult  success find ");
                    bluetoothLeScanner.stopScan(this);
                    connectDevice = result.getDevice().getAddress();
                    // The 1 s delay leaves the scan stopped before the next step runs.
                    mHandler.postDelayed(runnable, 1000);
                    found = true;
                }
                super.onScanResult(callbackType, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                LogUtil.d(TAG, "[OTA]2 onScanFailed errorCode:" + errorCode);
                super.onScanFailed(errorCode);
            }
        };
        // Stored so stopBleScan and the next scanbt call can stop this scan.
        mLeScanner = bluetoothLeScanner;
        bluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
        return 0;
    }

    private void stopBleScan() {
        if (mLeScanner != null && mScanCallback != null) {
            try {
                // stopScan can throw IllegalStateException when Bluetooth is off; it is logged and
                // the fields are cleared anyway, so a second call does nothing.
                mLeScanner.stopScan(mScanCallback);
            } catch (IllegalStateException e) {
                LogUtil.e(TAG, e.toString());
            }
        }
        mLeScanner = null;
        mScanCallback = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the settings opened by stateError: if Bluetooth is still off, the
        // settings open again; otherwise the GATT server and upgrader link are closed and
        // scanLight2 rescans.
        if (ble_view) {
            final BluetoothAdapter in = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (!in.isEnabled()) {
                Toast.makeText(getApplicationContext(), "Please open the Bluetooth", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            } else {
                showWaitDialog("Loading...");
                ble_view = false;
                PlMeshPeripheral.mGattServer.close();
                upgrader.bleClose();
                // A zero delay still defers the rescan until after onResume returns and after the
                // posted wait-dialog calls.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissWatiDialog();
                        scanLight2();
                    }
                }, 0);
            }
        }

        // Same check as above, but rejoins the mesh instead of rescanning once Bluetooth is on.
        if (reOpenBle) {
            final BluetoothAdapter in = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (!in.isEnabled()) {
                Toast.makeText(getApplicationContext(), "Please open the Bluetooth", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            } else {
                reOpenBle = false;
                reJoinMesh();
            }
        }
    }

    private void upgrade(String mac, OtaBean.OtaStruct otainfo) {
        LogUtil.d(TAG, "upgrade: " + mac);
        // The callback decides what each finish status does, and the listener below handles the
        // connection events.
        upgrader = new OtaUpgrader_ralrirex(getApplicationContext(), mac, new OtaUpgrader_ralrirex.Callback() {
            @Override
            public void onProgress(final int realSize, final long precent) {
                LogUtil.d(TAG, "===@@@ realSize: " + realSize + " precent: " + precent);
                if (100 == precent) {
                    LogUtil.d(TAG, "@@@@!!!! update success! cancel connection.");
                }
                // The progress dialog is created through a posted runnable after connecting, so
                // progress reported before it exists is not shown.
                if (mUpgradeProgressDialog != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mUpgradeProgressDialog.setProgress((int) precent);
                        }
                    });
                }
            }

            @Override
            public void onFinish(int status) {
                LogUtil.d(TAG, "####@@@ onFinish: " + status + " cancel connection.");
                // Status 0 is success, 9 and 11 rescan, 10 is an abort, and anything else
                // reconnects while mReCon lasts.
                switch (status) {
                    case 0:
                        LogUtil.d(TAG, "upgrade finished status = ok,rejoinMesh");
                        Toast.makeText(getApplicationContext(), "Update Success", Toast.LENGTH_SHORT).show();
                        // On success the update list is cleared. The run ends when the device
                        // disconnects (2 s later) or, failing that, through success_runnable after
                        // 20 s.
                        LightApp.getInstance().getLightUpdateList().clear();
                        showWaitDialog("Loading...");
                        ota_flag = true;
                        mHandler.postDelayed(success_runnable, 20000);
                        break;
                    case 9:
                    case 11:
                        // With mRetry starting at 2, the first two 9 or 11 results rescan and the
                        // third ends the run with status 1.
                        if (mRetry == 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Connect failed, Try to restart device", Toast.LENGTH_SHORT).show();
                                }
                            });
                            showWaitDialog("Loading...");
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissWatiDialog();
                                    MeshLog.d(TAG, "Connect device failed.");
                                    upgradeFinish(1);
                                }
                            }, 3000);
                            LogUtil.d(TAG, "upgrade failed");
                        } else {
                            mRetry--;
                            scanLight2();
                        }
                        // the progress dialog is left open here
                        return;
                    // An abort ends the run with status 2 after 3 s.
                    case 10:
                        LogUtil.d(TAG, "upgrade finished status = abort");
                        showWaitDialog("Loading...");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissWatiDialog();
                                upgradeFinish(2);
                            }
                        }, 3000);
                        break;
                    default:
                        // The progress dialog closes first. With mReCon at 2, two reconnects are
                        // tried 3 s apart, each after closing the GATT server and the old link;
                        // the third failure ends with status 1.
                        dismissProgressDialog();
                        LogUtil.d(TAG, "upgrade failed");
                        Toast.makeText(getApplicationContext(), "Error status " + status, Toast.LENGTH_SHORT).show();
                        if (mReCon > 0) {
                            mReCon--;
                            showWaitDialog("Loading...");
                            PlMeshPeripheral.mGattServer.close();
                            upgrader.bleClose();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OtaBean.OtaStruct otaBeen = OtaBean.getInstance().getOtaStruct(deviceBean);
                                    upgrade(deviceBean.getBtAddrStr().replace(" ",":").toUpperCase(), otaBeen);
                                }
                            }, 3000);
                        } else {
                            showWaitDialog("Loading...");
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissWatiDialog();
                                    MeshLog.d(TAG, "Reconnect device failed.");
                                    upgradeFinish(1);
                                }
                            }, 3000);
                        }
                        break;

                }
                // Reached for statuses 0, 10 and the default branch; statuses 9 and 11 return
                // before it.
                dismissProgressDialog();
            }
        });

        upgrader.connect(new OtaUpgrader_ralrirex.OtaUpgradeListener() {
            @Override
            public void connected() {
                // Connecting closes whichever wait dialog scanLight2 or stateError left open.
                dismissWatiDialog();
                LogUtil.d(TAG, "connected gatt");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The firmware source is set on the upgrader before start, 2 s after the
                        // connection comes up.
                        upgrader.setPatchFileDescriptor(otainfo.getmFileDescriptor(), otainfo.getmFileName(), otainfo.getAssetManager());
                        upgrader.start();
                    }
                }, 2000);

                // Shown at once, before the delayed start. Its Cancel button calls stop on this
                // upgrader.
                showProgressDialog(100, upgrader);
            }

            @Override
            public void disconnected() {
                LogUtil.d(TAG, "disconnected gatt");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString((R.string.st_otaUpdateAct2)), Toast.LENGTH_SHORT).show();
                    }
                });

                // Only a disconnect after success ends the run here; during a failure the retry
                // paths handle it.
                if (ota_flag) {
                    ota_flag = false;
                    mHandler.removeCallbacks(success_runnable);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissWatiDialog();
                            upgradeFinish(0);
                        }
                    }, 2000);
                }
            }

            @Override
            public void stateError(int status) {
                // The whole error path runs on the main thread because it opens dialogs and starts
                // activities.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Ota Error.Error code -- status " + status, Toast.LENGTH_SHORT).show();
                        showWaitDialog("Loading...");
                        // After otaLight, error is 2: the first two errors reconnect after 5 s
                        // each. The third finds reBLE at 0 and goes to the Bluetooth settings with
                        // error set back to 1, allowing one more reconnect. The error after that
                        // ends the run.
                        if (error > 0) {
                            error--;
                            LogUtil.d(TAG, "stateError");
                            PlMeshPeripheral.mGattServer.close();
                            upgrader.bleClose();

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OtaBean.OtaStruct otaBeen = OtaBean.getInstance().getOtaStruct(deviceBean);
                                    upgrade(deviceBean.getBtAddrStr().replace(" ",":").toUpperCase(), otaBeen);
                                }
                            }, 5000);
                        } else if (error == 0 && reBLE > 0) {
                            reBLE--;
                            error = 1;
                            showWaitDialog("Loading...");
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.e(TAG, "run: reBLE " + reBLE);
                                    scanLight2();
                                }
                            }, 2000);
                        } else if (error == 0 && reBLE == 0 && openBle > 0) {
                            error = 1;
                            openBle--;
                            ble_view = true;
                            showWaitDialog("Loading...");
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.e(TAG, "run: openBLE ");
                                    dismissWatiDialog();
                                    Toast.makeText(getApplicationContext(), "Please switch the Bluetooth", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    startActivity(intent);
                                }
                            }, 2000);
                        } else if (error == 0 && reBLE == 0 && openBle == 0) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissWatiDialog();
                                    MeshLog.d(TAG, "Ble error.");
                                    upgradeFinish(1);
                                }
                            }, 2000);
                        }
                    }
                });
            }
        });
    }

    /**
     * Automatic mesh rejoins left for wait_runnable; showToast resets it to 1.
     */
    int scan = 1;
    private boolean reOpenBle = false;

    /**
     * Resets every retry counter except error, which otaLight resets. Status 0, 1 or 2 picks the
     * success, failure or abort message; any other value leaves the dialog without a message.
     */
    private void upgradeFinish(int status) {
        mRetry = 2;
        mReCon = 2;
        reBLE = 1;
        openBle = 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        switch (status) {
            case 0:
                builder.setMessage(getResources().getString(R.string.st_otaUpdateAct3));
                break;
            case 1:
                builder.setMessage(getResources().getString(R.string.st_otaUpdateAct4));
                break;
            case 2:
                builder.setMessage(getResources().getString(R.string.st_otaUpdateAct5));
                break;
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showWaitDialog("Loading...");
                // Pressing OK clears the update list and rejoins the mesh 3 s later, and that
                // refreshes the list.
                LightApp.getInstance().getLightUpdateList().clear();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissWatiDialog();
                        reJoinMesh();
                    }
                }, 3000);
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (ScreenUtils.getScreenSize(this)[0]) * 9 / 10;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Mesh timeout armed by reJoinMesh. If the mesh is still down and scan is above 0, it retries
     * once; with scan at 1, that is 60 s, then 3 s, then another 60 s wait.
     */
    Runnable wait_runnable = new Runnable() {
        @Override
        public void run() {
            updateView();
            dismissWatiDialog();
            Toast.makeText(getApplicationContext(), "Mesh disConnected", Toast.LENGTH_SHORT).show();
            if (scan != 0 && !MeshService.connection_st) {
                scan--;
                showWaitDialog("Loading...");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reJoinMesh();
                    }
                }, 3000);
            }
        }
    };

    /**
     * Closes the wait dialog and reports the mesh lost; onDestroy cancels it.
     */
    Runnable stop_runnable = new Runnable() {
        @Override
        public void run() {
            dismissWatiDialog();
            Toast.makeText(getApplicationContext(), "Mesh disConnected", Toast.LENGTH_SHORT).show();
        }
    };

    private void reJoinMesh() {
        // Empties the visible list until the mesh answers and updateView runs again.
        adapter.clear();
        LogUtil.e(TAG, "reJoinMesh: .connection_st -- " + MeshService.connection_st);
        showWaitDialog("Connecting mesh...");
        // A connected mesh is only pinged. A disconnected one is reconnected, and the old timeout
        // is removed before a new 60 s one is armed, so only one is ever pending.
        if (MeshService.connection_st) {
            MeshBlePresenter.getInstance(getApplicationContext()).ping();
        } else {
            MainController.getInstance().connectMesh();
            mHandler.removeCallbacks(wait_runnable);
            mHandler.postDelayed(wait_runnable, 60000);
        }
    }

    /**
     * A single indeterminate wait dialog shared by every step. Show and dismiss are both posted,
     * so they take effect in the order they were called.
     */
    private ProgressDialog mWaitDialog;

    private void showWaitDialog(final String tips) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Dismisses any earlier dialog, so a new message replaces the old one instead
                    // of stacking.
                    if (mWaitDialog != null) {
                        mWaitDialog.dismiss();
                    }
                    mWaitDialog = new ProgressDialog(OtaUpdateActivity.this);
                    mWaitDialog.setCancelable(false);
                    mWaitDialog.setMessage(tips);
                    mWaitDialog.setIndeterminate(true);
                    mWaitDialog.show();
                    Window progressWindow = mWaitDialog.getWindow();
                    WindowManager.LayoutParams progresslp = progressWindow.getAttributes();
                    progresslp.width = (ScreenUtils.getScreenSize(OtaUpdateActivity.this)[0]) * 9 / 10;
                    progressWindow.setAttributes(progresslp);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                }

            }
        });
    }

    private void dismissWatiDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no wait dialog is showing, so extra calls are harmless.
                if (mWaitDialog != null && mWaitDialog.isShowing()) {
                    mWaitDialog.dismiss();
                }
            }
        });
    }

    /**
     * Horizontal progress bar for the firmware transfer, created on connect and fed by onProgress.
     */
    private ProgressDialog mUpgradeProgressDialog;

    private void showProgressDialog(final int max, final OtaUpgrader_ralrirex upgrader) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Keeps the existing dialog on reconnects, so progress goes on in the same window.
                if (mUpgradeProgressDialog != null && mUpgradeProgressDialog.isShowing()) {
                    return;
                }
                mUpgradeProgressDialog = new ProgressDialog(OtaUpdateActivity.this);
                mUpgradeProgressDialog.setCancelable(false);
                mUpgradeProgressDialog.setMax(max);
                mUpgradeProgressDialog.setProgress(0);
                mUpgradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mUpgradeProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (upgrader != null) {
                            upgrader.stop();
                        }
                    }
                });
                mUpgradeProgressDialog.show();
                Window progressWindow = mUpgradeProgressDialog.getWindow();
                WindowManager.LayoutParams progresslp = progressWindow.getAttributes();
                progresslp.width = (ScreenUtils.getScreenSize(OtaUpdateActivity.this)[0]) * 9 / 10;
                progressWindow.setAttributes(progresslp);
            }
        });
    }

    private void dismissProgressDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mUpgradeProgressDialog != null && mUpgradeProgressDialog.isShowing()) {
                    mUpgradeProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Resets the rejoin allowance to 1, holds the mesh and rejoins 2 s later.
     */
    public void showToast() {
        Toast.makeText(getApplicationContext(), "Mesh disconnected ", Toast.LENGTH_SHORT).show();
        scan = 1;
        MainController.getInstance().holdMesh();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reJoinMesh();
            }
        }, 2000);
    }

    public static OtaUpdateActivity getInstance() {
        return otaActivity;
    }

    /**
     * EventBus calls this on the main thread by its method name. It cancels the mesh timeout and
     * merges events that arrive within 1 s into one refresh.
     */
    public void onEventMainThread(UpadteDeviceListEvent event) {
        LogUtil.e(TAG, "onEventMainThread: UpadteDeviceListEvent");
        mHandler.removeCallbacks(wait_runnable);
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, 1000);
    }

    /**
     * Refresh step; scanbt's parameter of the same name hides this field inside that method.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            dismissWatiDialog();
            updateView();
        }
    };

    /**
     * Rebuilds the update list from scratch: it clears the list, lets OtaUtil.checkOta fill it,
     * then hands it to the adapter.
     */
    public void updateView() {
        MainController.ble_dev_update_select_info();
        LightApp.getInstance().getLightUpdateList().clear();
        OtaUtil.checkOta(this);
        LogUtil.e(TAG, " UpdateList " + LightApp.getInstance().getLightUpdateList().size());
        adapter.setData(LightApp.getInstance().getLightUpdateList());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press, not key repeats, posts a MeshEvent before the default handling
        // closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            EventBus.getDefault().post(new MeshEvent());
        }
        return super.onKeyDown(keyCode, event);
    }
}
