/*
 * Static lookup tables for a timer edit screen: eight radio button view IDs for the actions, seven
 * day checkbox view IDs, and one bit flag per day. Java runs the two static blocks in source
 * order, so the arrays exist before the second block fills them. The three maps are only created
 * empty in this class.
 */
package jp.co.elrelin.smt.remote03.entity;

import java.util.HashMap;

import jp.co.elrelin.smt.remote10.R;

public class TimerActivityConfig {

    public static final HashMap<Integer, Integer> MAP_CRB_INTENT_ID_VALUE;
    public static final HashMap<Integer, Integer> MAP_CCB_REPEATE_ID_VALUE;
    public static final HashMap<Integer, Integer> STATIC_MAP_RUN_SCENE;

    public static final int[] RES_CRB_INTENT_IDS;
    public static final int[] RES_CCB_REPEATE_IDS;
    public static final int[] STATIC_REPEATE_WEEK;

    static {
        MAP_CRB_INTENT_ID_VALUE = new HashMap<Integer, Integer>();

        MAP_CCB_REPEATE_ID_VALUE = new HashMap<Integer, Integer>();

        STATIC_MAP_RUN_SCENE = new HashMap<Integer, Integer>();

        RES_CRB_INTENT_IDS = new int[8];
        RES_CCB_REPEATE_IDS = new int[7];

        // Eight slots for seven days: index 7 is never assigned and stays 0.
        STATIC_REPEATE_WEEK = new int[8];

    }

    static {

        // The array index gives each radio button's position, with the night light first and the
        // five scenes last.
        RES_CRB_INTENT_IDS[0] = R.id.radio_timer_edit_nightlight;
        RES_CRB_INTENT_IDS[1] = R.id.radio_timer_edit_alloff;
        RES_CRB_INTENT_IDS[2] = R.id.radio_timer_edit_allon;
        RES_CRB_INTENT_IDS[3] = R.id.radio_timer_edit_scene_1;
        RES_CRB_INTENT_IDS[4] = R.id.radio_timer_edit_scene_2;
        RES_CRB_INTENT_IDS[5] = R.id.radio_timer_edit_scene_3;
        RES_CRB_INTENT_IDS[6] = R.id.radio_timer_edit_scene_4;
        RES_CRB_INTENT_IDS[7] = R.id.radio_timer_edit_scene_5;

        RES_CCB_REPEATE_IDS[0] = R.id.check_timer_edit_monday;
        RES_CCB_REPEATE_IDS[1] = R.id.check_timer_edit_tuesday;
        RES_CCB_REPEATE_IDS[2] = R.id.check_timer_edit_wednesday;
        RES_CCB_REPEATE_IDS[3] = R.id.check_timer_edit_thursday;
        RES_CCB_REPEATE_IDS[4] = R.id.check_timer_edit_friday;
        RES_CCB_REPEATE_IDS[5] = R.id.check_timer_edit_saturday;
        RES_CCB_REPEATE_IDS[6] = R.id.check_timer_edit_sunday;

        // weekday bit flags, in the same order as RES_CCB_REPEATE_IDS
        STATIC_REPEATE_WEEK[0] = 0x01;
        STATIC_REPEATE_WEEK[1] = 0x02;
        STATIC_REPEATE_WEEK[2] = 0x04;
        STATIC_REPEATE_WEEK[3] = 0x08;
        // 0x010 is hex 16, not decimal 10; OR-ing flags combines days, e.g. Monday and Friday give
        // 0x01 | 0x10 = 0x11.
        STATIC_REPEATE_WEEK[4] = 0x010;
        STATIC_REPEATE_WEEK[5] = 0x020;
        STATIC_REPEATE_WEEK[6] = 0x040;


    }

}
