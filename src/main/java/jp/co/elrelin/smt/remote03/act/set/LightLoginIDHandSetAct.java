/*
 * Lets the user type an eight-character mesh ID by hand and applies it to the mesh service. The
 * first four characters become the home ID and the last four the password. Both are saved to
 * preferences, read back into Settings and pushed to MeshService. When Constant.isID_Change is
 * false, next applies the ID and opens LightLoginStartAct. When it is true, a confirmation dialog
 * comes first, and confirming applies the ID, wipes stored data, rebuilds default group records on
 * a background task, then closes the app.
 */
package jp.co.elrelin.smt.remote03.act.set;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.guide.GroupInfo;
import jp.co.elrelin.smt.remote03.guide.LightLoginChooseActivity;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

public class LightLoginIDHandSetAct extends Activity implements View.OnClickListener {
	private EditText editText;
	/**
	 * Non-cancelable dialog built once in onCreate and shown only while MyTask runs.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_login_idhand_set);
		initView();
		initProgress();
	}

	private void initView() {
		TextView txtBack = (TextView) findViewById(R.id.txt_back);
		LinearLayout llCancel = (LinearLayout) findViewById(R.id.ll_cancel);
		llCancel.setOnClickListener(this);
		TextView txtSensorNext = (TextView) findViewById(R.id.txt_sensor_login_next);
		txtSensorNext.setOnClickListener(this);
		editText = (EditText) findViewById(R.id.edt_hand_id);
		// In the first-time flow the next button gets the img_next background; in the change flow
		// it keeps the layout's background.
		if (!Constant.isID_Change) {
			txtSensorNext.setBackgroundResource(R.drawable.img_next);
		}
	}

	private void initProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_cancel:
			finish();
			break;
		case R.id.txt_sensor_login_next:
			// This branch decides whether existing data survives: the change path ends in
			// deleteData and app exit, while the other path keeps data and moves on to the start
			// screen.
			if (Constant.isID_Change) {
				showRemindDialog();
			}else {
				setMeshID();
			}
			break;
		}
	}

	private void setMeshID() {
		String s = editText.getText().toString();
		// Exactly eight characters are required; for input 12345678 the home ID is 1234 and the
		// password 5678. Any other length only shows a toast and changes nothing.
		if (s.length() == 8) {
			FileSpUtils.getInstance(LightLoginIDHandSetAct.this).commitSp(
					"HOMEID", s.substring(0, 4));
			FileSpUtils.getInstance(LightLoginIDHandSetAct.this).commitSp(
					"PASSWORD", s.substring(4, 8));
			// Values are read back from preferences rather than taken from the substrings, so
			// Settings matches what was stored; the defaults apply only if no record is found.
			Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext())
					.getStrRecordFromSP("HOMEID", "1111");
			Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext())
					.getStrRecordFromSP("PASSWORD", "9999");
			// The home ID string is parsed as a decimal integer before int2byte converts it, so
			// 1234 is passed on as the number 1234, while the password is sent as its character
			// bytes.
			MeshService.homeid = BleUtil.int2byte(Integer
					.parseInt(Settings.HOMEID));
			MeshService.pwd = Settings.PASSWORD.getBytes();
			MeshService.getInstance().API_set_mesh_info(MeshService.homeid,
					MeshService.pwd, (byte) -110);
			Intent intent = new Intent(LightLoginIDHandSetAct.this,
					LightLoginStartAct.class);
			intent.putExtra("type", 0);
			startActivity(intent);
		} else {
			Toast.makeText(this, getResources().getString(R.string.st_handIdSetAct),
					Toast.LENGTH_LONG).show();
		}
	}

	private void showRemindDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_remind,
				null);
		final TextView txtOk = (TextView) view.findViewById(R.id.txt_ok);
		TextView txtName = (TextView) view.findViewById(R.id.txt_dialog_remind_content);
		txtName.setText(getResources().getString(R.string.light_login_id_change_finish_content));
		builder.setView(view);
		builder.setCancelable(false);
		final Dialog dialog = builder.create();
		// Window attributes are changed after show(), once the dialog's window is set up; width
		// becomes 90% of screen width, e.g. 1080 px gives 972 px.
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		int[] w = ScreenUtils.getScreenSize(this);
		params.width = w[0] * 9 / 10;
		window.setAttributes(params);
		txtOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// changeID runs before dismiss; if the input is not eight characters, only its
				// toast appears and the dialog still closes with no data changed.
				changeID();
				dialog.dismiss();
			}
		});
	}

	private void changeID() {
		String s = editText.getText().toString();
		if (s.length() == 8) {
			FileSpUtils.getInstance(LightLoginIDHandSetAct.this).commitSp(
					"HOMEID", s.substring(0, 4));
			FileSpUtils.getInstance(LightLoginIDHandSetAct.this).commitSp(
					"PASSWORD", s.substring(4, 8));
			Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext())
					.getStrRecordFromSP("HOMEID", "1111");
			Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext())
					.getStrRecordFromSP("PASSWORD", "9999");
			MeshService.homeid = BleUtil.int2byte(Integer
					.parseInt(Settings.HOMEID));
			MeshService.pwd = Settings.PASSWORD.getBytes();
			MeshService.getInstance().API_set_mesh_info(MeshService.homeid,
					MeshService.pwd, (byte) -110);
			// Reached only after the new ID has been stored and sent to the mesh service, so the
			// wipe follows the new settings.
			deleteData();
		} else {
			Toast.makeText(this, getResources().getString(R.string.st_handIdSetAct),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Resets local state for a fresh login: clears in-memory items and records, the stored records
	 * under 5 and 6 and user info, marks first login in both preferences and the static flag,
	 * leaves the mesh, turns off tiger mode, then hands off to MyTask.
	 */
	private void deleteData() {
		MainController.get_mitems().clear();// 清空原有数据
		MainController.getInstance().clearRecord();
		FileSpUtils.getInstance(LightLoginIDHandSetAct.this).deleteAll("5");
		FileSpUtils.getInstance(LightLoginIDHandSetAct.this).deleteAll("6");
		FileSpUtils.getInstance(LightLoginIDHandSetAct.this).deleteUsrInfo();
		Constant.SYNC_FLAG = true;
		SharedPreferences setp = getSharedPreferences("first_pref", 0);
		SharedPreferences.Editor editor = setp.edit();
		editor.putBoolean("isFirstLog", true);
		editor.commit();
		LightLoginChooseActivity.isFirstLog = true;
		MeshService.getInstance().API_exit_mesh();
		MeshService.connection_st = false;
		MainController.Tiger_mode = false;
		FileSpUtils.getInstance(getApplicationContext()).commitSp(
				"tiger_mode", false);
		MyTask task = new MyTask();
		task.execute();
	}

	/**
	 * Runs the group rebuild off the UI thread with the progress dialog up; onPostExecute then
	 * finishes all activities and exits.
	 */
	private class MyTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			progressDialog.show();
			Window dialogWindow = progressDialog.getWindow();
			WindowManager.LayoutParams dialogAttrib = dialogWindow.getAttributes();
			int[] values = ScreenUtils.getScreenSize(LightLoginIDHandSetAct.this);
			dialogAttrib.width = values[0] * 9 / 10;
			dialogWindow.setAttributes(dialogAttrib);
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// Both flags are written with commit before the activities are finished and the
			// process exits.
			Constant.isID_Change = false;
			getSharedPreferences("first_pref", 0).edit().putBoolean("idchange", true).commit();
			LightApp.finishAllActivity(true);
			// Exit goes through MainController when an instance exists; otherwise System.exit ends
			// the process directly.
			if (MainController.getInstance() != null) {
				MainController.getInstance().exitApp(true);
			} else {
				System.exit(0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			initGroupInfo();
			return null;
		}
		
		private void initGroupInfo() {

			FileSpUtils.getInstance(LightLoginIDHandSetAct.this).deleteGroupInfo();

			// The stored group list is rebuilt from scratch: 256 numbered entries, named with the
			// group string and 1 to 256, then one group_new entry, 257 inserts in all.
			for (int i = 1; i <= 256; i++) {
				String groupName = getResources().getString(R.string.group) + " " + i;
				FileSpUtils.getInstance(LightLoginIDHandSetAct.this).insertGroupSpInfo("groupinfo", groupName);
			}
			FileSpUtils.getInstance(LightLoginIDHandSetAct.this).insertGroupSpInfo("groupinfo", getResources().getString(R.string.group_new));
		
			// 单例，存储到Applocation去
			LightApp.getInstance().getGroupInfoList().clear();
			// The in-memory list gets six entries, i from 0 to 5, with ids 0 to 5 and names
			// numbered 1 to 6.
			for (int i = 0; i <= 5; i++) {
				GroupInfo groupInfo = new GroupInfo();
				groupInfo.setGroup_name(getResources().getString(R.string.group)
						+ " " + (i + 1));
				groupInfo.setGroup_id(i);
				LightApp.getInstance().getGroupInfoList().add(groupInfo);
			}
		}
	}
}
