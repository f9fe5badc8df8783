package jp.co.elrelin.smt.remote03.act.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ypy.eventbus.EventBus;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.view.BluetoothControlView;
import jp.co.elrelin.smt.remote03.guide.DeviceGroup;
import jp.co.elrelin.smt.remote03.guide.LinkEvent;
import jp.co.elrelin.smt.remote03.guide.SensorBean;
import jp.co.elrelin.smt.remote03.utils.ColorBallControl;
import jp.co.elrelin.smt.remote03.utils.ColorControl;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class SensorLightControlAct extends Activity implements View.OnTouchListener{
    private SensorBean sensorBean;
    private TextView tv_name;
    private ImageView iv_up;
    private ImageView iv_down;
    private ImageButton btn_memery;
    private CheckBox btn_change_color;
    private BluetoothControlView bluetoothControlView;
    private ImageView iv_ln;
    private ImageView iv_rgb;
    private ImageView img_on;
    private ImageView img_off;
    private View line_ln;
    private View line_rgb;
    private LinearLayout ll_memery;
    private LinearLayout ll_change_color;
    private RelativeLayout picker_view;
    private String TAG = "SensorLightControlAct";
    private LinearLayout ll_1;
    private LinearLayout ll_2;
    private TextView tv_next;
    private TextView tv_time;
    private TextView tv_hint;
    private ImageView iv_alert;
    /**
     * True when at least one linked group reports rgb_flag == 1; set once by checkRGB and used to
     * show or hide the RGB tab.
     */
    private boolean rgb_flag = false;
    private boolean wait_rgb_flag = false;
    /**
     * False while the wait colour is being edited and true after the first tap on tv_next; every
     * colour handler branches on it to pick the wait or run fields.
     */
    private boolean next_flag = false;
    /**
     * Toggled by the alert icon and saved as 1 or 0 in pLight_alert_onoff.
     */
    private boolean alert_flag = false;
    /**
     * Hold time in seconds; the initial 5 matches index 0 in changeTime, so saving without
     * touching the time stores 5.
     */
    private int time = 5;
    /**
     * Index 0..7 into the time table in changeTime; it wraps in both directions.
     */
    private int time_number = 0;
    private int color_x = 0;
    /**
     * (10, 10) is the wait default, and the img_on handler treats that exact pair as "not yet
     * chosen".
     */
    private int light_wait_x = 10;
    private int light_wait_y = 10;
    /**
     * (0, 0) is the run default, and the img_on handler treats that pair as "not yet chosen".
     */
    private int light_run_x = 0;
    private int light_run_y = 0;
    private Handler mHandler = new Handler();
    /**
     * Static, so they outlive an instance of this screen; onCreate resets both so a new session
     * does not inherit the last one's choice.
     */
    public static boolean rgb_control_flag = false;
    public static boolean wait_rgb_control_flag = false;
    public static int rgb_sensor = 0;
    /**
     * Colour-ball callback: sends the ball's x to every linked group with a fixed second value of
     * 10. It then stores (x, 10) as the run or wait colour and marks that colour as RGB-based.
     * syncPointer is left empty.
     */
    protected ColorControl.IFMoveAction moveActionBall = new ColorControl.IFMoveAction() {
        @Override
        public void onAction(float x, float y) {
            for (int i : SensorAct.group_list) {
                MeshService.getInstance().sendRGBdataByBall((byte) i, (int) x, 10);
            }
            if (next_flag) {
                rgb_control_flag = true;
                light_run_x = (int) x;
                light_run_y  =10;
            } else {
                wait_rgb_control_flag = true;
                light_wait_x  = (int) x;
                light_wait_y  = 10;
            }
            LogUtil.e(TAG, "onAction: x -- " + x + " ; y -- " + y);
        }

        @Override
        public void syncPointer(float rate, float y, Rect bound) {

        }
    };
    private ColorControl mColorControl;
    private ImageView mivColorBall;

    private ImageView mivPointerBall;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_light_control);
        Intent intent = getIntent();
        int pos = intent.getIntExtra("pos", 0);
        // pos indexes the app's sensor list, so a pos outside that list makes List.get throw
        // IndexOutOfBoundsException.
        sensorBean = LightApp.getInstance().getSensorBeanList().get(pos);
        // Clear both static flags before any input, so the saved light types start as 0 (non-RGB).
        rgb_control_flag = false;
        wait_rgb_control_flag = false;
        // Must run before initView, because initView reads rgb_flag to decide whether the RGB tab
        // is visible.
        checkRGB();
        initView();
    }

    /**
     * Stops at the first group whose rgb_flag is 1. For example, groups {2, 4} where only 4 has
     * rgb_flag 1 give rgb_flag = true. mGroups is indexed directly by group ID, so each ID must be
     * a valid index.
     */
    private void checkRGB() {
        DeviceGroup[] mGroups = MainController.getInstance().getGroups();
        for (int i : SensorAct.group_list){
            LogUtil.e(TAG, "Group ID -- " + i + " Rgb_Flag -- " + mGroups[i].rgb_flag);
            if(mGroups[i].rgb_flag == 1){
                rgb_flag = true;
                break;
            }
        }
    }

    private void initView() {
        bluetoothControlView = findViewById(R.id.sensor_ble_view);
        bluetoothControlView.startUI(true);
        // init needs the view's laid-out size, so it waits for the first global layout and then
        // removes the listener so it runs only once.
        bluetoothControlView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bluetoothControlView.init();
                bluetoothControlView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Input from the plain control view clears the matching RGB flag and stores its (x, y) in
        // the run or wait fields, depending on next_flag.
        bluetoothControlView.setOnBleChangeListener((x, y) -> {
            if (next_flag) {
                rgb_control_flag = false;
                light_run_x = x;
                light_run_y = y;
            } else {
                wait_rgb_control_flag = false;
                light_wait_x = x;
                light_wait_y = y;
            }

        });
        picker_view = findViewById(R.id.picker_view);
        mivColorBall = findViewById(R.id.ivColorBall);
        mivPointerBall = findViewById(R.id.ivPointerBall);

        // The touch listener is set on the colour ball image, and onTouch forwards every event to
        // mColorControl.
        mivColorBall.setOnTouchListener(this);
        mColorControl = new ColorBallControl(mivPointerBall, mivColorBall, moveActionBall);
        // initRect is deferred by 500 ms instead of running inside onCreate, presumably so the
        // ball views have been measured first.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                mColorControl.initRect();
            }
        }, 500);
        btn_memery = findViewById(R.id.btn_sensor_memory);
        // The memory button is shown but disabled, so it never reacts to taps.
        btn_memery.setEnabled(false);

        btn_change_color = findViewById(R.id.btn_sensor_change_color);
        btn_change_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setAlternate is called first, and only then are the control view's real x/y read
                // and sent to each linked group; the order decides which values go out.
                bluetoothControlView.setAlternate();
                for (int groupId : SensorAct.group_list) {
                    ControllerAct.sendgroup_new(groupId, bluetoothControlView.getReal_x(), bluetoothControlView.getReal_y());
                }
            }
        });
        iv_alert = findViewById(R.id.img_sensor_light_control_alert);
        iv_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only swaps the icon and alert_flag; nothing is sent until the values are saved.
                if (alert_flag){
                    iv_alert.setBackgroundResource(R.drawable.sensor_off);
                    alert_flag = false;
                }else {
                    iv_alert.setBackgroundResource(R.drawable.sensor_on);
                    alert_flag = true;
                }
            }
        });
        tv_time = findViewById(R.id.tv_sensor_light_control_time);
        tv_name = findViewById(R.id.tv_sensor_light_control_name);
        iv_up = findViewById(R.id.img_sensor_light_control_up);
        iv_down = findViewById(R.id.img_sensor_light_control_down);
        tv_name.setText(sensorBean.getName());
        tv_hint = findViewById(R.id.tv_hint);
        iv_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTime(true);
            }
        });
        iv_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTime(false);
            }
        });
        // Tapping the time label always steps forward, the same as the up arrow.
        tv_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTime(true);
            }
        });
        ll_memery = findViewById(R.id.linearLayout_sensor_memory);
        ll_change_color = findViewById(R.id.linearLayout_sensor_change_color);
        img_on = findViewById(R.id.img_item_sensor_on);
        img_off = findViewById(R.id.img_item_sensor_off);
        iv_ln = findViewById(R.id.iv_ln);
        iv_rgb = findViewById(R.id.iv_rgb);
        // Without an RGB-capable group, the RGB tab is hidden and only the plain control view can
        // be used.
        if (!rgb_flag) {
            iv_rgb.setVisibility(View.GONE);
        } else {
            iv_rgb.setVisibility(View.VISIBLE);
        }
        iv_ln.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                line_ln.setVisibility(View.VISIBLE);
                line_rgb.setVisibility(View.GONE);
                bluetoothControlView.setVisibility(View.VISIBLE);
                picker_view.setVisibility(View.GONE);
                ll_memery.setVisibility(View.VISIBLE);
                ll_change_color.setVisibility(View.VISIBLE);
            }
        });
        iv_rgb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                line_ln.setVisibility(View.GONE);
                line_rgb.setVisibility(View.VISIBLE);
                bluetoothControlView.setVisibility(View.GONE);
                picker_view.setVisibility(View.VISIBLE);
                // The picker has just been made visible, so its bounds are measured again after
                // the same 500 ms delay.
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        mColorControl.initRect();
                    }
                }, 500);
                ll_memery.setVisibility(View.GONE);
                ll_change_color.setVisibility(View.GONE);
            }
        });
        line_ln = findViewById(R.id.line_ln);
        line_rgb = findViewById(R.id.line_rgb);
        img_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i : SensorAct.group_list) {
                    LogUtil.e(TAG, "onCheckedChanged: " + i);
                    // Sends the fixed on value (55, 55) to each group, whatever colour has already
                    // been picked.
                    ControllerAct.sendgroup_new(i, 55, 55);
                    if (next_flag) {
                        // In the run state, an existing run colour is kept; only the (0, 0)
                        // default is replaced by (55, 55).
                        if (light_run_x != 0 || light_run_y != 0) {

                        } else {
                            rgb_control_flag = false;
                            light_run_x = 55;
                            light_run_y = 55;
                        }
                    } else {
                        // In the wait state, the stored colour is replaced only when it is still
                        // the (10, 10) default.
                        if(light_wait_x == 10 && light_wait_y ==10){
                            wait_rgb_control_flag = false;
                            light_wait_x = 55;
                            light_wait_y = 55;
                        }
                    }
                }
            }
        });
        img_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i : SensorAct.group_list) {
                    // Off always overwrites the current state's colour with (50, 50) and clears
                    // its RGB flag, unlike on, which keeps an earlier choice.
                    ControllerAct.sendgroup_new(i, 50, 50);
                    if (next_flag){
                        rgb_control_flag = false;
                        light_run_x = 50;
                        light_run_y = 50;
                    } else {
                        wait_rgb_control_flag = false;
                        light_wait_x = 50;
                        light_wait_y = 50;
                    }
                }
            }
        });
        ll_1 = findViewById(R.id.ll_sensor_light_control1);
        ll_2 = findViewById(R.id.ll_sensor_light_control2);
        tv_next = findViewById(R.id.tv_sensor_light_control_next);
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap: switch to run-state editing, relabel the button and reveal ll_1/ll_2;
                // nothing is saved yet.
                if (!next_flag) {
                    tv_next.setText("保存");
                    tv_hint.setText(getResources().getString(R.string.st_link));
                    next_flag = true;
                    ll_1.setVisibility(View.VISIBLE);
                    ll_2.setVisibility(View.VISIBLE);
                } else {
                    // Light type 1 means the last run-colour input came from the colour ball, and
                    // 0 means it came from the control view or the on/off icons.
                    if (rgb_control_flag) {
                        sensorBean.setpLight_light_type(1);
                    } else {
                        sensorBean.setpLight_light_type(0);
                    }
                    if (alert_flag) {
                        sensorBean.setpLight_alert_onoff(1);
                    } else {
                        sensorBean.setpLight_alert_onoff(0);
                    }
                    if (wait_rgb_control_flag) {
                        sensorBean.setpLight_wait_light_type(1);
                    } else {
                        sensorBean.setpLight_wait_light_type(0);
                    }

                    LogUtil.e(TAG ,"Save :  wait_x -- " + light_wait_x + " ; wait_y -- " + light_wait_y
                            + " ; run_x -- " + light_run_x+ " ; run_y -- " + light_run_y);

                    sensorBean.setpLight_wait_light_x(light_wait_x);
                    sensorBean.setpLight_wait_light_y(light_wait_y);
                    sensorBean.setpLight_run_light_y(light_run_y);
                    sensorBean.setpLight_run_light_x(light_run_x);
                    sensorBean.setpLight_time(time);
                    // Wraps each linked group ID in plus signs. For example, groups 3 and 5 give
                    // "+3++5+", and an empty group list gives "".
                    StringBuffer sb = new StringBuffer();
                    for (int i : SensorAct.group_list) {
                        sb.append("+" + i + "+");
                    }
                    sensorBean.setLinkGroupID(sb.toString());
                    LogUtil.e(TAG ,"LinkGroupID : " + sensorBean.getLinkGroupID());
                    // Persist first, then post the LinkEvent so subscribers see the updated bean,
                    // then close the screen.
                    FileSpUtils.getInstance(getApplicationContext()).upDateLinkGroup(sensorBean);
                    EventBus.getDefault().post(new LinkEvent());
                    finish();
                }
            }
        });
    }

    /**
     * tag true steps forward and false steps back through 8 fixed times. From 7, forward sets -1
     * then increments to 0 (5 s). From 0, back sets 8 then decrements to 7 (600 s). The displayed
     * text and time always change together.
     */
    private void changeTime(boolean tag) {
        if (tag) {
            if (time_number == 7) {
                time_number = -1;
            }
            time_number++;
        } else {
            if (time_number == 0) {
                time_number = 8;
            }
            time_number--;
        }
        switch (time_number) {
            case 0:
                tv_time.setText("5秒");
                time = 5;
                break;
            case 1:
                tv_time.setText("10秒");
                time = 10;
                break;
            case 2:
                tv_time.setText("20秒");
                time = 20;
                break;
            case 3:
                tv_time.setText("30秒");
                time = 30;
                break;
            case 4:
                tv_time.setText("1分");
                time = 60;
                break;
            case 5:
                tv_time.setText("3分");
                time = 180;
                break;
            case 6:
                tv_time.setText("5分");
                time = 300;
                break;
            case 7:
                tv_time.setText("10分");
                time = 600;
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // mColorControl is null only before initView runs, so early events are ignored.
        if (mColorControl!= null) {
            mColorControl.onTouch(event);
        }
        // Returning true consumes every event, so the ball keeps receiving the move and up events
        // of a drag.
        return true;
    }

    private boolean is_big(int current){
        boolean flag = false;
        if (current == 255 || current == 254 || current == 253){
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }
}
