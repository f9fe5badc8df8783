/*
 * Adds or edits one timed light task. The launching intent carries the mode (16 to add, 32 to
 * edit) and, for editing, a serialized LightTask. The form is kept in fields: hour and minute from
 * a TimePickerDialog, a weekday bitmask built by seven checkboxes tagged 1<<i, and an executor
 * chosen from eight radio buttons split over two RadioGroups that act as one choice. Saving
 * creates or updates the row through an ORMLite Dao, then passes the task to TaskManager.run.
 * Deleting goes through the base-class dialog: it removes the row, cancels the task by ID and
 * closes two seconds later. onCreate builds the controls; onResume refills them from the edited
 * task.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;

import jp.co.elrelin.smt.remote03.act.StorageActivity;
import jp.co.elrelin.smt.remote03.func.TaskManager;
import jp.co.elrelin.smt.remote03.func.Utils;
import jp.co.elrelin.smt.remote03.sqlite.LightTask;
import jp.co.elrelin.smt.remote03.sqlite.StorageHelper;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;
import jp.tpadsz.ihome.singleradio.CustomCheckBox;
import jp.tpadsz.ihome.singleradio.CustomRadioButton;

import me.jessyan.autosize.utils.ScreenUtils;

/**
 * Timer modification page
 */
public class TimerEditorAct extends StorageActivity<StorageHelper>
                implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    public static final String BUNDLE_KEY_TIMER_ACTION = "timer-action";
    public static final String BUNDLE_KEY_TIMER_INTENT = "timer-intent";
    /**
     * Values for BUNDLE_KEY_TIMER_ACTION; when the extra is missing, action becomes -1 and
     * saveTimer returns ERROR_SAVE_LIGHT_TIMER_ACTION.
     */
    public static final int BUNDLE_VALUE_TIMER_ACTION_ADD = 16;
    public static final int BUNDLE_VALUE_TIMER_ACTION_EDITOR = 32;

    /**
     * Results of saveTimer are 0 on success or one of these negatives; onClick reacts only to the
     * format and scene codes.
     */
    public static final int ERROR_SAVE_LIGHT_TIMER_ACTION = -1;
    public static final int ERROR_SAVE_LIGHT_TIMER_FORMAT = -2;
    public static final int ERROR_SAVE_LIGHT_TIMER_SQLITE = -3;
    public static final int ERROR_SAVE_LIGHT_TIMER_SENCE = -4;


    private TaskManager mTaskManager;

    // Light timing time
    private EditText timeTriggerEdit;
    // Trigger time in milliseconds
    private long trigger;
    // Weekday repeat value
    private int repeateWeek;
    // Scene type execution
    private LightTask.Excutor excutor;
    // Titlebar button
    private ImageButton btn_return,
                        btn_save,
                        btn_del,
                        btn_add;
    // Page title
    private TextView txt_title;
    // Executor radio groups
    private RadioGroup radiogp_runn,
                    radiogp_scene;

    // Persistent operating objects
    private Dao<LightTask, Integer> timer_dao = null;

    /**
     * In edit mode this is the task from the intent; in add mode it is null until saveTimer
     * creates one.
     */
    private LightTask ltime;
    private int action;


    /**
     * Index i matches RES_CCB_REPEATE_IDS, Monday to Sunday, and holds weekday bit 1<<i.
     */
    private CustomCheckBox[] ccbs = new CustomCheckBox[7];
    /**
     * Index i matches RES_CRB_INTENT_IDS and is tagged with LightTask.Excutor.values()[i], so the
     * order of the enum constants must follow the order of the radio IDs.
     */
    private CustomRadioButton[] crb_intents = new CustomRadioButton[8];

    /**
     * Used only to read the current time as the default in initControllers.
     */
    private Calendar c = Calendar.getInstance();

    /**
     * Weekday checkBox resource ID
     */
    public static final int[] RES_CCB_REPEATE_IDS = {
            R.id.check_timer_edit_monday,
            R.id.check_timer_edit_tuesday,
            R.id.check_timer_edit_wednesday,
            R.id.check_timer_edit_thursday,
            R.id.check_timer_edit_friday,
            R.id.check_timer_edit_saturday,
            R.id.check_timer_edit_sunday
    };

    /**
     * Executor radio resource ID
     */
    public static final int[] RES_CRB_INTENT_IDS = {
            R.id.radio_timer_edit_nightlight,
            R.id.radio_timer_edit_allon,
            R.id.radio_timer_edit_alloff,
            R.id.radio_timer_edit_scene_1,
            R.id.radio_timer_edit_scene_2,
            R.id.radio_timer_edit_scene_3,
            R.id.radio_timer_edit_scene_4,
            R.id.radio_timer_edit_scene_5,
    };

    /**
     * Makes the two RadioGroups act as one choice: checking a button clears the other group and
     * stores its tagged executor.
     */
    private CompoundButton.OnCheckedChangeListener radio_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton,
                                     boolean b) {
            // clearCheck calls this listener again with b false for the cleared button; that call
            // is ignored, so excutor keeps the new choice.
            if(b) {
                LightTask.Excutor mExcutor = (LightTask.Excutor) compoundButton.getTag();
                // This works only when each radio button is a direct child of its RadioGroup.
                if(compoundButton.getParent() == radiogp_runn){
                    radiogp_scene.clearCheck();
                }else{
                    radiogp_runn.clearCheck();
                }
                excutor = mExcutor;
            }
        }
    };

    /**
     * Time picked in the TimePicker
     */
    int temp_hour, temp_min;

    /**
     * View.OnClickListener
     */
    private View.OnClickListener action_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.actionbar_timer_return:
                    finish();
                    break;
                case R.id.actionbar_timer_del:
                    showEditor();
                    break;
            }
        }
    };

    /**
     * TimePickerDialog.OnTimeSetListner
     */
    private TimePickerDialog.OnTimeSetListener timer_callback = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker timePicker,
                              int hour,
                              int minute) {
            // saveTimer reads these fields; the edit text only shows the time, for example 7 and 5
            // become "07:05".
            temp_hour = hour;
            temp_min = minute;
            timeTriggerEdit.setText(String.format("%02d:%02d", hour, minute));
        }
    };

    /**
     * Initial page parameters
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_timer_editor);
        mTaskManager = TaskManager.getInstance(getApplicationContext());
        timer_dao = obtainDao();
        // -1 marks a missing mode, which saveTimer rejects.
        action = getIntent().getIntExtra(BUNDLE_KEY_TIMER_ACTION, -1);
        // Null in add mode; setControllerValues then returns early.
        ltime = (LightTask) getIntent().getSerializableExtra(BUNDLE_KEY_TIMER_INTENT);
        // Must run before onResume, because setControllerValues reads the arrays and tags filled
        // here.
        initControllers();
        buildDialog(R.layout.dialog_timer_confirm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the form is reset to the values stored in ltime.
        setControllerValues();
    }

    /**
     * Initial Top menu
     * @return
     */
    @Override
    protected View inflateLayoutView() {
        View actionbar = getLayoutInflater().inflate(R.layout.actionbar_layout_timer, null);

        btn_return = (ImageButton) actionbar.findViewById(R.id
                .actionbar_timer_return);
        btn_add = (ImageButton) actionbar.findViewById(R.id
                .actionbar_timer_add);
        btn_del = (ImageButton) actionbar.findViewById(R.id
                .actionbar_timer_del);
        txt_title = (TextView) actionbar.findViewById(R.id
                .txt_timer_title);

        /**
         * Initialize the page according to the operation of the current page
         */
        txt_title.setText((action == BUNDLE_VALUE_TIMER_ACTION_EDITOR) ?
                getResources().getString(R.string.menu_title_timer) :
                getResources().getString(R.string.menu_title_timer_edit));

        btn_add.setVisibility(View.GONE);
        // Delete is offered only in edit mode; the add button is always hidden.
        btn_del.setVisibility((action == BUNDLE_VALUE_TIMER_ACTION_EDITOR) ? View.VISIBLE : View.GONE);

        btn_return.setOnClickListener(action_listener);
        btn_del.setOnClickListener(action_listener);

        return actionbar;
    }

    /**
     * checkBox Listener
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The tag is the weekday bit set in initControllers. Example: checking Monday (1) and
        // Wednesday (4) gives 5; unchecking Monday gives 5 & ~1 = 4.
        int week = Integer.parseInt(compoundButton.getTag().toString());
        repeateWeek = b? (repeateWeek | week) : (repeateWeek & ~week);
        LogUtil.e("==", "repeateWeek -- " + repeateWeek);
    }

    /**
     * Click the save button
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btn_timer_edit_save: {
                try
                {
                    // Only 0 runs and closes; other results keep the screen open.
                    switch(saveTimer())
                    {
                        case 0: {
                            printf("Save light task successfully!!!");
                            // In add mode ltime is the task just created by saveTimer, so the new
                            // task is the one scheduled.
                            mTaskManager.run(ltime);
                            finish();
                        }
                        break;
                        // exception occurs
                        case ERROR_SAVE_LIGHT_TIMER_FORMAT: {
                            toastDisplay("Time format error !!");
                        }
                        break;

                        case ERROR_SAVE_LIGHT_TIMER_SENCE:{
                            toastDisplay(getResources().getString(R.string.timer_hint));
                        }
                        break;
                    }
                }catch(SQLException e)
                {
                    printf("Save light task failed!!!!!");
                }
            }
            break;
        }
    }

    /**
     * Delete confirmed in the dialog
     */
    @Override
    protected void onDialogConfirm(View dialog) {
        super.onDialogConfirm(dialog);

        try
        {
            // If the delete throws, the task is not cancelled and the screen stays open.
            delTimer();
            printf("Delete light time successfully!!!");
            mTaskManager.cancel(ltime.getTaskId());
            showConfirm();
        }catch(SQLException e)
        {
            printf("Delete light time failed!!!");
        }
    }

    /**
     * Initial control object
     */
    void initControllers() {

        radiogp_runn = (RadioGroup) findViewById(R.id.radiogp_timer_edit_runn);
        radiogp_scene = (RadioGroup) findViewById(R.id.radiogp_timer_edit_scene);

        for(int i = 0; i < ccbs.length; i++) {
            ccbs[i] = (CustomCheckBox) findViewById(RES_CCB_REPEATE_IDS[i]);
            // The bits are 1 for Monday up to 64 for Sunday.
            ccbs[i].setTag(1 << i);
            ccbs[i].setOnCheckedChangeListener(this);
        }

        for(int i = 0; i < crb_intents.length; i++) {
            crb_intents[i] = (CustomRadioButton) findViewById(RES_CRB_INTENT_IDS[i]);
            // Requires at least eight Excutor constants.
            crb_intents[i].setTag(LightTask.Excutor.values()[i]);
            crb_intents[i].setOnCheckedChangeListener(radio_listener);
        }
        /**
         * Initial Trigger Point
         */
        timeTriggerEdit = (EditText) findViewById(R.id.edit_timer_edit_id);
        // TYPE_NULL keeps the soft keyboard from opening, so the time can only be set through the
        // picker.
        timeTriggerEdit.setInputType(InputType.TYPE_NULL);

        // A new task defaults to the current hour and minute.
        c.setTimeInMillis(System.currentTimeMillis());
        temp_hour = c.get(Calendar.HOUR_OF_DAY);
        temp_min = c.get(Calendar.MINUTE);

        timeTriggerEdit.setText(String.format("%02d:%02d", temp_hour, temp_min));
        timeTriggerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker = new TimePickerDialog(TimerEditorAct.this,
                        timer_callback, temp_hour, temp_min,
                        true);
                mTimePicker.show();

                // Add below to resize the selected dialog box
                Window mWindow = mTimePicker.getWindow();
                WindowManager.LayoutParams lp = mWindow.getAttributes();// Get the parameters
                // Width is 90% of the screen, in integer math: 1080 gives 972. It is applied after
                // show so that it acts on the window the dialog now uses.
                lp.width = ScreenUtils.getScreenSize(TimerEditorAct.this)[0] * 9 / 10; // Setting this Width
                mWindow.setAttributes(lp);
            }
        });

        /**
         * Click the save button
         */
        btn_save = (ImageButton) findViewById(R.id.btn_timer_edit_save);
        btn_save.setOnClickListener(this);
    }

    /**
     * Fill the controls from the timer being edited
     */
    void setControllerValues() {

        // In add mode the controls keep the defaults set in initControllers.
        if(ltime == null)return;

        /**
         * Get the initialization parameters
         */
        trigger = ltime.getTriggerMillions();
        repeateWeek = ltime.getWeekRepeate();
        excutor = ltime.getExcutor();

        // This local shadows the field c; it only splits the saved trigger into hour and minute
        // for the picker.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(trigger);
        temp_hour = c.get(Calendar.HOUR_OF_DAY);
        temp_min = c.get(Calendar.MINUTE);

        timeTriggerEdit.setText(Utils.Time.buildAbsTime(trigger));
        for(int i = 0; i < ccbs.length; i++) {
            int week = Integer.parseInt(ccbs[i].getTag().toString());
            // Example: repeateWeek 5 checks Monday and Wednesday. The listener this fires sets or
            // clears a bit that already matches, so repeateWeek stays the same.
            ccbs[i].setChecked((week & repeateWeek) > 0);
        }

        for(int i = 0; i < crb_intents.length; i++) {
            CustomRadioButton crb = crb_intents[i];
            LightTask.Excutor value = (LightTask.Excutor) crb.getTag();
            // Checking the matching button fires radio_listener, which clears the other group and
            // stores the same executor again.
            crb.setChecked( excutor == value);
        }
    }

    /**
     * Get the Dao object
     * @return
     */
    Dao<LightTask, Integer> obtainDao()
    {
        try
        {
            // The helper comes from StorageActivity; on SQLException this method returns null.
            Dao<LightTask, Integer> timer_dao = (Dao<LightTask, Integer>) getHelper().getDao(LightTask.class);
            return timer_dao;
        }catch (SQLException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Save Timed Information
     * @throws SQLException
     */
    int saveTimer() throws SQLException
    {
        if(action == -1) {
            return ERROR_SAVE_LIGHT_TIMER_ACTION;
        }
        // Built from the picker fields, not from the edit text.
        trigger = (Utils.Time.buildTriggerMillions(temp_hour, temp_min));
        LogUtil.e("TimerEditorAct", "temp_hour : " + temp_hour + "  ;  temp_min : " + temp_min);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(trigger);
        LogUtil.e("TimerEditorAct", "mHour : " + cal.get(Calendar.HOUR) + "  ;  mMinutes : " + cal.get(Calendar.MINUTE));
        switch(action) {
            case BUNDLE_VALUE_TIMER_ACTION_ADD: {
                LogUtil.e("TimerAct", "Add saveTimer: trigger -- " + trigger + " ; repeateWeek -- " + repeateWeek + " ; excutor -- " + excutor);
                // An executor is required only when adding; in edit mode it starts from the stored
                // task.
                if(excutor == null){
                    return ERROR_SAVE_LIGHT_TIMER_SENCE;
                }
                // Replaces ltime, so onClick passes the new task to TaskManager.run.
                this.ltime = new LightTask(trigger, repeateWeek, excutor);
                this.ltime.setUsed(true);
                this.timer_dao.create(ltime);
            }
            break;
            // Changes the task from the intent in place and writes it back as an update of its
            // row.
            case BUNDLE_VALUE_TIMER_ACTION_EDITOR: {
                LogUtil.e("TimerAct", "Edit saveTimer: trigger -- " + trigger + " ; repeateWeek -- " + repeateWeek + " ; excutor -- " + excutor);
                ltime.setTriggerMillions(trigger);
                ltime.setWeekRepeate(repeateWeek);
                ltime.setExcutor(excutor);
                ltime.setUsed(true);
                this.timer_dao.update(ltime);
            }
            break;
        }

        return 0;
    }

    /**
     * Delete alarm information
     */
    void delTimer() throws SQLException
    {
        // Deletes the task from the intent, so this is reachable only in edit mode, where the
        // delete button is shown.
        this.timer_dao.delete(ltime);
    }

    /**
     * Show the delete confirmation dialog
     */
    void showEditor() {
        /**
         * Show the dialog buttons
         */
        dialog_btn_cancel.setVisibility(View.VISIBLE);
        // showConfirm hides these buttons, so they are made visible each time the dialog opens.
        dialog_btn_confirm.setVisibility(View.VISIBLE);

        show();
    }

    /**
     * Confirm the deletion of this alarm
     */
    void showConfirm() {
        // The dialog stays up without buttons for 2000 ms, then the screen closes.
        post(new Runnable() {
            @Override
            public void run() {

                dismiss();
                // Return to the previous interface
                TimerEditorAct.this.finish();
            }
        }, 2000);

        /**
         * Hide the dialog buttons
         */
        dialog_btn_cancel.setVisibility(View.GONE);
        dialog_btn_confirm.setVisibility(View.GONE);
    }

    @Override
    public void meshConnected() {
    }
}
