/*
 * Static helpers: an IntentFilter for the five GATT actions that BleManager broadcasts locally,
 * and Time functions. The Time functions build trigger times for today or tomorrow, compare dates
 * with now, and format a time as HH:mm. TaskManager builds its alarm times with
 * buildTriggerMillions and buildTriggerMillions_newDay.
 */
package jp.co.elrelin.smt.remote03.func;

import android.content.IntentFilter;

import java.util.Calendar;

/**
 * Utilities Function
 *
 */
public class Utils {
    /**
     * Receivers registered with this filter get the broadcasts sent by BleManager.sendBroadcast;
     * the action strings here must match those exactly.
     */
    public static IntentFilter makeGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.light.action.GATT_CONNECTION_STATE");
        intentFilter.addAction("com.light.action.GATT_SERVICE_DISCOVERED");
        intentFilter.addAction("com.light.action.GATT_DATA_NOTIFY");
        intentFilter.addAction("com.light.action.GATT_DATA_SENDER");
        intentFilter.addAction("com.light.action.GATT_ERROR_CODE");
        return intentFilter;
    }

    public static class Time {
        /**
         * Keeps today's date and sets the hour of day, the minute and zero seconds; milliseconds
         * keep their value from the current time. For example, (15, 30) called at 10:00 gives
         * today at 15:30:00.
         */
        public static long buildTriggerMillions(int hour, int minuts) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minuts);
            calendar.set(Calendar.SECOND, 0);
            return calendar.getTimeInMillis();
        }

        /**
         * Same as buildTriggerMillions, one day later. For example, (7, 0) on a Monday gives
         * Tuesday at 07:00:00, and Calendar.add rolls over the month or year where needed.
         */
        public static long buildTriggerMillions_newDay(int hour, int minuts) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minuts);
            calendar.set(Calendar.SECOND, 0);
            calendar.add(Calendar.DATE, 1);
            return calendar.getTimeInMillis();
        }

        /**
         * True when mDay falls on today's calendar date in the default time zone.
         */
        public static boolean isSameDay(Calendar mDay) {
            Calendar calendar = Calendar.getInstance();
            return calendar.get(Calendar.YEAR) == mDay.get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == mDay.get(Calendar.MONTH)
                    && calendar.get(Calendar.DAY_OF_MONTH) == mDay.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Compares day-of-year numbers only within the same year, so a mDay in another year never
         * matches.
         */
        public static boolean isYesterday(Calendar mDay) {
            Calendar calendar = Calendar.getInstance();
            return calendar.get(Calendar.YEAR) == mDay.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) - mDay.get(Calendar.DAY_OF_YEAR) == 1;
        }

        /**
         * Zero-pads both fields on the 24-hour clock. For example, 9:05 gives "09:05" and 14:30
         * gives "14:30".
         */
        public static String buildAbsTime(long triggerMs) {
            String hour = null;
            String minute = null;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(triggerMs);
            int temp = calendar.get(Calendar.HOUR_OF_DAY);
            hour = temp < 10 ? "0" + temp : String.valueOf(temp);

            temp = calendar.get(Calendar.MINUTE);
            minute = temp < 10 ? "0" + temp : String.valueOf(temp);
            return hour + ":" + minute;
        }
    }
}
