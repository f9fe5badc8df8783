/*
 * Holds one process-wide list of OTA firmware files found under the assets ota folder and reports
 * which file applies to a device. The first getInstance(Context) call lists that folder once. It
 * parses product id and version from each file name and opens an asset file descriptor for each
 * file. Later calls return the same object. checkIfNeedUpgrade and getOtaStruct use the same
 * match, so when the first reports true, the second returns a non-null entry for that device.
 */
package jp.co.elrelin.smt.remote03.ota;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * OTA更新ファイル(assets/ota /xxx)を格納
 */
public class OtaBean {

    private static final String TAG = "OtaBean";


    private Context context;

    private static OtaBean instance;
    private List<OtaStruct> mOtaList = new ArrayList<OtaStruct>();


    /**
     * OTA更新ファイルを自動列挙するためにassets/ota内のファイル名は
     * 下のように命名する（拡張子は4文字）
     *
     *  ファイル名：
     * [product_id]_[version major]_[version minor].xxx
     */
    public static OtaBean getInstance(Context context) throws IOException {
        // Only the first call scans the assets, and a later call's context is ignored. The
        // no-argument overload returns null until this has run once.
        if (instance == null) {
            instance = new OtaBean(context);

            AssetManager assetManager = context.getResources().getAssets();
            String fileNames[] = assetManager.list("ota");

            for (String fileName : fileNames) {
                AssetFileDescriptor fd;
                fd = assetManager.openFd("ota/" + fileName);


                // The last four characters are dropped as the extension, and the rest is split on
                // underscores. For example, 12_1_3.bin gives product 12, major 1 and minor 3.
                String name = fileName.substring(0, fileName.length() - 4);
                String str_product = name.split("_")[0];
                String str_major = name.split("_")[1];
                String str_minor = name.split("_")[2];

                OtaStruct i  = new OtaStruct();
                i.mProduct = Short.parseShort(str_product);
                // Versions are parsed as int and narrowed to byte, so a value above 127 wraps to a
                // negative number.
                i.mVerMajor = (byte)Integer.parseInt(str_major);
                i.mVerMinor = (byte)Integer.parseInt(str_minor);
                i.mFileDescriptor = fd;
                i.mFileName = fileName;
                i.assetManager = assetManager;
                instance.mOtaList.add(i);
            }
        }
        return instance;
    }
    public static OtaBean getInstance() {
        if (instance != null) {
            return instance;
        }
        return null;
    }




    public OtaBean(Context context) {
        this.context = context;
    }

    public boolean checkIfNeedUpgrade(DeviceBean info) {
        // A file matches when its product equals the device's version_product and either version
        // part differs. A file older than the device therefore also counts.
        for ( OtaStruct m : mOtaList ) {
            if ( m.mProduct == info.version_product ) {
                if ( m.mVerMajor != info.versionMajor || m.mVerMinor != info.versionMinor ) {
                    return true;
                }
            }
        }
        return false;
    }

    public OtaStruct getOtaStruct(DeviceBean info) {
        // Uses the same match as checkIfNeedUpgrade but returns the first matching entry in asset
        // listing order, or null when no file applies.
        for ( OtaStruct m : mOtaList ) {
            if ( m.mProduct == info.version_product ) {
                if ( m.mVerMajor != info.versionMajor || m.mVerMinor != info.versionMinor ) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * One parsed asset file. Product and version are private and used only for matching; the
     * getters expose the file name, its descriptor and the AssetManager used to read it.
     */
    public static class OtaStruct {
        private short mProduct;
        private byte mVerMajor;
        private byte mVerMinor;
        String mFileName;
        AssetFileDescriptor mFileDescriptor;
        AssetManager assetManager;

        public String getmFileName() {
            return mFileName;
        }

        public AssetFileDescriptor getmFileDescriptor() {
            return mFileDescriptor;
        }

        public AssetManager getAssetManager() {
            return assetManager;
        }
    }
}
