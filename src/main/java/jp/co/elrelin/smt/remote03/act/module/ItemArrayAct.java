/*
 * Lets the user reorder either group items (type 0) or lights (type 1), chosen by the "type"
 * extra, in a drag-sort list whose adapter starts with LightApp's lists. Drops move one entry
 * within the adapter, and a LightItemArrayEvent replaces the adapter's contents. Save copies the
 * final order into LightApp's name lists and writes them as JSON to the "first_pref" preferences.
 * onCreate registers with EventBus and onDestroy unregisters. For type 0 the back key is consumed,
 * so that screen closes only through cancel, save or the edit title.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.adapter.AMDragRateAdapter;
import jp.co.elrelin.smt.remote03.act.adapter.AMDragRateAdapter_light;
import jp.co.elrelin.smt.remote03.act.view.dragview.DragSortListView;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.guide.EditActivity;
import jp.co.elrelin.smt.remote03.guide.LightBean;
import jp.co.elrelin.smt.remote03.utils.LightItemArrayEvent;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class ItemArrayAct extends FragmentActivity {

	private DragSortListView listView;
	private List<LightItem> mItems;
	private List<LightBean> lightBeenList;
	private AMDragRateAdapter adapter;
	/**
	 * Read from the intent, -1 when absent; 0 and 1 pick an adapter, and other values create none.
	 */
	private int type;
	private AMDragRateAdapter_light adapter_light;
	private TextView liner_array_cancel, liner_array_save,liner_array_title;
	private TextView txt_light_title_edit_array;
	private ImageView img_light_liner_array;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_item_array);
		lightBeenList = new ArrayList<>();
		type = getIntent().getIntExtra("type", -1);
		EventBus.getDefault().register(this);
		initView();
	}

	private void initView() {
		listView = ((DragSortListView) findViewById(R.id.dslvList));
		listView.setDropListener(onDrop);
		listView.setRemoveListener(onRemove);

		liner_array_cancel = findViewById(R.id.liner_array_cancel);
		liner_array_save = findViewById(R.id.liner_array_save);
		liner_array_title = findViewById(R.id.liner_array_title);
		txt_light_title_edit_array = findViewById(R.id.txt_light_title_edit_array);

		// For type 1 the edit title is only dimmed and gets no click handler; other types open
		// EditActivity and close this screen.
		if(type == 1) {
			txt_light_title_edit_array.setAlpha(0.5f);
		} else {
			txt_light_title_edit_array.setAlpha(1.0f);

			txt_light_title_edit_array.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ItemArrayAct.this, EditActivity.class);
					startActivity(intent);
					finish();
				};
			});
		}

		img_light_liner_array = findViewById(R.id.img_light_liner_array);
		img_light_liner_array.setAlpha(0.5f);

		if(type == 0) {
			adapter = new AMDragRateAdapter(this);
			listView.setAdapter(adapter);
			listView.setDragEnabled(true);
			adapter.setDatas(LightApp.getInstance().getmItems());
		} else if(type == 1) {
			adapter_light = new AMDragRateAdapter_light(this);
			listView.setAdapter(adapter_light);
			listView.setDragEnabled(true);
			adapter_light.setDatas(LightApp.getInstance().getLightBeanArrayList());
		}


		liner_array_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		liner_array_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(type == 0) {
					// The group name list is cleared and refilled in the adapter's order, and each
					// item's index becomes its position, so three items get 0, 1 and 2.
					LightApp.getInstance().getGroupNameList().clear();
					mItems = adapter.getDatas();
					int index = 0;
					for (LightItem i : mItems) {
						LogUtil.e("ItemArrayAct", i.getName());
						i.setIndex(index);
						LightApp.getInstance().getGroupNameList().add(i.getName());
						index++;
					}
				} else {
					// Lights are refilled in displayed order too, but every bean's index is set to
					// 0, so the new order is carried by the position of each name in the light
					// list.
					LightApp.getInstance().getLightArrayList().clear();
					lightBeenList = adapter_light.getDatas();
					for (LightBean i : lightBeenList) {
						LogUtil.e("ItemArrayAct", i.getName());
						i.setIndex(0);
						LightApp.getInstance().getLightArrayList().add(i.getName());
					}
				}

				Gson gson = new Gson();
				//通过gson对象对要保存的数据进行转换
				SharedPreferences share = getSharedPreferences("first_pref", MODE_PRIVATE);
				// mItems is set only on the type 0 path, so "item" is written only there.
				// Each key is written with a separate synchronous commit, so every key written is
				// stored before finish.
				if (type == 0) {
					String json = gson.toJson(mItems);
					share.edit().putString("item", json).commit();
				}

				// group and light are written for both types from whatever LightApp holds now, so
				// the list the current type did not touch is saved as it was.
				String json_group = gson.toJson(LightApp.getInstance().getGroupNameList());
				share.edit().putString("group", json_group).commit();

				String json_light = gson.toJson(LightApp.getInstance().getLightArrayList());
				share.edit().putString("light", json_light).commit();

				finish();
			}
		});
	}

	// 拖动排序
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Moves by removing, then inserting at the target index: A,B,C,D with from 0 and to 2
			// becomes B,C,D after removal and B,C,A,D after insertion.
			if (from != to) {
                LogUtil.e("==", "drop: from " + from + "  ; to " + to);
				if(type == 0) {
					LightItem item = (LightItem) adapter.getItem(from);
					adapter.remove(from);
					adapter.insert(item, to);
				} else if(type == 1) {
					LightBean item = (LightBean) adapter_light.getItem(from);
					adapter_light.remove(from);
					adapter_light.insert(item, to);
				}
			}
		}
	};

	// 移除时仅记录日志
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
            LogUtil.e("==", "remove: which " + which);
		}
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	/**
	 * 更新数据
	 */
	public void onEventMainThread(LightItemArrayEvent event) {
		// Replaces the adapter contents for the current type; other types ignore the event.
		if(type == 0) {
			adapter.setDatas(event.getLightItemList());
		} else if(type == 1) {
			adapter_light.setDatas(event.getLightBeanList());
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes back for type 0; type 1 and every other type get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK&&type == 0) {
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK&&type == 1){
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
