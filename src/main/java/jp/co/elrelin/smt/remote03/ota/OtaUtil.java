/*
 * The firmware update list is built from MeshService.selected_list. A light is added when its
 * product supports OTA, the shipped file is a different version, and no entry with the same
 * Bluetooth address is already listed. The list belongs to LightApp, so entries pile up across
 * calls and none are removed here.
 */
package jp.co.elrelin.smt.remote03.ota;

import android.content.Context;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.io.IOException;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;

/**
 * Decides which registered lights are due for a firmware update.
 */
public class OtaUtil {
    private static final String TAG = "OtaUtil";

    /**
     * Adds to LightApp's update list every registered light whose product supports OTA and whose
     * version differs from the firmware file shipped for it in assets/ota.
     *
     * @return true when the update list is not empty
     */
    public static boolean checkOta(Context context) {
        OtaBean otaBean;
        try {
            otaBean = OtaBean.getInstance(context);
        } catch (IOException e) {
            LogUtil.e(TAG, "checkOta: " + e.toString());
            // Without an OtaBean (the assets could not be read), false is returned and the list is
            // left as it was.
            return false;
        }
        List<DeviceBean> updateList = LightApp.getInstance().getLightUpdateList();
        for (DeviceBean bean : MeshService.selected_list) {
            // The checks short-circuit, so the version check and the address search run only for
            // supported products.
            if (isSupportedOta(bean) && otaBean.checkIfNeedUpgrade(bean) && !contains(updateList, bean)) {
                updateList.add(bean);
            }
        }
        // True also when entries are left over from earlier calls, even if none were added now.
        return !updateList.isEmpty();
    }

    /**
     * UtilDeviceFW reads the device code from bytes 16-17 (little endian) and the version from
     * bytes 18-19 of the advertising record, which is where the bean's values came from.
     */
    private static boolean isSupportedOta(DeviceBean bean) {
        // Only the four bytes UtilDeviceFW reads are filled; the rest stay zero.
        byte[] record = new byte[20];
        // Little endian: version_product 0x1234 gives record[16] = 0x34 and record[17] = 0x12.
        record[16] = (byte) (bean.version_product & 0xff);
        record[17] = (byte) ((bean.version_product >> 8) & 0xff);
        record[18] = bean.versionMajor;
        record[19] = bean.versionMinor;
        return UtilDeviceFW.IsSupportedOta(record);
    }

    private static boolean contains(List<DeviceBean> list, DeviceBean bean) {
        for (DeviceBean b : list) {
            // An entry or bean without an address never matches, so such a light is not seen as
            // already listed.
            if (b.getBtAddrStr() != null && b.getBtAddrStr().equals(bean.getBtAddrStr())) {
                return true;
            }
        }
        return false;
    }
}
