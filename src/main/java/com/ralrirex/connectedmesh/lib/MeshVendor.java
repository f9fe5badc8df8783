/*
 * Builds vendor-specific payloads and sends them through MeshService.vendorSend, returning its
 * result code, or Util.PL_INPUT_ERR when configInsonaSw rejects its input. The Insona opcodes
 * carry either a 17-byte configuration frame or a one-byte get request, while the curtain opcodes
 * carry no payload. The class is used as an eagerly created singleton.
 */
package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.Util;

import jp.co.elrelin.smt.remote03.utils.LogUtil;

public class MeshVendor {
    private static final String TAG = "MeshVendor";
    private static MeshVendor ourInstance = new MeshVendor();

    public final static int VENDOR_INSONA_SET = 0x1000;
    public final static int VENDOR_INSONA_GET = 0x1001;
    public final static int VENDOR_INSONA_STATUS = 0X1002;


    public final static int VENDOR_CURTAIN_STOP = 0X1003;
    public final static int VENDOR_CURTAIN_CHANGE_DIR = 0X1004;

    public static final byte INSONA_SW_CONTROL_TYPE_SINGLE = 0;
    public static final byte INSONA_SW_CONTROL_TYPE_MULTI = 1;


    public static MeshVendor getInstance() {
        return ourInstance;
    }

    public int configInsonaSw(byte[] dst, byte dst_type, byte[] dev_uuid, byte dev_uuid_type, byte config_type, boolean ack, int para)
    {
        LogUtil.w(TAG, "configInsonaSw " + Util.byte2HexStr(dst) + ", func:"+ config_type+ ", ackType:" + ack + ", addr_type:" + dst_type + ", index:" + dev_uuid_type+ ", para:" + para);
        // Frame layout: byte 0 is the uuid type, byte 1 the config type, byte 2 the ack flag as 1
        // or 0, byte 3 the address type, the device id from byte 4, and the parameter from byte 11
        // or 13.
        byte[] frame_func = new byte[17];
        int i;
        for (i=0;i<17;i++)
        {
            frame_func[i] = 0;
        }

        frame_func[0] = dev_uuid_type;
        frame_func[1] = config_type;
        frame_func[2] = (byte) ( ack ?1:0);
        frame_func[3] = dst_type;
        // Address type 0 requires a 7-byte id filling bytes 4 to 10, and type 1 a 2-byte id in
        // bytes 4 and 5; any other type copies nothing and leaves those bytes zero instead of
        // failing.
        if( dst_type == 0)
        {
            if(dev_uuid.length == 7)
            {
                System.arraycopy(dev_uuid, 0, frame_func, 4, 7);
            } else {
                return Util.PL_INPUT_ERR;
            }
        } else if (1 == dst_type) {
            if(2 == dev_uuid.length) {
                System.arraycopy(dev_uuid, 0, frame_func, 4, 2);
            } else {
                return Util.PL_INPUT_ERR;
            }
        }

        switch (config_type) {
            case 0://Set device name
                break;
            case 1://Set control type
                break;
            case 2://Get property
            case 3://Get current state
                break;
            case 4://Status
                // The four-byte int fills bytes 13 to 16, the end of the frame.
                Util.int2byte(para, frame_func, 13);
                break;
            case 5://Set fav lighting channel 1&2
                Util.short2byte((short)para, frame_func, 13);
                break;
            case 6://Current lighting channel 1&2
                // Offset 11 comes right after a 7-byte id in bytes 4 to 10, and the short takes
                // bytes 11 and 12.
                Util.short2byte((short)para, frame_func, 11);
                break;
            default:
                LogUtil.e(TAG, "func set err " + config_type);
                return Util.PL_INPUT_ERR;
        }

        LogUtil.d(TAG,"func set: " + Util.byte2HexStr(frame_func) );

        return MeshService.getInstance().vendorSend(dst, 0, VENDOR_INSONA_SET, frame_func);
    }

    public int getInsonaSwConfig(byte[] dst) {
        // Sends a single zero byte as the payload of the get request.
        byte[] get_param = new byte[1];
        return MeshService.getInstance().vendorSend(dst, 0, VENDOR_INSONA_GET, get_param);
    }

    /*
* CURTAIN
* */
    public int stopCurtain(byte[] dst) { // stop
        return MeshService.getInstance().vendorSend(dst, 0, VENDOR_CURTAIN_STOP, null);
    }
    public int changeCurtainDir(byte[] dst) { // change direction
        return MeshService.getInstance().vendorSend(dst, 0, VENDOR_CURTAIN_CHANGE_DIR, null);
    }
}
