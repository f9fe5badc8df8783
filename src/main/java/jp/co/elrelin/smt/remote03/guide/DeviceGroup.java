/*
 * Holds one group of devices: its ID, name and stored count, the address strings of all members
 * and of the active ones, and public flags and counters describing the mix of device kinds. The
 * class only stores these values. Nothing here keeps GroupNum, the flags or the counters in step
 * with the device lists, so callers must update them.
 */
package jp.co.elrelin.smt.remote03.guide;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroup {
	int GroupId = 0;//组ID
	/**
	 * Set only through setGroupNum; it is not derived from btAddrStr.
	 */
	int GroupNum = 0;//組中包括的所有設備個數
	String GroupName;
	int type;

	public boolean is_active = false;
	public boolean is_connected = false;



	public boolean isSensor_link() {
		return sensor_link;
	}

	public void setSensor_link(boolean sensor_link) {
		this.sensor_link = sensor_link;
	}

	private boolean sensor_link = false;//是否该组与传感器关联
	List<String> btAddrStr  = new ArrayList<String>();//所有设备
	/**
	 * Kept apart from btAddrStr. getGroupActiveNum counts this list, and clearActiveDevice empties
	 * only this one.
	 */
	List<String> ActivebtAddrStr  = new ArrayList<String>();//Active设备
	//记录组的设备类型
    public byte product_id = -1;
    public int product_type = 5;

    //最开始，记录没有彩灯标志
    public boolean no_color = true;
    
    //判断组中是否 存在子母或者分体灯
    public int  side_flag = 0x00;
    
    public boolean LC614_LC615_only_flag = true;
    
    public int  night_mix = 0;//混合组中支持夜灯的设备个数
    
    //混合组中支持rgb灯的设备个数 rgb_flag
    public int  rgb_flag = 0;
    //混合组中支持发射角设置的设备个数 beam_flag
    public int  beam_flag = 0;
    //混合组中支持夜灯模式设置的设备个数 night_flag
    public int  night_flag = 0;
    
    // 区别 传统单组网与新版组网组
    public boolean groupBit = true;
    
	public int getGroupId() {
		return GroupId;
	}
	public void setGroupId(int groupId) {
		GroupId = groupId;
	}
	public int getGroupNum() {
		return GroupNum;
	}
	public void setGroupNum(int groupNum) {
		GroupNum = groupNum;
	}
	public String getGroupName() {
		return GroupName;
	}
	public void setGroupName(String groupName) {
		GroupName = groupName;
	}
	public int getGroupActiveNum(){
		return ActivebtAddrStr.size();
	}
	public void addDevice(String btaddr){
		// Duplicates are allowed, and delDevice removes only the first equal entry.
		btAddrStr.add(btaddr);
	}
	public void delDevice(String btaddr){
		btAddrStr.remove(btaddr);
	}
	public void addActiveDevice(String btaddr){
		ActivebtAddrStr.add(btaddr);
	}
	public void clearActiveDevice(){
		ActivebtAddrStr.clear();
	}
}
