package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothDevice;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.List;

/**
 * Every callback has an empty body, so a subclass overrides only the events it cares about and
 * ignores the rest.
 */
public abstract class MeshCallback
{
    public void onDataReceived(byte addr_type, byte[] frame_cmd, boolean bHavePending){};

    public void onAdvertiseCallback(int error_code){}

    public void onLogDataFinish(){};

    public void onLogLevelGet(byte[] addr, byte level){};
    public void onLogLevelStatus(byte[] addr, byte level){};

    public void onMeshNameChanged(byte addr_type, byte[] addr, byte state, String meshname){};

    public void onScannedTigerDevice(int rssi, BluetoothDevice device){};
    public void onConnectableDeviceFound(BluetoothDevice device){};
    public void onDiscoverableDeviceFound(BluetoothDevice device, int rssi, int state){};
    /**
     * Called with a connection state and the address of the device it concerns; the default does
     * nothing.
     */
    public void onMeshStatusChanged(int connState, final String device_address)
    {
    }
    public void onGroupStatus(byte type, byte[] msg, byte unit, byte state, DeviceBean item){};
    public void onCTLStatus(byte addr_type, byte[] sender, byte index, short lightness, short temperature, short deltaUv)
    {
    };
    public void onHSLStatus(byte addr_type, byte[] sender, byte index, short hue, short saturation, short lightness)
    {
    };
    public void onLevelStatus(byte addr_type, byte[] sender, byte index, short level){};
    public void onOnoffStatus(byte addr_type, byte[] sender, byte index, byte value){};
    public void onLightnessRangeChanged(byte addr_type, byte[] sender, byte min_lightness, short min, short max){};
    public void onSensorSettingChanged(byte addr_type, byte[] sender, byte property, byte min_sensor, byte max_sensor, short duration){};
    public void onChannelMsgReceived(String msg, byte source){};
    public void onSceneRegDeleteStatus(byte addr_type, byte[] sender, byte state, byte index1, byte index2){};
    public void onSceneRegStoreStatus(byte addr_type, byte[] sender, byte state, byte index1, byte index2){};
    public void onSceneRecallStatus(byte addr_type, byte[] sender, byte state, byte index1, byte index2){};
    public void onSceneRegStatus(byte addr_type, byte[] sender, byte state, byte remain, List<Integer> scene_list){};
    public void onComposDataStatus(byte addr_type, byte[] sender, DeviceBean item){};
    public void onGroupNameChanged(byte addr_type, byte[] sender, byte state, int group_id, String name){};
    public void onDeviceRebooted(byte addr_type, byte[] device_src, byte result){};
    public void onDeviceAddStatus(String device, int progress){}
    public void onDeviceDeleted(byte addr_type, byte[] sender, byte state){};
    public void onDeviceExited(byte addr_type, byte[] sender, byte state){};
    public void onDeviceNameChanged(byte addr_type, byte[] sender, byte state, String deviceName){};
    public void onScheduleList(byte addr_type, byte[] sender, List<MeshFunc.ScheduleParameter> schedules){};
    public void onScheduleStatus(byte addr_type, byte[] sender, byte state){};
    public void onTimeStatus(byte addr_type, byte[] sender, byte state, int year, int month, int day, int hour, int munite, int second, int week){};
    public void onAstroStatus(byte addr_type, byte[] sender, byte state, byte lightness, byte ctl_temperature, float longitude, float latitude){};
    public void onAstroRegStatus(byte addr_type, byte[] sender, byte state, List<DeviceBean.AstroClock> astros){};
    public void onChannelConfigStatus(byte addr_type, byte[] sender, int channel_id, List<MeshFunc.ChannelConfigParameter> configParameters){};
    public void onClientControlTargetStatus(byte addr_type, byte[] sender, byte index, byte updatedProperty, byte[] deviceProperties){};

    public void onHomeidFound(String homeid, String mac){};
    public void onHomeidShareSendResult(String homeid, int result){};
    public void onHomeidDeviceFound(String devId, int rssi){};
    /**
     * MeshJoinMethod reports auto-selection here: state PROGRESS with a position that rises from 5
     * to 100, then OK with 0 or FAIL with the fail count.
     */
    public void onJoinMethodAutoSelect(int state, int value){};
    /**
     * The opcode is one of the vendor opcodes such as those defined in MeshVendor.
     */
    public void onVendorDataReceived(byte addr_type, byte[] sender, short opcode, byte[] vendor_data){};

    public void onGroupManagementStatusChanged(int status){};
    public void onBluetoothAdapterChanged(int state){};
}
