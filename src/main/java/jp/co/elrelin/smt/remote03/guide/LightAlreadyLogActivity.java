/*
 * Lists the lights found on the mesh network so the user can pick which ones to register, records
 * the choice in the app's stored MAC lists, and then opens MainController. On create it binds to
 * the mesh or rejoins it behind a progress dialog, with a 30-second retry timer. Device-list
 * events and group replies from MeshService schedule debounced rebuilds through updateView or
 * updateView_first, which turn devices into Myadapter rows: one row per group, per ungrouped
 * device, or per 0x0F device. Registration either runs login_handler directly or, past 40 rows,
 * starts a worker thread that moves devices from higher groups into the 40th row's group one at a
 * time and waits for each reply. Progress, dialogs and the final switch to MainController all go
 * through the handler's messages 1 and 2, and the steps share the isSharing, active, group_show
 * and sList state.
 */
package jp.co.elrelin.smt.remote03.guide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralrirex.connectedmesh.lib.MeshBlePresenter;
import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshResponseInterface;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote03.act.module.ControllerAct;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.act.module.WelcomeAct;
import jp.co.elrelin.smt.remote03.event.ConnectEvent;
import jp.co.elrelin.smt.remote03.event.DisconnectEvent;
import jp.co.elrelin.smt.remote03.event.MeshInfoUpdateEvent;
import jp.co.elrelin.smt.remote03.event.UpadteDeviceListEvent;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UserInfo;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;
import jp.co.elrelin.smt.remote10.R;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * Registers itself as the MeshResponseInterface in onCreate, so group replies from the mesh arrive
 * in MeshResponse and update the stored groups and the list.
 */
public class LightAlreadyLogActivity extends BaseActivity implements MeshResponseInterface {
	private static final String TAG = "LightAlreadyLogActivity";

	private BluetoothAdapter mBTAdapter;

	private Button bt_login, bt_reconnect;
	/**
	 * Gates updateDeviceGroup. It is set in onCreate and onResume, and cleared on back press and
	 * when registration finishes, so late mesh replies no longer touch storage.
	 */
	boolean active = false;

	/**
	 * Stored user records, each holding a MAC, a group number as text, a product id and a version.
	 * They are reloaded from the "userinfo" store before every rebuild so the list reflects the
	 * latest writes.
	 */
	List<UserInfo> usr = new ArrayList<UserInfo>();
	private boolean on_off_flag = false;
	/**
	 * Group numbers of stored users whose MAC is in the selected MAC list, rebuilt without
	 * duplicates on each onResume.
	 */
	private List<Integer> select_group_id = new ArrayList<>();
	/**
	 * Count of devices the worker has moved so far. It is set to -1 when the batch stops early,
	 * and the handler turns it into a percentage of groupCount.
	 */
	private int progress = 0;

	private int selected_num = 0;
	/**
	 * Unit suffix for the interface count label. onCreate replaces it according to
	 * LightApp.isEnglishMode.
	 */
	private String number = " 台";
	private SharedPreferences sharedPreferences;
	/**
	 * Set by updateView when at least one unselected device is an interface. login_handler uses it
	 * to register all unselected devices when the list itself is empty.
	 */
	private boolean isExitInterface;
	private TextView txt_interface;

    private ListView lv;
    /**
     * Number of non-0x4a devices whose group is above max_group, counted before the batch starts.
     * It is the denominator of the progress bar.
     */
    private int groupCount = 0;

	/**
	 * Raised after login_handler finishes, for readers in other screens; nothing here reads it
	 * back.
	 */
	public static boolean log_flag = false;
	/**
	 * True while the over-40 batch runs. MeshResponse then wakes the waiting worker instead of
	 * updating groups, and list refresh events are ignored.
	 */
	private boolean isSharing = false;
	/**
	 * Raised by disconnect or mesh-info events during a batch. The worker checks it before each
	 * device and aborts with the error dialog.
	 */
	private boolean isNeedStopSharing = false;

	/**
	 * List adapter whose rows are either a whole group or a single device. Each row carries a
	 * selection flag, kept both in the bean and in a position-keyed map.
	 */
	class Myadapter extends BaseAdapter {
		List<LightBean> list = new ArrayList<LightBean>();
		public List<LightBean> get_list(){return list;}


		/**
		 * Keyed by row position, not by device, so it is only meaningful for the list last passed
		 * to setDatas.
		 */
		private HashMap<Integer, Boolean> isSelected;
		Context context;

		public Myadapter(Context context) {
			this.context = context;
			isSelected = new HashMap<Integer, Boolean>();
		}

		/**
		 * Marks every row selected, so a rebuilt list starts with every row ticked.
		 */
		private void initDate() {
			for (int i = 0; i < list.size(); i++) {
				getIsSelected().put(i, true);
				list.get(i).is_selected = true;
			}
		}

		/**
		 * Copies the rows into the adapter's own list, which lets checkBTDongle's result be reused
		 * by the caller, and resets all selections to true before redrawing.
		 */
		public void setDatas(List<LightBean> list) {
			this.list.clear();
			this.list.addAll(list);
			initDate();
			notifyDataSetChanged();
		}

		/**
		 * The selection map is left as is; the next setDatas overwrites the entries for every new
		 * position.
		 */
		public void clearDatas() {
			list.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Uses the ViewHolder pattern so recycled rows skip inflation. Every listener is rebound
		 * on each call because the position captured by the listeners changes when a view is
		 * reused.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_login_light, null);
				holder = new ViewHolder();

				holder.on = (ImageView) convertView.findViewById(R.id.img_guide_light_on);
				holder.id = (TextView) convertView.findViewById(R.id.tv_light_id);
				holder.count = (TextView) convertView.findViewById(R.id.tv_light_count);
				holder.name = (TextView) convertView.findViewById(R.id.tv_light_mac);
				holder.off = (ImageView) convertView.findViewById(R.id.img_guide_light_off);
				holder.tb = (ToggleButton) convertView.findViewById(R.id.tb_item_guide_light_selector);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String id = list.get(position).getId();
			String name = list.get(position).getName();
			// Rows for product 0x0F show a fixed label instead of their id, which for device rows
			// is the MAC.
			if(list.get(position).product_id == (byte)0x0F) {
				holder.id.setText("LC615");
			}else{
				holder.id.setText(id);
			}

			if(LightApp.isEnglishMode){
				holder.count.setVisibility(View.GONE);
			}
			else {
				holder.count.setVisibility(View.VISIBLE);
				holder.count.setText(getString(R.string.txt_light_number, list.get(position).count));
			}
			holder.name.setText(name);
			// The on image sends a command at once, and does nothing when the mesh service has not
			// been created yet.
			holder.on.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MeshService.getInstance() == null) {
						return;
					}
					byte[] value = null;
					// Product 0x0F rows get four setlight_lc615 calls, for index 0 to 3, each with
					// 0x37 in both value bytes.
					if(list.get(position).product_id == (byte)0x0F){
						for(int i = 0 ; i < 4 ; i ++){
							ControllerAct.setlight_lc615(list.get(position).getvAddr(), (byte)0x37, (byte)0x37, (byte)i);
						}

					}else {
						// The 14-byte payload is the phone's own 4-byte virtual address, 0xC1,
						// 0x37 twice, six zero bytes, and the row's group id cast to a byte as the
						// last byte.
						value = new byte[]{MeshService.own_vAddr[0],
								MeshService.own_vAddr[1],
								MeshService.own_vAddr[2],
								MeshService.own_vAddr[3],
								(byte) 0xC1, (byte) 0x37, (byte) 0x37, 0, 0, 0, 0, 0, 0, (byte) list.get(position).group_id};
						// In Tiger_mode the payload goes through the mesh service to the row's
						// virtual address. Otherwise it is wrapped as a data event for the
						// broadcast address and written straight to the peripheral.
						if (MainController.Tiger_mode == true) {
							MeshService.getInstance().API_send_user_defined_data(list.get(position).getvAddr(), (byte) 0x20, value);
						} else {
							byte[] data_cmd = MeshCommon.makeDataEventLocalCmd2(ControllerAct.broadcastAddr, (byte) 0x20, value);
							LogUtil.d("SameGroupActivity --- ", "mesh_data_event: " + BleUtil.bytesToHexString(data_cmd) + " ");
							PlMeshPeripheral.getInstance().sendBtData(data_cmd);
						}
					}
				}
			});
			// Same as the on handler, but with 0x32 in place of 0x37 in the payload and in the
			// 0x0F calls.
			holder.off.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MeshService.getInstance() == null) {
						return;
					}

					byte[] value = null;
					if(list.get(position).product_id == (byte)0x0F){
						for(int i = 0 ; i < 4 ; i ++){
							ControllerAct.setlight_lc615(list.get(position).getvAddr(), (byte)0x32, (byte)0x32, (byte)i);
						}

					}else {
						value = new byte[]{MeshService.own_vAddr[0],
								MeshService.own_vAddr[1],
								MeshService.own_vAddr[2],
								MeshService.own_vAddr[3],
								(byte) 0xC1, (byte) 0x32, (byte) 0x32, 0, 0, 0, 0, 0, 0, (byte) list.get(position).group_id};
						if (MainController.Tiger_mode == true) {
							MeshService.getInstance().API_send_user_defined_data(list.get(position).getvAddr(), (byte) 0x20, value);
						} else {

							byte[] data_cmd = MeshCommon.makeDataEventLocalCmd2(ControllerAct.broadcastAddr, (byte) 0x20, value);
							LogUtil.d("SameGroupActivity --- ", "mesh_data_event: " + BleUtil.bytesToHexString(data_cmd) + " ");
							PlMeshPeripheral.getInstance().sendBtData(data_cmd);
						}
					}
				}
			});
			// Keeps the bean flag and the map entry in step for this position. login_handler reads
			// is_selected from the beans.
			holder.tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked){
						list.get(position).is_selected = false;
						isSelected.put(position, false);
						setIsSelected(isSelected);
					}else {
						list.get(position).is_selected = true;
						isSelected.put(position, true);
						setIsSelected(isSelected);
					}

					showButton();
				}
			});
			// setDatas fills the map for every position below getCount, so the unboxing in
			// setChecked always gets a value. The listener is attached first, so a recycled toggle
			// fires it with the stored value, which only writes that same value back.
			Boolean res = getIsSelected().get(position);
			holder.tb.setChecked(res);
			return convertView;
		}

		public HashMap<Integer, Boolean> getIsSelected() {
			return isSelected;
		}

		public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
			this.isSelected = isSelected;
		}
		class ViewHolder {
			ImageView on, off;
			TextView id, name,count;
			ToggleButton tb;
			Button bt;
			CheckBox cb;
		}

	}

	/**
	 * Reloads users, group names and both MAC lists on each return to the screen, because other
	 * screens may have changed them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "onResume");
		usr = FileSpUtils.getInstance(this).getUserinfo("userinfo");

		for(int i = 0 ; i < usr.size() ; i ++){
			LogUtil.d(TAG, usr.toString());
		}
		sList = FileSpUtils.getInstance(this).getGroupSpInfo("groupinfo");
		MeshService.selected_mac_list = FileSpUtils.getInstance(this).getGroupInfo("6");
		MeshService.unselected_mac_list =  FileSpUtils.getInstance(this).getGroupInfo("5");
		// group_show is cleared here and in onCreate only. Flags set by updateView stay set across
		// later rebuilds until the next resume.
		for(int i =0 ;i < 256;i++) {
			group_show[i] = false;
		}
		active = true;
		selected_num = 0;
		select_group_id.clear();
		// For every selected MAC, collects the matching users' groups. Integer.parseInt requires
		// the stored group text to be a decimal number.
		for(String mac : MeshService.selected_mac_list) {
			for(UserInfo user : usr) {
				if(mac.equalsIgnoreCase(user.getMacid())){
					if(!select_group_id.contains(Integer.parseInt(user.getGroup()))){
						select_group_id.add(Integer.parseInt(user.getGroup()));
					}
				}
			}
		}
	}

	/**
	 * Called for each group reply from the mesh. It makes sure sList has a name for the reported
	 * group, stores the device's group in "userinfo", and schedules a list rebuild through
	 * runnable_group.
	 */
	public void updateDeviceGroup(byte[] v_addr,int group,boolean sp_flag){
		if(!active){
			return;
		}
		usr = FileSpUtils.getInstance(this).getUserinfo("userinfo");

		// With sp_flag set, no device is updated; the rebuild is only debounced to one second
		// after the last such call.
		if(sp_flag){
			mHandler.removeCallbacks(runnable_group);
			mHandler.postDelayed(runnable_group,1000);
			return;
		}

		// The last sList entry is the "new group" label, so indexes below size-1 are real groups.
		// Example: with ["Group 1","Group 2",new] and group 4, the label is removed, "Group 3",
		// "Group 4" and "Group 5" are added, and the label is appended again, so index 4 names
		// group 4.
		if(group >= (sList.size()-1)){
			FileSpUtils.getInstance(this).deleteGroupSpInfo("groupinfo", getResources().getString(R.string.group_new));
			sList.remove(sList.size() - 1);

			// Names are 1-based while indexes are 0-based, so entry i-1 gets the name ending in i.
			// A name already used by a GroupInfo gets "(1)" appended, and only names not yet in
			// storage are inserted.
			for(int i = sList.size() + 1 ; i <= (group + 1) ; i++){
				String name = getResources().getString(R.string.group) + " " + i ;
				for (GroupInfo info : LightApp.getInstance().getGroupInfoList()){
					if(name.equals(info.getGroup_name())){
						name = name + "(1)";
						break;
					}
				}
				sList.add(name);
				if(!FileSpUtils.getInstance(this).compareGroupName("groupinfo", sList.get(i - 1))) {
					FileSpUtils.getInstance(this).insertGroupSpInfo("groupinfo", sList.get(i - 1));
					LogUtil.d(TAG, "add group to sp:" + i + "  " + sList.get(i - 1)+" size: "+sList.size());
				}
			}


			//保存新规分组
			sList.add(getResources().getString(R.string.group_new));
			LogUtil.d(TAG,"新規名称作成  size: "+sList.size() + " " + sList.get(sList.size() - 1)
					+" " + sList.get(sList.size() - 2)
					+" " + (sList.size() > 2 ? sList.get(sList.size() - 3) : ""));
			FileSpUtils.getInstance(this).insertGroupSpInfo("groupinfo",getResources().getString(R.string.group_new));
		}



		// Matches the reply to a known device by virtual address and updates its cached group. If
		// no device matches, only the failure is logged.
		for(DeviceBean light: MeshService.getInstance().API_get_list()){

			if(  BleUtil.compareVAddr(light.getvAddr(),v_addr) ){

				light.groupId = group;
				light.reply_group = true;

				//根据MacId去判断是否已经在usr中
				for(int i = 0 ; i < usr.size() ; i ++){
					// Stored users are matched by MAC. An existing record is replaced with delete
					// plus insert, keeping its product id.
					if(usr.get(i).getMacid().equals(light.getBtAddrStr())){
						//如果i分组为group
						if(usr.get(i).getGroup().equals(String.valueOf(group)) ) {
							LogUtil.d(TAG, "group no change: " + light.getBtAddrStr());
							mHandler.removeCallbacks(runnable_group);
							mHandler.postDelayed(runnable_group, 3000);
							return;
						}
						String type =  usr.get(i).getProductid();
						FileSpUtils.getInstance(this).delete("userinfo",light.getBtAddrStr());
						FileSpUtils.getInstance(this).insertUserInfo("userinfo",light.getBtAddrStr(), "" + group , ""+type,light.ver);
						LogUtil.d(TAG,"re insert "+light.getBtAddrStr()+"to group : "+group);
						mHandler.removeCallbacks(runnable_group);
						mHandler.postDelayed(runnable_group,1000);
						LogUtil.d(TAG, "updateDeviceGroup: " + group+" successful.");
						return;
					}
				}
				// A device not stored yet is added with its live product id and version, and the
				// rebuild is scheduled one second later.
				FileSpUtils.getInstance(this).insertUserInfo("userinfo",light.getBtAddrStr(), "" + group , ""+(int)light.productId,light.ver);
				LogUtil.d(TAG,"add dev:"+light.getBtAddrStr()+",  to group"+group);

				mHandler.removeCallbacks(runnable_group);
				mHandler.postDelayed(runnable_group,1000);
				LogUtil.d(TAG, "updateDeviceGroup: " + group+" successful.");
				return;
			}
		}
		LogUtil.d(TAG, "updateDeviceGroup failed.");
	}

	/**
	 * Shows the progress dialog, starts or refreshes the mesh connection, loads stored state and
	 * registers for mesh responses.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate");
		setContentView(R.layout.activity_light_already_log);
		Constant.isLogging = true;

		initView();
		if (LightApp.isEnglishMode == false)
			number = " 台";
		else
			number = " Piece(s)";
		sharedPreferences =getSharedPreferences("first_pref", Context.MODE_PRIVATE);

		progressDialog = new ProgressDialog(LightAlreadyLogActivity.this);
		progressDialog.setMessage("Connecting...");
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(onKeyListener);

		// With no mesh service yet, the presenter is bound first. Joining waits two seconds for
		// the service to appear, and leaves any existing connection first.
		if (MeshService.getInstance() == null) {
			try {
				LightApp.getInstance().getMeshBlePresenter().bind();
			} catch (Exception e) {
				LogUtil.e(TAG, "Error -- " + e.toString());
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (MeshService.connection_st) {
						MeshService.getInstance().API_exit_mesh();
						MeshService.getInstance().API_join_mesh();
					} else
						MeshService.getInstance().API_join_mesh();
				}
			},2000);


		} else {
			// In Tiger_mode the mesh is left immediately, then left and joined again one second
			// later.
			if (MainController.Tiger_mode) {
				MeshService.getInstance().API_exit_mesh();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						MeshService.getInstance().API_exit_mesh();
						MeshService.getInstance().API_join_mesh();
					}
				},1000);
			} else {
				// Outside Tiger_mode an existing connection is only pinged; otherwise the mesh is
				// left and rejoined.
				if (MeshService.connection_st) {
					LightApp.getInstance().getMeshBlePresenter().ping();
				} else {
					MeshService.getInstance().API_exit_mesh();
					MeshService.getInstance().API_join_mesh();

				}
			}
		}
		// The dialog is widened to 90% of the screen; on a 1080-pixel-wide screen that is 972
		// pixels. Failures while showing it are logged and ignored.
		try {
			progressDialog.show();
			Window dialogWindow = progressDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			int[] screenSize = ScreenUtils.getScreenSize(this);
			p.width = screenSize[0] * 9 / 10;
			dialogWindow.setAttributes(p);
		} catch (Exception e) {
			LogUtil.e(TAG, "Error -- " + e.toString());
		}

		// Sets a 30-second limit for the connection attempt; runnable_30s decides whether to retry
		// or give up.
		mHandler.removeCallbacks(runnable_30s);
		mHandler.postDelayed(runnable_30s, 30000);
		// HOMEID must be stored as decimal integer text, or Integer.parseInt throws here. PASSWORD
		// is stored as text and converted to bytes with the platform default charset.
		String result = FileSpUtils.getInstance(gContext = getApplicationContext()).getStrRecordFromSP("HOMEID", "");
		homeid = BleUtil.int2byte(Integer.parseInt(result));
		password = FileSpUtils.getInstance(gContext).getStrRecordFromSP("PASSWORD", "").getBytes();
		active = true;
		usr = FileSpUtils.getInstance(this).getUserinfo("userinfo");
		sList = FileSpUtils.getInstance(this).getGroupSpInfo("groupinfo");
		// On the first run, the list "4" is filled with every group number from 0 to 255.
		if(WelcomeAct.isFirst){
			for(int i =0; i<256;i++){
				FileSpUtils.getInstance(this).insertGroup("4",i+"");
			}
		}
		unselseted_group = FileSpUtils.getInstance(this).getGroupInfo("4");
		for(int i =0 ;i < 256;i++) {
			group_show[i] = false;
		}
		SysApplication.getInstance().addActivity(this);
		try
		{
			LightApp.getInstance().getMeshBlePresenter().setMeshResponseInterface(this);
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "Error -- " + e.toString());
		}
	}


	private  List<String> unselseted_group ;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Constant.isLogging = false;
		mHandler.removeCallbacks(runnable);
		mHandler.removeCallbacks(runnable_30s);
		mHandler.removeCallbacks(runnable_group);
	}

	/**
	 * While the connecting dialog is up, back only closes the dialog. Otherwise it leaves the
	 * screen. In both cases active is cleared, so late group replies are ignored.
	 */
	@Override
	public void onBackPressed() {
		LogUtil.d(TAG, "onBackPressed stop_join");

		active = false;
		mHandler.removeCallbacks(runnable_group);
		if (progressDialog!=null&&progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		else {
			super.onBackPressed();
		}
	}
	/**
	 * Static so other classes can read the home id and password loaded in onCreate.
	 */
	public static byte[] homeid = new byte[4];
	public static byte[] password = new byte[4];
	private void initView() {
		TextView tv_back = (TextView) findViewById(R.id.txt_back);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_cancel);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_login = (Button) findViewById(R.id.bt_light_arlogin);
		bt_reconnect = (Button) findViewById(R.id.bt_light_reconnect);
		if(LightApp.isEnglishMode) {
			bt_login.setText(getResources().getString(R.string.register));
			bt_reconnect.setText(getResources().getString(R.string.research));
		}

		// With more than 40 rows, registration goes through the confirmation dialog (message 1,
		// arg1 1) and the batch regroup. Otherwise login_handler runs at once on the UI thread.
		bt_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<LightBean> data_list = myadapter.get_list();
				LogUtil.e(TAG, "Need Login : " + data_list.size());

				for(LightBean item : data_list){
					if(item.is_selected){
						for(GroupInfo info : LightApp.getInstance().getGroupInfoList()) {
							if(item.group_id == info.getGroup_id()){
								break;
							}
						}
					}
				}
				if (data_list.size() > 40){
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}else{
					login_handler(data_list);
				}
			}
		});
		// Empties the list and shows the connecting dialog before deciding how to reconnect.
		bt_reconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myadapter.clearDatas();
				try {
					progressDialog.show();
					Window dialogWindow = progressDialog.getWindow();
					WindowManager.LayoutParams p = dialogWindow.getAttributes();
					int[] screenSize = ScreenUtils.getScreenSize(LightAlreadyLogActivity.this);
					p.width = screenSize[0] * 9 / 10;
					dialogWindow.setAttributes(p);
				} catch (Exception e) {
					LogUtil.e(TAG, "Error -- " + e.toString());
				}

				mHandler.removeCallbacks(runnable_30s);
				// When connected, a ping is sent and the 30-second timeout is restarted. The list
				// refills when the next device-list event arrives.
				if (MeshService.connection_st) {
					MeshBlePresenter.getInstance(getApplicationContext()).ping();
					mHandler.postDelayed(runnable_30s, 30000);
				} else {
					// Without a service, reConnect is reset and runnable_30s runs almost at once.
					// With a service, the mesh is left and cleared, and hold_runnable schedules
					// the rejoin.
					if (MeshService.getInstance() == null) {
						reConnect = 0;
						mHandler.removeCallbacks(join_runnable);
						mHandler.removeCallbacks(runnable_30s);
						mHandler.postDelayed(runnable_30s, 100);
					} else {
						MeshService.getInstance().API_exit_mesh();
						MeshService.getInstance().clearMesh();
						mHandler.postDelayed(hold_runnable, 3000);
					}
				}
			}
		});
		txt_interface = (TextView) findViewById(R.id.tv_interface);
	}
    private boolean switch_flag = true;
    Myadapter myadapter = new Myadapter(this);
    private int i = 0 ;
	/**
	 * Removes rows with product 0x4a or an interface product from the given list in place, through
	 * the iterator, and returns that same list.
	 */
	public List<LightBean> checkBTDongle(List<LightBean> oldList){
		for(Iterator<LightBean> iterator = oldList.iterator(); iterator.hasNext();){
			LightBean item = iterator.next();
			if(item.product_id == 0x4a || UtilDeviceFW.isInterface(item.product_id)){
				iterator.remove();
			}
		}
		return oldList;
	}

    /**
     * Rebuilds the rows for normal runs. Live devices are first split into the service's selected
     * and unselected lists, then unselected devices are grouped into rows.
     */
    private void updateView() {
		LogUtil.d("already--", "updateView");
        lv = (ListView) findViewById(R.id.lv_light_already);
        if (MeshService.getInstance() == null) {
            return;
        }

		LogUtil.e(TAG,"list:" + MeshService.getInstance().API_get_list().size()
                + ", selected mac:" + MeshService.selected_mac_list.size()
                + ", unselected mac:" + MeshService.unselected_mac_list.size());

        // Each live device is added once, to selected_list if its MAC is in the selected MAC list,
        // and to unselected_list otherwise. New unselected MACs are also stored in the list "5".
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
			if (!MeshService.selected_mac_list.contains(MeshService.getInstance().API_get_list().get(i).getBtAddrStr())) {
				boolean is_exit = false;
				for (int j = 0; j < MeshService.unselected_list.size(); j++) {
					if (MeshService.unselected_list.get(j).getBtAddrStr().equals(MeshService.getInstance().API_get_list().get(i).getBtAddrStr())) {
						is_exit = true;
						break;
					}
				}
				if (!is_exit) {
					if(!FileSpUtils.getInstance(this).getGroupInfo("5").contains(MeshService.getInstance().API_get_list().get(i).getBtAddrStr())) {
						FileSpUtils.getInstance(this).insertGroup("5", MeshService.getInstance().API_get_list().get(i).getBtAddrStr());
					}
					MeshService.unselected_list.add(MeshService.getInstance().API_get_list().get(i));
				}
			} else {
				boolean is_exit = false;
				for (int j = 0; j < MeshService.selected_list.size(); j++) {
					if (MeshService.selected_list.get(j).getBtAddrStr().equals(MeshService.getInstance().API_get_list().get(i).getBtAddrStr())) {
						is_exit = true;
						break;
					}
				}
				if (!is_exit) {
					MeshService.selected_list.add(MeshService.getInstance().API_get_list().get(i));
				}
			}
		}
		LogUtil.d(TAG,"selected:" + MeshService.selected_list.size()
                + ", unselected:" + MeshService.unselected_list.size());
        // Reloaded because the loop above may have added MACs to the list "5".
        MeshService.unselected_mac_list =  FileSpUtils.getInstance(this).getGroupInfo("5");

		// unselected devices with a known group only mark that group; the others are listed one by one
		List<LightBean> listlight = new ArrayList<>();
		for(int i = 0; i < MeshService.unselected_list.size(); i++){
			boolean flag = false;
			for(int j = 0 ; j < usr.size() ; j ++){
				if(usr.get(j).getMacid().equals(MeshService.unselected_list.get(i).getBtAddrStr())){
					// Integer.parseInt throws on a non-numeric stored group; a group value outside
					// 0-256 would overflow group_show.
					// Group 256 appears to mean no group: such devices are still shown as single
					// rows.
					if(Integer.parseInt(usr.get(j).getGroup()) != 256) {
						group_show[Integer.parseInt(usr.get(j).getGroup())] = true;
						flag = true;
					}
					break;
				}
			}

			if(!flag)
			{
				LightBean unselectedList_mag = new LightBean();
				unselectedList_mag.setId(MeshService.unselected_list.get(i).getBtAddrStr());
				unselectedList_mag.setName(UtilDeviceFW.getLightName2(MeshService.unselected_list.get(i)));
				unselectedList_mag.setvAddr(MeshService.unselected_list.get(i).getvAddr());
				unselectedList_mag.product_id = (byte) MeshService.unselected_list.get(i).productId;
				listlight.add(unselectedList_mag);
			}
		}

		// Stops before the last sList entry, the "new group" label. Each flagged group becomes a
		// row whose id is the group's name.
		for(int i = 0 ; i < (sList.size() -1) ; i ++){
			//如果显示分组是true，创建一个list数据，保存
			if(group_show[i]) {
				LightBean lightBean = new LightBean();
				lightBean.group_id = i;
				lightBean.setId(sList.get(i));
				lightBean.setName("");
				// The row takes the name of the last matching ordinary device. Groups that contain
				// only 0x0F, 0x4A or interface products keep an empty name and are skipped.
				for (DeviceBean name_bean : MeshService.getInstance().API_get_list()) {
					if (name_bean.groupId == lightBean.group_id && name_bean.productId != 0x0f && name_bean.productId != 0x4A && !UtilDeviceFW.isInterface(name_bean.productId)) {
						lightBean.setName(UtilDeviceFW.getLightName2(name_bean));
					}
				}
				LogUtil.e(TAG,"ADD LIST -- "+lightBean.product_id + "  " + lightBean.getName());
				if(!"".equals(lightBean.getName())) {
					listlight.add(lightBean);
				}
			}
		}

		// Every 0x0F device gets its own row unless a row with its MAC already exists. k tracks
		// the loop index so get(k) returns the same device as lc615.
		try {
			int k = 0;
			for (DeviceBean lc615 : MeshService.getInstance().API_get_list()){
				if (lc615.productId == 0x0F) {
					LightBean lightBean = new LightBean();
					lightBean.setId(MeshService.getInstance().API_get_list().get(k).getBtAddrStr());
					lightBean.setName(UtilDeviceFW.getLightName2(MeshService.getInstance().API_get_list().get(k)));
					lightBean.group_new = MeshService.getInstance().API_get_list().get(k).group_new;
					lightBean.setvAddr(MeshService.getInstance().API_get_list().get(k).getvAddr());
					lightBean.product_id = (byte) MeshService.getInstance().API_get_list().get(k).productId;
					boolean is_200 = false;
					for(LightBean light200 : listlight){
						if(light200.getId().equalsIgnoreCase(lc615.getBtAddrStr())){
							is_200 = true;
							break;
						}
					}
					if(!is_200){
						listlight.add(lightBean);
					}
				}
				else {
					LogUtil.d(TAG,"IS NOT LC615 -- " + lc615.getBtAddrStr());
				}
				k++;
			}
		}catch (Exception e){
			LogUtil.e(TAG,"Error -- " + e.toString());
		}

		// Each row's count is the number of unselected, non-interface devices whose group equals
		// the row's group_id.
		for(DeviceBean item : MeshService.unselected_list){
			for(LightBean list_light : listlight){
				if(item.groupId == list_light.group_id && !UtilDeviceFW.isInterface(item.productId)){
					list_light.count ++;
				}
			}
		}

		//check interface
		int count = 0 ;
		// Interface devices get no rows; their total is shown in a separate label, for example
		// "...:2 台" for two.
		for(DeviceBean deviceBean : MeshService.unselected_list){
			if(UtilDeviceFW.isInterface(deviceBean.productId)){
				count++;
			}
		}

		if(count != 0 ){
			isExitInterface = true;
			txt_interface.setVisibility(View.VISIBLE);
			txt_interface.setText(getString(R.string.txt_interface) +":"+ count + number);
		}else{
			isExitInterface = false ;
			txt_interface.setVisibility(View.GONE);
		}
		myadapter.setDatas(checkBTDongle(listlight));

		lv.setAdapter(myadapter);
    }

	/**
	 * Used instead of updateView on the first registration. Group rows come only from group_show
	 * flags that are already set, and every 0x0F device is added without the duplicate check.
	 */
	private void updateView_first() {
		lv = (ListView) findViewById(R.id.lv_light_already);
		if (MeshService.getInstance() == null) {
			return;
		}

		List<LightBean> listlight = new ArrayList<>();
		LogUtil.d(TAG, "updateView_first" + sList.size());
		int k = 0;
		for(int i = 0 ; i < (sList.size() -1) ; i ++){
			if(group_show[i]) {
				LightBean lightBean = new LightBean();
				lightBean.group_id = i;
				lightBean.setId(sList.get(i));
				lightBean.setName("");
				for (DeviceBean name_bean : MeshService.getInstance().API_get_list()) {
					if (name_bean.groupId == lightBean.group_id && name_bean.productId != 0x0f && name_bean.productId != 0x4A && !UtilDeviceFW.isInterface(name_bean.productId)) {
						lightBean.setName(UtilDeviceFW.getLightName2(name_bean));
					}
				}
				if(!"".equals(lightBean.getName())) {
					listlight.add(lightBean);
				}
			}
		}

		for (DeviceBean lc615 : MeshService.getInstance().API_get_list()){
			if (lc615.productId == 0x0F) {
				LightBean lightBean = new LightBean();
				lightBean.setId(MeshService.getInstance().API_get_list().get(k).getBtAddrStr());
				lightBean.setName(UtilDeviceFW.getLightName2(MeshService.getInstance().API_get_list().get(k)));
				lightBean.group_new = MeshService.getInstance().API_get_list().get(k).group_new;
				lightBean.setvAddr(MeshService.getInstance().API_get_list().get(k).getvAddr());
				lightBean.product_id = (byte) MeshService.getInstance().API_get_list().get(k).productId;
				listlight.add(lightBean);
			}
			else {
				LogUtil.d(TAG,"IS NOT LC615 -- " + lc615.getBtAddrStr());
			}
			k++;
		}
		myadapter.setDatas(checkBTDongle(listlight));

		lv.setAdapter(myadapter);
	}

    private Context gContext;
	private BluetoothAdapter mBTAdapterUnused;


	private ProgressDialog progressDialog;
	private TextView tv_load_progress;
	private int reConnect = 0;
	private AlertDialog.Builder builder_load;
	private AlertDialog dialog_load;
	private View load_view;
	private ProgressBar progressBar;
	/**
	 * Runs when the connection attempt times out. When connected, it closes the dialog. Otherwise
	 * the first timeout retries once through hold_runnable and the second gives up and resets the
	 * counter.
	 */
	Runnable runnable_30s = new Runnable() {
		@Override
		public void run() {
			LogUtil.d(TAG, "runnable_30s");
			if (MeshService.connection_st) {
				progressDialog.dismiss();
			} else {
				if (reConnect > 0) {
					progressDialog.dismiss();
					reConnect = 0;
				} else {
					// reConnect is counted even when there is no mesh service, in which case no
					// retry is scheduled and the next call dismisses the dialog.
					reConnect++;
					if (MeshService.getInstance() != null) {
						MeshService.getInstance().API_exit_mesh();
						MeshService.getInstance().clearMesh();
						mHandler.postDelayed(hold_runnable, 3000);
					}
				}
			}
		}
	};
	/**
	 * Back on the connecting dialog closes it and leaves the screen. Returning false lets the
	 * dialog handle the key as well.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				progressDialog.dismiss();
				finish();
			}
			return false;
		}
	};
	private void showButton() {
	}
	/**
	 * Debounced target of updateDeviceGroup. It reloads users and group names so updateView sees
	 * the writes just made.
	 */
	Runnable runnable_group = new Runnable() {
		public void run() {
			usr = FileSpUtils.getInstance(LightAlreadyLogActivity.this).getUserinfo("userinfo");
			sList = FileSpUtils.getInstance(LightAlreadyLogActivity.this).getGroupSpInfo("groupinfo");
			for(int i = 0 ; i < usr.size() ; i ++){
				LogUtil.d(TAG, usr.toString());
			}
			updateView();
        }
    };
	public void onEventMainThread(ConnectEvent event) {
		LogUtil.e(TAG, "onEventMainThread: ConnectEvent");
	}
	/**
	 * During a batch, a mesh-info change asks the worker to stop; otherwise it is only logged.
	 */
	public void onEventMainThread(MeshInfoUpdateEvent event) {
		LogUtil.e(TAG, "onEventMainThread: ConnectEvent");
		if(isSharing) {
			isNeedStopSharing = true;
		}
	}
	/**
	 * Outside a batch, a disconnect reopens the connecting dialog and runs the timeout logic after
	 * 500 ms. Any pending list refresh is cancelled.
	 */
	public void onEventMainThread(DisconnectEvent event){
		LogUtil.e(TAG, "onEventMainThread: DisconnectEvent");
		if(isSharing) {
			isNeedStopSharing = true;
		}else {
			try {
				progressDialog.setMessage("Connecting...");
				progressDialog.show();
				Window dialogWindow = progressDialog.getWindow();
				WindowManager.LayoutParams p = dialogWindow.getAttributes();
				int[] screenSize = ScreenUtils.getScreenSize(this);
				p.width = screenSize[0] * 9 / 10;
				dialogWindow.setAttributes(p);
			} catch (Exception e) {
				LogUtil.e(TAG, "Error -- " + e.toString());
			}


			mHandler.removeCallbacks(runnable_30s);
			mHandler.removeCallbacks(runnable);
			mHandler.postDelayed(runnable_30s, 500);
		}
	}
	private Handler mHandler = new Handler();
	@Override
	public void onEventMainThread(UpadteDeviceListEvent event) {
		LogUtil.e(TAG, "onEventMainThread: UpadteDeviceListEvent");
		if(isSharing) {
			return;
		}
		mHandler.removeCallbacks(runnable);
		mHandler.postDelayed(runnable, 10000);
	}
	/**
	 * Rebuilds with the first-run or normal layout depending on
	 * LightLoginChooseActivity.isFirstLog, then closes the connecting dialog unless the activity
	 * is finishing.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
                usr = FileSpUtils.getInstance(LightAlreadyLogActivity.this).getUserinfo("userinfo");
                sList = FileSpUtils.getInstance(LightAlreadyLogActivity.this).getGroupSpInfo("groupinfo");
				if(LightLoginChooseActivity.isFirstLog) {
					updateView_first();
				}else{
					updateView();
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					if (!isFinishing()) {
						progressDialog.dismiss();
					}
				}
				LogUtil.d(TAG,"updateView");
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("exception...");
			}
		}
	};
	private Runnable join_runnable = new Runnable() {
		@Override
		public void run() {
			MeshService.getInstance().API_join_mesh();
		}
	};
	/**
	 * Example timeline after a retry at time t: hold_runnable runs at t+3 s, the join at t+5 s,
	 * and the next timeout check at t+23 s.
	 */
	Runnable hold_runnable = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(join_runnable);
			mHandler.removeCallbacks(runnable_30s);
			mHandler.postDelayed(join_runnable, 2000);
			mHandler.postDelayed(runnable_30s, 20000);
		}
	};

	@Override
	public void meshConnected() {

	}
	/**
	 * During a batch, a reply whose address and group match a cached device calls
	 * notifyLockedThread, which lets the waiting worker go on. Otherwise the reply updates the
	 * stored groups.
	 */
	@Override
	public void MeshResponse(final byte[] vaddr, final int group_ID,boolean sp_flag)
	{
		if(isSharing) {
			for (DeviceBean selected_bean : MeshService.getInstance().API_get_list()) {
				if (Arrays.equals(selected_bean.getvAddr(), vaddr) && group_ID == selected_bean.groupId) {
					notifyLockedThread();
				}
			}
		}else{
			updateDeviceGroup(vaddr, group_ID, sp_flag);
		}
	}

	/**
	 * Indexed by group number 0 to 255. A true entry means some unselected, stored device belongs
	 * to that group, so updateView shows a row for it.
	 */
	boolean[] group_show = new boolean[256];

	/**
	 * Single-pass registration. For each row it makes sure a GroupInfo exists and moves the row's
	 * devices between the selected list "6" and the unselected list "5", then saves the first-run
	 * flags and finishes through message 2.
	 */
	private void login_handler(List<LightBean> data_list){
		only_group_flag = true;
		for(int i = 0; i < data_list.size() ; i++){
			if(data_list.get(i).is_selected) {
				boolean flag = false;
				for (GroupInfo group_info : LightApp.getInstance().getGroupInfoList()) {
					// For product 0x4a, 0x0F or interface rows, every GroupInfo is skipped, so
					// flag stays false and a GroupInfo is added for the row's group.
					if (data_list.get(i).product_id == 0x4a || data_list.get(i).product_id == 0x0F || UtilDeviceFW.isInterface(data_list.get(i).product_id))
						continue;
					if (group_info.getGroup_id() == data_list.get(i).group_id) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					GroupInfo group_info = new GroupInfo();
					group_info.setGroup_name(sList.get(data_list.get(i).group_id));
					group_info.setGroup_id(data_list.get(i).group_id);
					LightApp.getInstance().addGroup(group_info);
				}

				log_list.add(data_list.get(i));
				LogUtil.d(TAG, "log group " + data_list.get(i).group_id + " device : " + data_list.get(i).product_id);
				// Every live device in the row's group except product 0x4a is added to "6" once
				// and removed from "5".
				for(int j = 0;j < MeshService.getInstance().API_get_list().size() ; j++) {
					if(MeshService.getInstance().API_get_list().get(j).productId != 0x4a && MeshService.getInstance().API_get_list().get(j).groupId == data_list.get(i).group_id) {
						LogUtil.d("already",MeshService.getInstance().API_get_list().get(j).getBtAddrStr()+" group "+MeshService.getInstance().API_get_list().get(j).groupId);
						if(!FileSpUtils.getInstance(gContext).getGroupInfo("6").contains(MeshService.getInstance().API_get_list().get(j).getBtAddrStr())) {
							FileSpUtils.getInstance(gContext).insertGroup("6", MeshService.getInstance().API_get_list().get(j).getBtAddrStr());
						}
						FileSpUtils.getInstance(gContext).deleteGroupInfo("5",MeshService.getInstance().API_get_list().get(j).getBtAddrStr());
					}
				}
			}
			else if(!data_list.get(i).is_selected){
				if(LightLoginChooseActivity.isFirstLog == false) {
					continue;
				}else {
					LogUtil.d(TAG, "log group" + data_list.get(i).group_id);
					for (int j = 0; j < MeshService.getInstance().API_get_list().size(); j++) {
						LogUtil.d(TAG, MeshService.getInstance().API_get_list().get(j).getBtAddrStr() + " group " + MeshService.getInstance().API_get_list().get(j).groupId);
						if (MeshService.getInstance().API_get_list().get(j).groupId == data_list.get(i).group_id) {
							if (!FileSpUtils.getInstance(gContext).getGroupInfo("5").contains(MeshService.getInstance().API_get_list().get(j).getBtAddrStr())) {
								FileSpUtils.getInstance(gContext).insertGroup("5", MeshService.getInstance().API_get_list().get(j).getBtAddrStr());
							}
							if (FileSpUtils.getInstance(gContext).getGroupInfo("6").contains(MeshService.getInstance().API_get_list().get(j).getBtAddrStr())) {
								FileSpUtils.getInstance(gContext).deleteGroupInfo("6",MeshService.getInstance().API_get_list().get(j).getBtAddrStr());
							}
						}
					}
				}
			}
		}
		// With no rows but some interface devices, every unselected device is registered as
		// selected.
		if(data_list.size() == 0 && isExitInterface){
			for(DeviceBean item : MeshService.unselected_list){
				if(!FileSpUtils.getInstance(gContext).getGroupInfo("6").contains(item.getBtAddrStr())) {
					FileSpUtils.getInstance(gContext).insertGroup("6", item.getBtAddrStr());
				}
				FileSpUtils.getInstance(gContext).deleteGroupInfo("5",item.getBtAddrStr());
			}
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("isFirst", false);
		editor.commit();
		LightLoginChooseActivity.isFirstLog = false;
		MeshService.selected_mac_list = FileSpUtils.getInstance(this).getGroupInfo("6");
		MeshService.unselected_mac_list = FileSpUtils.getInstance(this).getGroupInfo("5");
		MainController.ble_dev_update_select_info();

		LogUtil.d("already","&&&&&, mac:" + MeshService.selected_mac_list.size()
				+ ", unmac:" + MeshService.unselected_mac_list.size()
				+ ", sel:" + MeshService.selected_list.size());
		// The GroupInfo for group 255 is dropped unless a selected ordinary device (not 0x4A, 0x0F
		// or an interface) is in that group.
		boolean isHave255 = false;
		for(DeviceBean item : MeshService.selected_list){
			if(item.groupId == 255 && item.productId != 0x4A && item.productId != 0x0F && !UtilDeviceFW.isInterface(item.productId)){
				isHave255 = true;
				break;
			}
		}
		if(!isHave255){
			LightApp.getInstance().deleteGroupInfo(255);
		}
		FileSpUtils.getInstance(this).commitSp("SELECTINFO", "true");
		log_flag = true;
		LightGroupChooseActivity_1.log_flag = false;
		active = false;
		// groupCount and progress are both 0 on this path, so message 2 goes straight to the 100%
		// branch and opens MainController after one second.
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}
	/**
	 * Variant used when the list exceeds 40 rows: rows up to max_group are registered as groups,
	 * and devices beyond it are moved into max_group. This runs on a worker thread started from a
	 * delayed post.
	 */
	private void login_handler(List<LightBean> data_list,int max_group){
		// Rows with a group above max_group are skipped here; their devices are moved by the loop
		// below.
		for(LightBean item : data_list){
			if(item.group_id > max_group)
				continue;
			boolean flag = false;
			for(GroupInfo group_info : LightApp.getInstance().getGroupInfoList()){
				// Dongle, LC615 and interface items never match an existing group, so a GroupInfo
				// is added for them.
				if (item.product_id == 0x4a || item.product_id == 0x0F || UtilDeviceFW.isInterface(item.product_id)) {
					break;
				}
				if (group_info.getGroup_id() == item.group_id) {
				flag = true;
				break;
				}
			}
			if(!flag){
				GroupInfo group_info = new GroupInfo();
				group_info.setGroup_name(sList.get(item.group_id));
				group_info.setGroup_id(item.group_id);
				LightApp.getInstance().addGroup(group_info);
			}
			// Every non-0x4a device in a registered row's group is marked selected.
			for(DeviceBean device_item : MeshService.getInstance().API_get_list()){
				if(device_item.productId == 0x4a || device_item.groupId != item.group_id)
					continue;

				if(!FileSpUtils.getInstance(gContext).getGroupInfo("6").contains(device_item.getBtAddrStr())) {
					FileSpUtils.getInstance(gContext).insertGroup("6", device_item.getBtAddrStr());
				}
				FileSpUtils.getInstance(gContext).deleteGroupInfo("5",device_item.getBtAddrStr());
			}
		}

		// devices in groups beyond max_group are moved into max_group, one at a time
		for(DeviceBean device_item : MeshService.getInstance().API_get_list()){
			if(device_item.productId == 0x4a || device_item.groupId <= max_group)
				continue;

			// Checked before each device. A disconnect or mesh-info change during the batch ends
			// it with the error dialog (message 1, arg1 2).
			if(isNeedStopSharing){
				progress = -1;
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = 2;
				handler.sendMessage(msg);
				break;
			}

			// The 12-byte command is the phone's own 4-byte virtual address, 0x30, six zero bytes,
			// and max_group in the last byte.
			byte[] cmd = new byte[12];
			byte[] phoneId = new byte[6];
			for(int i = 0 ;i < 6 ;i ++)
				phoneId[i] = (byte)0;

			cmd[0] = MeshService.own_vAddr[0];
			cmd[1] = MeshService.own_vAddr[1];
			cmd[2] = MeshService.own_vAddr[2];
			cmd[3] = MeshService.own_vAddr[3];
			cmd[4] = (byte)0x30;
			System.arraycopy(phoneId, 0, cmd, 5, 6);
			cmd[11] = (byte)max_group;
			final byte[] data_event = MeshCommon.makeDataEventLocalCmd2(
					(device_item).getvAddr(),
					(byte) 0x20, cmd);
			if(MainController.Tiger_mode){
				MeshService.getInstance().API_send_user_defined_data(device_item.getvAddr(), (byte) 0x20, cmd);
			}else {
				PlMeshPeripheral.getInstance().sendBtData(data_event);
			}
			// The cached group is updated before the reply arrives, so the reply check in
			// MeshResponse compares against max_group.
			device_item.groupId = max_group;
			MeshService.get_group_id(device_item.vAddr);
			// The worker moves on only when lockThread(3) returns true. Then progress goes up and
			// message 2 refreshes the bar; otherwise the batch ends with the error dialog.
			if(lockThread(3)) {
				progress++;
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}else{
				progress = -1;
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = 2;
				handler.sendMessage(msg);
				break;
			}

			// The moved device is stored again under max_group and marked selected, after the
			// reply has been received.
			FileSpUtils.getInstance(this).delete("userinfo",device_item.btAddrStr);
			FileSpUtils.getInstance(this).insertUserInfo("userinfo",device_item.btAddrStr, "" + max_group , ""+(int)device_item.productId,device_item.ver);

			if(!FileSpUtils.getInstance(gContext).getGroupInfo("6").contains(device_item.getBtAddrStr())) {
				FileSpUtils.getInstance(gContext).insertGroup("6", device_item.getBtAddrStr());
			}
			FileSpUtils.getInstance(gContext).deleteGroupInfo("5",device_item.getBtAddrStr());
		}
	}
	/**
	 * Rows registered by login_handler, appended for other screens to read; it is not cleared
	 * here.
	 */
	public static List<LightBean> log_list = new ArrayList<>();
	public static boolean only_group_flag = true;
	/**
	 * Group names indexed by group number. The last entry is always the "new group" label added by
	 * updateDeviceGroup.
	 */
	private List<String> sList;
	/**
	 * Runs on the main thread, so the worker thread can drive the dialogs. Message 1 shows the
	 * confirm or error dialog; message 2 shows the load dialog and finishes at 100%.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					final int flag = msg.arg1;
						final View group_max_view = LayoutInflater.from(LightAlreadyLogActivity.this).inflate(R.layout.dialog_group_max_remind, null);
						final TextView content_tv = (TextView) group_max_view.findViewById(R.id.txt_dialog_cancel_content);
						final TextView yes_tv = (TextView) group_max_view.findViewById(R.id.txt_dialog_cancel_ok);
						final TextView no_tv = (TextView) group_max_view.findViewById(R.id.txt_dialog_cancel);
						// arg1 1 is the over-40 confirmation and offers a cancel button. Any other
						// value is the batch error, which first closes the load dialog and offers
						// only OK.
						if (flag == 1) {
							content_tv.setText(getResources().getText(R.string.dialog_group_max_remind_content3));
							no_tv.setVisibility(View.VISIBLE);
						} else {
							if (dialog_load != null) {
								if (dialog_load.isShowing()) {
									dialog_load.dismiss();
								}
							}
							content_tv.setText(getResources().getText(R.string.dialog_group_max_remind_content6));
							no_tv.setVisibility(View.GONE);
						}
						final AlertDialog.Builder builder_group_max = new AlertDialog.Builder(LightAlreadyLogActivity.this);
						builder_group_max.setView(group_max_view);
						builder_group_max.setCancelable(false);
						final AlertDialog cancel_dialog = builder_group_max.create();
						cancel_dialog.show();
						Window dialogWindow = cancel_dialog.getWindow();
						WindowManager.LayoutParams p = dialogWindow.getAttributes();
						int[] screenSize = ScreenUtils.getScreenSize(LightAlreadyLogActivity.this);
						p.width = screenSize[0] * 9 / 10;
						dialogWindow.setAttributes(p);
						yes_tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								cancel_dialog.dismiss();
								// Confirming starts the batch. isSharing is set first so replies
								// and list events are routed to the worker.
								if(flag == 1){
									isSharing = true;
									final List<LightBean> light_send_list = myadapter.get_list();
									// Sorting by ascending group_id makes the row at index 39 the
									// 40th lowest group. The adapter's own list is sorted in
									// place.
									Collections.sort(light_send_list, new Comparator<LightBean>() {
										@Override
										public int compare(LightBean o1, LightBean o2) {
											if(o1.group_id > o2.group_id){
												return 1;
											}else if(o1.group_id == o2.group_id){
												return 0;
											}else{
												return -1;
											}
										}
									});
									// Example: 45 rows with groups 0 to 44 give max_group 39, and
									// devices in groups 40 to 44 are counted. Index 39 exists
									// because this path only starts when there are more than 40
									// rows.
									final int max_group = light_send_list.get(39).group_id;
									groupCount = 0;
									progress = 0;
									for(DeviceBean dev : MeshService.getInstance().API_get_list()){
										if(dev.productId == 0x4a || dev.groupId <= max_group)
											continue;
										groupCount ++ ;
									}
									Message msg = new Message();
									msg.what = 2;
									handler.sendMessage(msg);
									// The worker starts one second after the load dialog is shown.
									// It runs off the main thread because it waits on each device
									// reply.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											new Thread(new Runnable() {
												@Override
												public void run() {
													login_handler(light_send_list,max_group);
												}
											}).start();
										}
									},1000);
								}
								else {
									// After the error dialog, OK still saves the first-run flags
									// and opens MainController with the lists as they stand.
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putBoolean("isFirst", false);
									editor.commit();
									LightLoginChooseActivity.isFirstLog = false;
									SharedPreferences.Editor editor1 = sharedPreferences.edit();
									editor1.putBoolean("isShare", true);
									editor1.commit();
									MeshService.selected_mac_list = FileSpUtils.getInstance(LightAlreadyLogActivity.this).getGroupInfo("6");
									MeshService.unselected_mac_list = FileSpUtils.getInstance(LightAlreadyLogActivity.this).getGroupInfo("5");
									MainController.ble_dev_update_select_info();

									isNeedStopSharing = false;
									isSharing = false;
									active = false;
									dialog_load.dismiss();
									MainController.isNeedCloseMenu = true;
									Intent intent = new Intent();
									intent.setClass(LightAlreadyLogActivity.this, MainController.class);
									startActivity(intent);
									LightAlreadyLogActivity.this.finish();
								}
							}
						});
						// Cancel only clears isSharing; no devices have been changed at this
						// point.
						no_tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								isSharing = false;
								cancel_dialog.dismiss();
							}
						});

					break;
				}
				case 2: {
					// The load dialog is built once and reused for every progress message.
					if (load_view == null) {
						load_view = LayoutInflater.from(LightAlreadyLogActivity.this).inflate(R.layout.dialog_load, null);
						builder_load = new AlertDialog.Builder(LightAlreadyLogActivity.this);
						builder_load.setView(load_view);
						dialog_load = builder_load.create();
						dialog_load.setCancelable(false);
						((TextView)load_view.findViewById(R.id.txt_set_group)).setText(getResources().getString(R.string.menu_light_set_load));
						progressBar = (ProgressBar) load_view.findViewById(R.id.pb_load);
						tv_load_progress = (TextView) load_view.findViewById(R.id.tv_load_progress);
					}

					dialog_load.show();
					Window dialogWindow = dialog_load.getWindow();
					WindowManager.LayoutParams p = dialogWindow.getAttributes();
					int[] screenSize = ScreenUtils.getScreenSize(LightAlreadyLogActivity.this);
					p.width = screenSize[0] * 9 / 10;
					dialogWindow.setAttributes(p);
					// When progress reaches groupCount, the bar shows 100 and the flags and MAC
					// lists are saved one second later, before MainController opens.
					if (progress >= groupCount) {
						progressBar.setProgress(100);
						tv_load_progress.setText("100/100");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putBoolean("isFirst", false);
								editor.commit();
								LightLoginChooseActivity.isFirstLog = false;
								SharedPreferences.Editor editor1 = sharedPreferences.edit();
								editor1.putBoolean("isShare", true);
								editor1.commit();
								MeshService.selected_mac_list = FileSpUtils.getInstance(LightAlreadyLogActivity.this).getGroupInfo("6");
								MeshService.unselected_mac_list = FileSpUtils.getInstance(LightAlreadyLogActivity.this).getGroupInfo("5");
								MainController.ble_dev_update_select_info();

								isNeedStopSharing = false;
								isSharing = false;
								active = false;
								dialog_load.dismiss();
								MainController.isNeedCloseMenu = true;
								Intent intent = new Intent();
								intent.setClass(LightAlreadyLogActivity.this, MainController.class);
								startActivity(intent);
								LightAlreadyLogActivity.this.finish();
							}
						}, 1000);
					}
					// Progress is a rounded percentage; for example 3 of 8 devices gives 37.5,
					// shown as 38/100.
					int progress1 = Math.round((float) progress / groupCount * 100);
					progressBar.setProgress(progress1);
					tv_load_progress.setText(progress1 + "/100");
					break;
				}
			}
		}
	};
}
