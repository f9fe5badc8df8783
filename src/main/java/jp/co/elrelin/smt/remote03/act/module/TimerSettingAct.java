/*
 * Lists the stored timer tasks and lets the user switch each one on or off, add a task, or
 * long-press a row to edit it. onStart loads every LightTask row through the DAO into mLightTasks,
 * and onResume hands that list to the adapter. The adapter copies the list and builds a map from
 * row position to each task's used flag. Toggling a row's switch flips that map entry and the
 * task's flag, saves the task, and then either schedules it with TaskManager or cancels it by task
 * id. A TimerNoneRepeatEvent causes a delayed reload from the database, so the list picks up
 * changes made elsewhere.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.ralrirex.connectedmesh.lib.MeshService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.co.elrelin.smt.remote03.act.StorageActivity;
import jp.co.elrelin.smt.remote03.entity.TimerActivityConfig;
import jp.co.elrelin.smt.remote03.event.TimerNoneRepeatEvent;
import jp.co.elrelin.smt.remote03.func.TaskManager;
import jp.co.elrelin.smt.remote03.func.Utils;
import jp.co.elrelin.smt.remote03.sqlite.LightTask;
import jp.co.elrelin.smt.remote03.sqlite.StorageHelper;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

/**
 * Acts as its own long-click listener for the list, so holding a row opens the editor for that
 * row's task.
 */
public class TimerSettingAct extends StorageActivity<StorageHelper> implements AdapterView.OnItemLongClickListener {
	private static final String TAG = "TimerSettingAct";	

	private ListView list_timer_preview;
	
	private ImageButton btn_return;
	private ImageButton btn_add;
	private ImageButton btn_del;
	
	/**
	 * Fetched in onStart; the event reload and the switch clicks both use it, so they rely on
	 * onStart having run first.
	 */
	private Dao<LightTask, Integer> lightTaskDao;
	/**
	 * The activity's copy of all stored tasks. The adapter keeps a separate list, so long-click
	 * positions index this list, not the adapter's copy.
	 */
	private List<LightTask> mLightTasks;
	
	/**
	 * Shared scheduler, taken from the application context in onCreate.
	 */
	private TaskManager mTaskManager;
	
    /**
     * Routes taps from the action bar buttons wired in inflateLayoutView. Add opens the editor
     * with action code 16 and no task; return closes this screen.
     */
    private View.OnClickListener action_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.actionbar_timer_add:
                	goto_timer_editor(16, null);
                	break;
                	
                case R.id.actionbar_timer_return:
                	TimerSettingAct.this.finish();
                	break;
                	
                case R.id.actionbar_timer_del:
                	break;
                	
                default: break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		LogUtil.d(TAG, "onCreate");
		
		mTaskManager = TaskManager.getInstance(getApplicationContext());
		
		setContentView(R.layout.act_timer_setting);
				
		// The adapter must exist before onResume, which hands it the list loaded in onStart.
		mTimerSettingAdapter = new TimerSettingAdapter();
		
		list_timer_preview =(ListView)findViewById(R.id.list_timer_schedule_preview);
		list_timer_preview.setAdapter(mTimerSettingAdapter);
		list_timer_preview.setOnItemLongClickListener(this);
		
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }
	
	/**
	 * Starts TimerEditorAct with the action code under "timer-action". When a task is given, it is
	 * also passed as a Serializable under "timer-intent"; with a null task only the code is sent,
	 * as the add button does.
	 */
	void goto_timer_editor(int action, LightTask task) {
		Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("timer-action", action);
        
        if (task != null){
        	bundle.putSerializable("timer-intent", task);
        }
        intent.putExtras(bundle);
        
		intent.setClass(TimerSettingAct.this, TimerEditorAct.class);
		
		startActivity(intent);
		
	}

	/**
	 * After a two-second delay, re-queries every task and refreshes the adapter. It replaces
	 * mLightTasks as well, so long-click positions match the new rows.
	 */
	public void onEventMainThread(TimerNoneRepeatEvent event) {
		LogUtil.e(TAG, "onEventMainThread: TimerNoneRepeatEvent");
		
		// Reload the tasks after a short delay
		Handler handler = new Handler();
		// A Handler built with no arguments posts to the looper of the thread running this method,
		// so the reload and the adapter update run there too.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					// If the query throws, the stack trace is printed and the old list stays on
					// screen.
					mLightTasks = lightTaskDao.queryForAll();
					if (mTimerSettingAdapter != null) {
						mTimerSettingAdapter.setDatas(mLightTasks);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
		}, 2 * 1000);
	}

	/**
	 * Builds the custom action bar view. The delete button is hidden and gets no listener, so only
	 * return and add react to taps.
	 */
	@Override
	protected View inflateLayoutView() {
		View v = getLayoutInflater().inflate(R.layout.actionbar_layout_timer, null);
		
		btn_return = (ImageButton) v.findViewById(R.id.actionbar_timer_return);
		btn_add = (ImageButton) v.findViewById(R.id.actionbar_timer_add);
		btn_del = (ImageButton) v.findViewById(R.id.actionbar_timer_del);
		btn_del.setVisibility(View.GONE);
		
		btn_return.setOnClickListener(action_listener);
		btn_add.setOnClickListener(action_listener);
		
		return v;
	}
	
	/**
	 * Pushes the list loaded in onStart into the adapter. onStart runs before onResume, so tasks
	 * saved in the editor show up on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
			
		if (mTimerSettingAdapter != null)
			mTimerSettingAdapter.setDatas(mLightTasks);

	}

	/**
	 * Called once the mesh connection is up; closes the progress dialog opened in onRestart.
	 */
	@Override
	public void meshConnected() {
		dismissDialog();		
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// When this screen comes back and the static mesh connection flag is unset, shows a
		// progress dialog and reconnects; meshConnected dismisses the dialog.
		if (!MeshService.connection_st) {
			showDialog(this, "Connecting...");
			connectBleMesh();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			// The DAO is fetched and all tasks are re-queried on every start, so edits made in the
			// editor are reloaded when this screen returns.
			lightTaskDao = getHelper().getDao(LightTask.class);
			
			mLightTasks = lightTaskDao.queryForAll();
			
			// Logs -1 when the query returned null instead of a list.
			printf("Count of light task  =  %d ", (mLightTasks == null) ? -1 : mLightTasks.size());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

    TimerSettingAdapter mTimerSettingAdapter;
	/**
	 * Holds its own copy of the tasks plus a position-to-state map. The map is rebuilt on every
	 * setDatas, so its keys always refer to rows in the current copy.
	 */
	class TimerSettingAdapter extends BaseAdapter
	{
		/**
		 * Keyed by row position, not task id. set() unboxes the value it reads, so every displayed
		 * position needs an entry.
		 */
		private HashMap<Integer, Boolean> isSelected = new HashMap<>();
		
		/**
		 * Index i labels the day shown in txt_weeks[i] for i from 0 to 6; index 7 is shown for any
		 * day not in a task's repeat mask.
		 */
		final String[] weekStrs = getResources().getStringArray(R.array.jp_timer_item_repeates);
		
		ViewHolder mHolder;
		private List<LightTask> mLightTasks = new ArrayList<LightTask>();
		
		public TimerSettingAdapter()
		{
			
		}
		
		/**
		 * Replaces the contents of the adapter's own list rather than keeping the caller's
		 * reference. It then rebuilds the map from each task's used flag and redraws. For example,
		 * two tasks with used flags true and false give {0=true, 1=false}.
		 */
		public void setDatas(List<LightTask> tasks) {
			mLightTasks.clear();			
			mLightTasks.addAll(tasks);
			
	        isSelected.clear();
			
			initMap();
			
			notifyDataSetChanged();
		}	
		
		public void initMap()
	    {
	        for (int i = 0; i < mLightTasks.size(); i++) {
	        	getIsSelected().put(i, mLightTasks.get(i).isUsed());
	        }
	    }
		
		public HashMap<Integer, Boolean> getIsSelected() {
			return isSelected;
		}

		public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
			this.isSelected = isSelected;
		}

		@Override
		public int getCount() {
			return (mLightTasks == null) ? 0 : mLightTasks.size();
		}

		@Override
		public Object getItem(int index) {
			return mLightTasks.get(index);
		}

		@Override
		public long getItemId(int pos) {
			// Row ids are just positions, so the same task can get a different id after a reload.
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Views are inflated and looked up only for new rows; recycled rows reuse the holder
			// stored in their tag. mHolder is shared by the whole adapter, so set() and
			// setEnable() must run right after it is assigned here.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_timer_setting, null);
				mHolder = new ViewHolder();
				
				mHolder.txt_indicate = (TextView) convertView.findViewById(R.id.txt_timer_schedule_id);
				mHolder.txt_time = (TextView) convertView.findViewById(R.id.txt_timer_item_time);
				mHolder.txt_weeks[0] = (TextView) convertView.findViewById(R.id.txt_timer_item_monday);
				mHolder.txt_weeks[1] = (TextView) convertView.findViewById(R.id.txt_timer_item_tuesday);
				mHolder.txt_weeks[2] = (TextView) convertView.findViewById(R.id.txt_timer_item_wednesday);
				mHolder.txt_weeks[3] = (TextView) convertView.findViewById(R.id.txt_timer_item_thursday);
				mHolder.txt_weeks[4] = (TextView) convertView.findViewById(R.id.txt_timer_item_friday);
				mHolder.txt_weeks[5] = (TextView) convertView.findViewById(R.id.txt_timer_item_saturday);
				mHolder.txt_weeks[6] = (TextView) convertView.findViewById(R.id.txt_timer_item_sunday);
                mHolder.txt_scene = (ImageView) convertView.findViewById(R.id.txt_timer_item_runnable_scene);

				mHolder.img_intent = (ImageView) convertView.findViewById(R.id.img_timer_item_runnable);
				mHolder.img_repeate = (ImageView) convertView.findViewById(R.id.img_timer_item_repeate);
				mHolder.img_run = (ImageView)convertView.findViewById(R.id.img_timer_item_runnable);
                mHolder.img_scene = (ImageView)convertView.findViewById(R.id.img_timer_item_runnable_scene);
                mHolder.img_divider = (ImageView)convertView.findViewById(R.id.img_timer_schedule_divider);
                mHolder.layout_run = (LinearLayout) convertView.findViewById(R.id.layout_timer_time_runnable);
				mHolder.cb_switch = (CheckBox) convertView.findViewById(R.id.btn_timer_item_switch);
				
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			set(position);
			
			return convertView;
		}
	
		/**
		 * Greys out or restores every part of the row except the switch, which is never disabled,
		 * so a task that is off can still be turned back on.
		 */
		private void setEnable(boolean selected)
		{
			mHolder.img_repeate.setEnabled(selected);
			mHolder.img_scene.setEnabled(selected);
			mHolder.img_divider.setEnabled(selected);
			mHolder.img_run.setEnabled(selected);
            mHolder.img_run.setFocusable(selected);
			mHolder.txt_indicate.setEnabled(selected);
			mHolder.txt_time.setEnabled(selected);
            mHolder.txt_scene.setEnabled(selected);
			
			for (int i = 0; i < mHolder.txt_weeks.length; i++) {
				mHolder.txt_weeks[i].setEnabled(selected);
			}
			
		}
		
		/**
		 * Fills the row currently in mHolder from the task at this position and from that
		 * position's map entry.
		 */
		private void set(final int position) {
			final LightTask task = (LightTask) getItem(position);
			long time = task.getTriggerMillions();
			int weekRepeate = task.getWeekRepeate();
			LightTask.Excutor excutor = task.getExcutor();
			
			final boolean isselected = isSelected.get(position);
			
			// Row numbers are shown starting from one.
			mHolder.txt_indicate.setText(String.valueOf(position + 1));
			mHolder.txt_time.setText(Utils.Time.buildAbsTime(time));
			
			for (int i = 0; i < mHolder.txt_weeks.length; i++) {
				// Each day has its own bit in STATIC_REPEATE_WEEK. A nonzero AND with the task's
				// mask shows that day's label, otherwise the index-7 label. For example, a mask
				// holding only the bit at index 2 shows weekStrs[2] there and weekStrs[7] on the
				// other six days.
				mHolder.txt_weeks[i].setText(((TimerActivityConfig.STATIC_REPEATE_WEEK[i] & weekRepeate) > 0) ? weekStrs[i] : weekStrs[7]);
			}

			// All-off, all-on and night-light tasks show one icon in img_run and hide the scene
			// layout. Scene tasks do the reverse and pick the numbered scene icon. The map state
			// chooses which drawable variant is used.
			switch (excutor) {
			case INTENT_ALL_OFF:
			    mHolder.img_run.setImageResource(
			            isselected ? R.drawable.ic_timer_runnable_alloff_normal :
			                         R.drawable.ic_timer_runnable_alloff_disable);
                mHolder.layout_run.setVisibility(View.GONE);
                mHolder.img_run.setVisibility(View.VISIBLE);
				break;
			case INTENT_ALL_ON:
                mHolder.img_run.setImageResource(
		                isselected ? R.drawable.ic_timer_runnable_allon_normal :
                                     R.drawable.ic_timer_runnable_allon_disable);
                mHolder.layout_run.setVisibility(View.GONE);
                mHolder.img_run.setVisibility(View.VISIBLE);
				break;
			case INTENT_NIGHT_LIGHT:
                mHolder.img_run.setImageResource(
                        !isselected ? R.drawable.ic_timer_runnable_night_normal :
                                      R.drawable.ic_timer_runnable_night_disable);
                mHolder.layout_run.setVisibility(View.GONE);
                mHolder.img_run.setVisibility(View.VISIBLE);
				break;
			case INTENT_SCENE_1:
			    mHolder.layout_run.setVisibility(View.VISIBLE);
                mHolder.img_run.setVisibility(View.GONE);
                mHolder.txt_scene.setImageResource(
                        !isselected ? R.drawable.icon_radio_scene1_selected :
                                      R.drawable.icon_radio_scene1_normal);
				break;
			case INTENT_SCENE_2:
                mHolder.layout_run.setVisibility(View.VISIBLE);
                mHolder.img_run.setVisibility(View.GONE);
                mHolder.txt_scene.setImageResource(
                        !isselected ? R.drawable.icon_radio_scene2_selected :
                                      R.drawable.icon_radio_scene2_normal);
				break;
			case INTENT_SCENE_3:
                mHolder.layout_run.setVisibility(View.VISIBLE);
                mHolder.img_run.setVisibility(View.GONE);
                mHolder.txt_scene.setImageResource(
                        !isselected ? R.drawable.icon_radio_scene3_selected :
                            R.drawable.icon_radio_scene3_normal);
				break;
			case INTENT_SCENE_4:
				mHolder.layout_run.setVisibility(View.VISIBLE);
                mHolder.img_run.setVisibility(View.GONE);
                mHolder.txt_scene.setImageResource(
                        !isselected ? R.drawable.icon_radio_scene4_selected : 
						              R.drawable.icon_radio_scene4_normal);
				break;
			case INTENT_SCENE_5:
				mHolder.layout_run.setVisibility(View.VISIBLE);
                mHolder.img_run.setVisibility(View.GONE);
                mHolder.txt_scene.setImageResource(
                        !isselected ? R.drawable.icon_radio_scene5_selected :
                                      R.drawable.icon_radio_scene5_normal);
                break;
			default:
				break;
			}
			
			// Runs after the icons are chosen, so the whole row reflects the task's on/off state.
			setEnable(isselected);
			
			mHolder.cb_switch.setChecked(isselected);
            mHolder.cb_switch.setButtonDrawable(
                    !isselected ? R.drawable.ic_timer_item_switch_off :
                                  R.drawable.ic_timer_item_switch_on);

            // Clears any listener left from an earlier bind of this recycled view before new ones
            // are attached. The replacement listener does nothing, so toggling goes only through
            // the click handler.
            mHolder.cb_switch.setOnCheckedChangeListener(null);
            
			// Each bind installs a fresh click listener that captures this row's position and
			// task. A recycled view therefore never toggles the task it showed before.
			mHolder.cb_switch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    boolean flaged = false;
					// Flips the map entry and the task's used flag together, so the redraw from
					// notifyDataSetChanged shows the new state.
					if(isSelected.get(position))
					{
						isSelected.put(position, false);
						setIsSelected(isSelected);
						flaged = false;
						task.setUsed(false);
					}else{
						isSelected.put(position,true);
						setIsSelected(isSelected);
						flaged = true;
						task.setUsed(true);
					}
					
					try {
						// The new state is saved first. If the update throws, nothing is scheduled
						// or cancelled and the list is not redrawn, but the map entry and the task
						// flag stay flipped.
						lightTaskDao.update(task);
						
						if (flaged) {
						    //consider the repeate statement.
						    if (task.getWeekRepeate() <= 0) {
						        Calendar absTime = Calendar.getInstance();
						        absTime.setTimeInMillis(task.getTriggerMillions());
						        
						        LogUtil.e(TAG, "Task Time Run -- day : " + 
                                        absTime.get(Calendar.DAY_OF_YEAR) + "  hour : " +
                                            absTime.get(Calendar.HOUR_OF_DAY) + "  minute : " +
                                                absTime.get(Calendar.MINUTE));

						        Calendar calendar = Calendar.getInstance();
						        
						        calendar.set(Calendar.HOUR_OF_DAY, absTime.get(Calendar.HOUR_OF_DAY));
						        calendar.set(Calendar.MINUTE, absTime.get(Calendar.MINUTE));
						        calendar.set(Calendar.SECOND, 0);
						        
	                            LogUtil.e(TAG, "Task Time Run 2 -- day : " + 
	                                    calendar.get(Calendar.DAY_OF_YEAR) + "  hour : " +
	                                     calendar.get(Calendar.HOUR_OF_DAY) + "  minute : " +
	                                      calendar.get(Calendar.MINUTE));

	                            task.setTriggerMillions(calendar.getTimeInMillis());
						    }

							// Turning a task on hands it to the scheduler; turning it off cancels
							// it by its task id.
							mTaskManager.run(task);
						} else {
							mTaskManager.cancel(task.getTaskId());
						}
						
						notifyDataSetChanged();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			});
				
			mHolder.cb_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Toggling is handled by the click listener
				}
			});
		}
	}
	
	/**
	 * One holder per inflated row. getView fills txt_weeks in the same order as weekStrs, and both
	 * img_intent and img_run are looked up from the same view id.
	 */
	static class ViewHolder {
		public TextView txt_indicate;
		public TextView txt_time;
		public TextView[] txt_weeks=new TextView[7];
        public ImageView txt_scene;
		public ImageView img_repeate;
		public ImageView img_run;
		public ImageView img_scene;
		public ImageView img_divider;
		public LinearLayout layout_run;
		public ImageView img_intent;
		public CheckBox cb_switch;
	}
	
	/**
	 * Opens the editor with action code 32 and the held task, and returns true so the long press
	 * is consumed. position indexes the activity's mLightTasks, not the adapter's copy.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
	    LightTask task = mLightTasks.get(position);
        if (task != null) {
            goto_timer_editor(32, task);
        }
		return true;
	}
	
	
}
