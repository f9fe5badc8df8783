/*
 * Static helpers with no shared state except colorMap. colorMap stays empty until initColorMap
 * fills it, so a lookup before then returns null. The version helpers share getPackageInfo and
 * fall back to "" or 0 when the lookup fails. isForeground and isSystemWhiteList read the
 * lifecycle and the PowerManager at the moment of the call.
 */
package jp.co.elrelin.smt.remote03.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone and app facts, and the colour ball's map from index to light colour code.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Colour ball index (slice + ring * COLORMAP_SECTION_RANGE, see ColorBallControl) to the
     * 12-bit colour code 0xRGB (one nibble each) that the sensor link commands send after 0x5000.
     */
    public static Map<Integer, Integer> colorMap = new HashMap<>();

    /**
     * The ball's slices and their width in degrees (ColorBallControl.COLORMAP_SECTION_RANGE and
     * ColorBallControl.ANGLE).
     */
    private static final int SLICES = 0x72;
    /**
     * SLICES * SLICE_ANGLE = 114 * 3.158 = 360.012, so the slices cover the whole circle, and the
     * last slice, 113, sits at hue 356.854.
     */
    private static final double SLICE_ANGLE = 3.158;

    /**
     * Saturation of the ball's rings, outer ring 0 first.
     */
    private static final float[] RING_SATURATION = {1f, 0.6f, 0.3f};

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVerName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Fills colorMap: each slice of the ball is a hue, clockwise from red at the top, and each ring
     * a saturation, paler towards the centre.
     */
    public static void initColorMap() {
        for (int ring = 0; ring < RING_SATURATION.length; ring++) {
            for (int slice = 0; slice < SLICES; slice++) {
                // Slice 0 is hue 0, slice 57 is hue 180.006; the ring only changes saturation,
                // with value always 1.
                float hue = (float) (slice * SLICE_ANGLE) % 360f;
                int color = Color.HSVToColor(new float[]{hue, RING_SATURATION[ring], 1f});
                // Each 0..255 channel is scaled to a 0..15 nibble and rounded, for example 255
                // gives 15 and 102 gives 6.
                int r = Math.round(Color.red(color) * 15 / 255f);
                int g = Math.round(Color.green(color) * 15 / 255f);
                int b = Math.round(Color.blue(color) * 15 / 255f);
                // Keys run from 0 to 3 * 114 - 1 = 341. Key 0 (ring 0, slice 0) is RGB(255, 0, 0),
                // giving 0xF00. Key 114 (ring 1, slice 0) is HSV(0, 0.6, 1) = RGB(255, 102, 102),
                // giving 0xF66. A second call rewrites the same keys.
                colorMap.put(slice + ring * SLICES, (r << 8) | (g << 4) | b);
            }
        }
    }

    /**
     * True when the given activity is on screen and in front (resumed).
     */
    public static boolean isForeground(Activity activity) {
        // An activity that is not a LifecycleOwner counts as not in front. One that is visible but
        // paused is only STARTED, below RESUMED, so it also gives false.
        return activity instanceof LifecycleOwner
                && ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * True when the app is exempt from battery optimisation (always so before Android 6).
     */
    public static boolean isSystemWhiteList(Context context) {
        // isIgnoringBatteryOptimizations exists from API 23, so older versions report true without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager gives false.
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
