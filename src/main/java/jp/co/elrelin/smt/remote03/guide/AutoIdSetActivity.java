/*
 * Shows the home ID and password handed in by the launching screen, and loads the stored ID and
 * password into Settings and into the mesh library. Pressing the button moves on to the login
 * screen. The displayed values come from the intent, while the mesh gets the values from stored
 * preferences, so the two can differ.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;

import jp.co.elrelin.smt.remote03.act.sensor.Settings;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote10.R;

public class AutoIdSetActivity extends Activity {
	private Button bt_ensure;
	private String homeID, password;
	private TextView tv_id, tv_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_id_set);
		// 获取传入的HOMEID与密码
		Intent intent = getIntent();
		// The intent must carry a bundle under "set" holding "id" and "password".
		Bundle data = intent.getBundleExtra("set");
		homeID = data.getString("id");
		password = data.getString("password");
		initView();

		SysApplication.getInstance().addActivity(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		bt_ensure = (Button) findViewById(R.id.bt_ensure);
		// 设置按钮的点击事件
		bt_ensure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进入到APP登录界面
				Intent intent = new Intent(AutoIdSetActivity.this, LightLoginBeginActivity.class);
				startActivity(intent);
			}
		});
		tv_id = (TextView) findViewById(R.id.id);
		// Joins the ID and password with no separator between them.
		tv_id.setText("HOMEID: " + homeID + password);
		Settings.HOMEID = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("HOMEID", "1111");
		Settings.PASSWORD = FileSpUtils.getInstance(getApplicationContext()).getStrRecordFromSP("PASSWORD", "9999");
		// The stored HOMEID must be a decimal integer string, or parseInt throws. Settings is
		// filled first because these lines read from it.
		MeshService.homeid = com.ralrirex.connectedmesh.lib.util.BleUtil.int2byte(Integer.parseInt(Settings.HOMEID));
		MeshService.pwd = Settings.PASSWORD.getBytes();
		MeshService.getInstance().API_set_mesh_info(MeshService.homeid, MeshService.pwd, (byte) 0x92);

	}

}
