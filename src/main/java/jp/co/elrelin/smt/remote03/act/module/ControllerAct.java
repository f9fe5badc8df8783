/*
 * Builds and sends control packets for lights on a mesh network. Each static helper fills a byte
 * payload that starts with this node's four-byte address (MeshService.own_vAddr), followed by a
 * command byte and its arguments. It then sends the payload through
 * MeshService.API_send_user_defined_data when MainController.Tiger_mode is set, or otherwise wraps
 * it with MeshCommon.makeDataEventLocalCmd2 and hands it to PlMeshPeripheral.sendBtData. The
 * instance methods walk LightItem and LightDevice lists to switch lights on or off and to save or
 * restore numbered scenes, both on the devices and in FileSpUtils storage. Several paths that
 * address product code 15 devices also raise MainController.LC615_send_flag and schedule a
 * one-second Handler callback that lowers it.
 */
package jp.co.elrelin.smt.remote03.act.module;

import android.content.SharedPreferences;
import android.os.Handler;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.BaseActivity;
import jp.co.elrelin.smt.remote03.act.fragment.MapControllerFragment2;
import jp.co.elrelin.smt.remote03.entity.CFormat;
import jp.co.elrelin.smt.remote03.entity.GroupBitBean;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.entity.LightItem.LightDevice;
import jp.co.elrelin.smt.remote03.guide.BleUtil;
import jp.co.elrelin.smt.remote03.guide.SceneInfo;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.FileSpUtils;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.UtilDeviceFW;

/**
 * Extends BaseActivity. The connection and status hooks below are left empty, so a subclass
 * supplies any behaviour for them; onResume reloads the scene cache used by saveScenes and
 * restoreScenes.
 */
public class ControllerAct extends BaseActivity {

	public static boolean PREVENT_LC615_STATUS = false;
	/**
	 * Created when the class is loaded, so it binds to the looper of that thread. Every schedule
	 * of LC615_runnable goes through this one Handler, which is why removeCallbacks before
	 * postDelayed cancels the pending clear.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Lowers MainController.LC615_send_flag. Each send first removes the pending copy and then
	 * posts it again one second later, so the flag stays true until one second after the most
	 * recent such send.
	 */
	static Runnable LC615_runnable = new Runnable() {
		
		@Override
		public void run() {
			MainController.LC615_send_flag = false;
		}
	};
	
	/**
	 * Shared output of str_to_int, reset to 0 and rebuilt on every call. A caller must read both
	 * values before parsing the next string; restoreScenes does this for each device in turn.
	 */
	public static int bright ;
	public static int color ;
	/**
	 * Cached scene records from FileSpUtils. The cache is reloaded in onResume and twice in
	 * saveScenes, and restoreScenes matches devices against it by mac id.
	 */
	public static List<SceneInfo> Scene = new ArrayList<SceneInfo>();
	/**
	 * Holds 15 - i at index i. getSideIndexPos finds a 4-bit level here, scales its index and
	 * reads the level back out.
	 */
	static final int cSide_index[] = { 15, 14, 13, 12, 11,10,9,8,7,6,5,4,3,2,1,0 };
	
    /**
     * As signed bytes, -1 is 0xFF, so the address is all ones. setlight and the similar helpers
     * detect this pattern and send it with mesh command 42 instead of 32.
     */
    public final static byte[] broadcastAddr = {-1,-1,-1,-1};
    public static Iterator<String> mMacIterator;
    public static Iterator<String> mMacIterator609;

    private SharedPreferences sp;
    private boolean isBinded = false;
    /**
     * Placeholder written into all five scene slots when a record is created; str_to_int parses it
     * to bright 0 and color 0.
     */
    String default_scene = "0 0";
    
    @Override
    public void meshConnected() {
    }

    protected void onFirstRequestConnect() {
    }

    protected void onEndRequestConnect() {
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Reloads the list on every return to the foreground, so later scene work starts from what
        // is stored rather than from an earlier copy.
        Scene = FileSpUtils.getInstance(this).getSceneList();
	}
    
	protected void onDeviceStatusChanged() {
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    
	public static final long DIALOG_TIME_ONEDEVICE = 5000;
	

    
    
    /**
     * Adds to later's devices each device of former whose mac-and-name pair later does not already
     * hold. A device with the same mac but a different name still counts as new. Example: later
     * holds A/x and former holds A/x and A/y, so only A/y is added. Added devices join temp before
     * the next check, so a repeated A/y in former is added once.
     */
    public void merge_items(LightItem former ,LightItem later){
		LogUtil.d("merge_items", former.getDevices().size()+" "+later.getDevices().size());
		LogUtil.d("merge_items type : ",former.product_type+" "+later.product_type);
		boolean same_device = false;
		ArrayList<LightDevice> temp = later.getDevices();
		for(LightDevice f_item:former.getDevices()){
			// Reset for each device of former, because a match found for the previous device must
			// not carry over.
			same_device = false;
			for(int i =0;i<temp.size();i++){
				if(temp.get(i).getMac().equals(f_item.getMac())){
					if(temp.get(i).getName().equals(f_item.getName())){
						same_device = true;
					}
				}
					
					
			}
			if(same_device == false){
				temp.add(f_item);
			}
			
		}
		LogUtil.d("merge_items", former.getDevices().size()+" "+later.getDevices().size());
		// The merged list is stored back into later, and the size log above shows the counts.
		later.setDevices(temp);
    }
    
    /**
     * Here light_state false sends the value pair 55/55 and true sends 50/50. A device with
     * group_id 255 and product code 15 is addressed alone by its vAddr, on a channel taken from
     * its name. Every other device is addressed by group, and insert_group_mask records that
     * group. After all items are done, one sendGroup_new and one sendGroup_new_side call go out
     * with the pair for this state.
     */
    public void ct_switch_all(List<LightItem> list, boolean light_state) {
		if(list == null)
			return;
        for (LightItem item : list) {
        	LogUtil.e("====", "ct_switch_all: "+light_state);
        	for(LightDevice device:item.getDevices()){
        		LogUtil.e("============", "ct_switch_all: "+device.getMac()+"  "+device.group_id);
        		if(device.group_id == 255&&device.product_code == 15){
        			// LC615 channel is the last digit of the device name
            		int len = device.getName().length();
            		// Reads the last character of the name as a digit, so a name ending in 3 gives
            		// channel 2. A non-digit last character makes parseInt throw
            		// NumberFormatException.
            		int ch = Integer.parseInt(device.getName().substring(len-1, len));
        			int channel = ch -1;
                    
        			// Raises the flag and restarts the one-second timer, so LC615_runnable clears
        			// the flag one second after the last send in this loop.
        			MainController.LC615_send_flag = true;
                	mHandler.removeCallbacks(LC615_runnable);
                	mHandler.postDelayed(LC615_runnable, 1*1000);
    	        	
                	if(light_state == false){
		    			setlight(device.getvAddr(), 55, 55,channel);
                	}
	    			else{
	    	        	setlight(device.getvAddr(), 50, 50,channel);	        			
	    			}
                	// For side_flag 2 or 3, every mesh device that passes isCeilingSideRGB gets
                	// its side color set. The test is on product type, not on this device's group,
                	// so a side RGB device outside the group is also sent.
                	if(device.side_flag == 2||device.side_flag == 3){
                		for(int i =0;i<MeshService.getInstance().API_get_list().size();i++){
                			if(UtilDeviceFW.isCeilingSideRGB((byte)MeshService.getInstance().API_get_list().get(i).productId)){
        			        	// The on/off argument is the inverse of light_state, in step with
        			        	// the inverted value pair above.
        			        	setlight_side_rgb_on_off_memory(MeshService.getInstance().API_get_list().get(i),light_state == false);
        			        	
                    		}
                		}
                	}
                	else if(device.side_flag == 1){
                		// Only side_flag 1 sends the spot level on this path. The group path below
                		// also sends it for side_flag 3.
                		setlight_spot_on_off(device.getvAddr(),!light_state);
                	}
        			
        				
        		}else{
                	if(light_state == false){
			    		sendgroup(device.group_id, 55, 55);
                	}
			    	else{
		        	sendgroup(device.group_id, 50, 50);	        			
			    	}
                	// Records the group so that the sendGroup_new call after the loop covers it.
                	MeshService.insert_group_mask(device.group_id );
                	
                	if(device.side_flag == 2||device.side_flag == 3){
                		for(int i =0;i<MeshService.getInstance().API_get_list().size();i++){
                    		LogUtil.d("act", "list "+MeshService.getInstance().API_get_list().get(i).groupId+"group: "+device.group_id);
                			// Here side devices are chosen by matching groupId with the light's
                			// group, not by product type as in the single-device path.
                			if(MeshService.getInstance().API_get_list().get(i).groupId == device.group_id){
        			        	setlight_side_rgb_on_off_memory(MeshService.getInstance().API_get_list().get(i),light_state == false);
        			        	
                    		}
                		}
                		
                	}
                	if(device.side_flag == 1||device.side_flag == 3){
                		sendgroup_spot_on_off(device.group_id,!light_state);
	                	// Records the group for the sendGroup_new_side call that follows the loop.
	                	MeshService.insert_group_mask_side(device.group_id );
                		
                	}
                			
        		}
        	}
        	
        }
		// Runs once after every item has been handled, even when the list is empty.
		if(light_state == false){
			MeshService.sendGroup_new(55, 55, 0xc1);
			MeshService.sendGroup_new_side(80, 0, 0xc2);
		}
		else{
			MeshService.sendGroup_new(50, 50, 0xc1);
			// The cast makes this value -96 in Java, the signed form of 0xA0.
			MeshService.sendGroup_new_side((byte) 160, 0, 0xc2);
		}
    	
    }


	/**
	 * Sends only to devices flagged is609. Here light_state true sends 55/55 and false sends
	 * 50/50. A device whose product code is not 15 uses channel 0.
	 */
	public void ct_switch_609_all(List<LightItem> list, boolean light_state) {
		if (list == null)
			return;
		for (LightItem item : list) {
			boolean need_set = false;

			for (LightDevice device : item.getDevices()) {

				LogUtil.e(" === ", "device "+device.is609+"   "+device.getName()+"  "+device.product_code+"  "+BleUtil.bytesToHexString(device.getvAddr()));

				if (device.is609) {
					need_set = true;
					int channel = 0;
					// Only product code 15 devices take their channel from the last digit of their
					// name and restart the flag timer.
					if(device.product_code == 15){
						int len = device.getName().length();
						int ch = Integer.parseInt(device.getName().substring(len - 1, len));
						channel = ch - 1;
						
						MainController.LC615_send_flag = true;
						mHandler.removeCallbacks(LC615_runnable);
						mHandler.postDelayed(LC615_runnable, 1 * 1000);
						
					}

					
					if (light_state) {
						setlight(device.getvAddr(), 55, 55, channel);
					} else {
						setlight(device.getvAddr(), 50, 50, channel);
					}

				}

			}
			// The item's on/off state is updated only when at least one of its devices was sent.
			if (need_set) {
				item.setLight_liner_onoff(light_state);
			}
		}
	}
	
	 /**
	  * Apart from the null check, the list is not read: the method broadcasts on channels 0 to 3.
	  * Because the address is broadcastAddr, setlight sends each of these with mesh command 42.
	  */
	 public void ct_switch_609_all_new(List<LightItem> list, boolean light_state) {
			if(list == null)
				return;

			
			// The timer is restarted four times in a row, so in effect the flag clears one second
			// after the channel-3 send.
			for(int ch_temp =0;ch_temp<4;ch_temp++){
				
				MainController.LC615_send_flag = true;
                mHandler.removeCallbacks(LC615_runnable);
                mHandler.postDelayed(LC615_runnable, 1*1000);
        		// Here true sends 55/55 and false sends 50/50, as in ct_switch_609_all.
        		if(light_state == true){
        			setlight(broadcastAddr, 55, 55, ch_temp);
                	}
	    			else{
	    	        setlight(broadcastAddr, 50, 50, ch_temp);	        			
	    			}
				
	       	}

	 }
	 
	 public static void ct_nightLight_LC615() {
			
			// Walks every device that MainController holds, not a list passed in. Only is609
			// devices are sent.
			for (LightItem item : MainController.get_mitems()) {
		
				for (LightDevice device : item.getDevices()) {

					LogUtil.e(" === ", "device "+device.is609+"   "+device.getName()+"  "+device.product_code+"  "+BleUtil.bytesToHexString(device.getvAddr()));

					if (device.is609) {
						
						int channel = 0;
						if(device.product_code == 15){
							int len = device.getName().length();
							int ch = Integer.parseInt(device.getName().substring(len - 1, len));
							channel = ch - 1;
							
							MainController.LC615_send_flag = true;
							mHandler.removeCallbacks(LC615_runnable);
							mHandler.postDelayed(LC615_runnable, 1 * 1000);
							
						}
					
							// Every is609 device gets the values 0 and 19 on its channel.
							// setlight_lc615 also restarts the flag timer, so a product 15 device
							// restarts it twice, with the same result as once.
							setlight_lc615(device.getvAddr(), 0, 19, channel);

					}

				}
				
			}
		}


    
    
    /**
     * Builds a 14-byte group packet. Bytes 0-3 hold the node address, byte 4 holds 0xC1, bytes 5
     * and 6 hold bri and temp, bytes 7-12 hold a zero mask and byte 13 holds the group id. It goes
     * to the all-0xFF address with command 32. The casts keep only the low eight bits, so bri 300
     * goes out as 44.
     */
    public static void sendgroup(int group_id,int bri ,int temp ){
    	byte[] group_mask = {0,0,0,0,0,0};
    	byte[] addr = {-1,-1,-1,-1};
       for(int i =0;i<6;i++){
    	   group_mask[i] = 0x00;
        }
       byte str[] = new byte[14];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) 0xC1;
       str[5] = (byte) bri;
       str[6] = (byte) temp;
       // The mask is all zero here, so the device group is chosen only by byte 13.
       System.arraycopy(group_mask,0,str,7,6);
       str[13] = (byte) group_id;
        

		// Tiger_mode chooses the transport. When it is set the MeshService API sends the payload;
		// otherwise makeDataEventLocalCmd2 builds a frame from address, command and payload for
		// the peripheral's sendBtData. The other helpers repeat this same branch.
		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    }
    
    /**
     * Builds the same packet as sendgroup, byte for byte.
     */
    public static void sendgroup_new(int group_id,int bri ,int temp ){
    	byte[] group_mask = {0,0,0,0,0,0};
    	byte[] addr = {-1,-1,-1,-1};
       for(int i =0;i<6;i++){
    	   group_mask[i] = 0x00;
        }
       byte str[] = new byte[14];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) 0xC1;
       str[5] = (byte) bri;
       str[6] = (byte) temp;
       System.arraycopy(group_mask,0,str,7,6);
       str[13] = (byte) group_id;
        


        if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    /**
     * Command 0xE3 takes no value bytes, so in this 12-byte packet the zero mask sits at bytes
     * 5-10 and the group id at byte 11.
     */
    public static void group_change_color(int group_id){
    	byte[] group_mask = {0,0,0,0,0,0};
    	byte[] addr = {-1,-1,-1,-1};
       for(int i =0;i<6;i++){
    	   group_mask[i] = 0x00;
        }
       byte str[] = new byte[12];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) 0xE3;
       System.arraycopy(group_mask,0,str,5,6);
       str[11] = (byte) group_id;
        


        if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    
    public static void sendgroup_spot(int group_id,int bri ){
    	byte[] group_mask = {0,0,0,0,0,0};
    	byte[] addr = {-1,-1,-1,-1};
       for(int i =0;i<6;i++){
    	   group_mask[i] = 0x00;
        }
       byte str[] = new byte[14];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) 0xc2;
       // Keeps the low four bits of bri and moves them to the high nibble. bri 5 gives 0x50, bri
       // 10 gives 0xA0, and bri 21 (0x15) also gives 0x50. Byte 6 stays 0.
       str[5] = (byte) ((bri&0xf)<<4);
       str[6] = 0x00;
       System.arraycopy(group_mask,0,str,7,6);
       str[13] = (byte) group_id;
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    /**
     * true sends level 5 and false sends level 10, the same pair as setlight_spot_on_off.
     */
    public static void sendgroup_spot_on_off(int group_id,boolean light_state ){
    	if(light_state == true)
    		sendgroup_spot(group_id ,5);
    	else
    		sendgroup_spot(group_id ,10);
    	
    	
    }
    /**
     * Packs four 4-bit values into two bytes: rr in the high nibble and gg in the low nibble of
     * byte 5, then bb and rate the same way in byte 6. Example: rr 0, gg 8, bb 8, rate 8 gives
     * 0x08 and 0x88. Any bits above the low four are dropped.
     */
    public static void sendgroup_rgb(int group_id ,int rr,int gg,int bb ,int rate){
    	byte[] group_mask = {0,0,0,0,0,0};
    	byte[] addr = {-1,-1,-1,-1};
       for(int i =0;i<6;i++){
    	   group_mask[i] = 0x00;
        }
       byte str[] = new byte[14];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) 0xc2;
       str[5] = (byte) (((rr&0xf)<<4)|(gg&0xf));
       // & binds tighter than |, so rate is masked to four bits before the OR.
       str[6] = (byte) (((bb&0xf)<<4)|rate&0xf);
       System.arraycopy(group_mask,0,str,7,6);
       str[13] = (byte) group_id;
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    
    /**
     * On sends bytes 0x08 0x88; off sends 0x0F 0xFF.
     */
    public static void sendgroup_rgb_on_off(int group_id ,boolean light_state){
    	if(light_state == true)
    		sendgroup_rgb(group_id ,0,8,8,8);
    	else
    		sendgroup_rgb(group_id ,0,15,15,15);
    	
    	
    }
    
    /**
     * drive itself is the command byte at position 4. Byte 5 is 0 and rate goes to byte 6.
     */
    public static void sendgroup_night(int group_id ,int rate ,int drive){
       	byte[] group_mask = {0,0,0,0,0,0};
    	byte[] addr = {-1,-1,-1,-1};
       for(int i =0;i<6;i++){
    	   group_mask[i] = 0x00;
        }
       byte str[] = new byte[14];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) drive;
       str[5] = 0x00;
       str[6] = (byte) rate;
       System.arraycopy(group_mask,0,str,7,6);
       str[13] = (byte) group_id;
       
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    
    /**
     * Sends one broadcast packet for each six-byte block in groupBit's byte list, with command 32.
     * The block goes to bytes 7-12 and its list index to byte 13; an empty list sends nothing.
     * Each block must have at least six bytes, or arraycopy throws IndexOutOfBoundsException.
     */
    public static void send_groupBit_night(GroupBitBean groupBit ,int level ,int driver){
    	
		for (int i = 0; i < groupBit.getByteList().size(); i++) {
			byte[] str = new byte[14];
			str[0] = MeshService.own_vAddr[0];
			str[1] = MeshService.own_vAddr[1];
			str[2] = MeshService.own_vAddr[2];
			str[3] = MeshService.own_vAddr[3];
			str[4] = (byte) driver;
			str[5] = 0;
			str[6] = (byte) level;
			byte[] tempData = groupBit.getByteList().get(i);
			System.arraycopy(tempData, 0, str, 7, 6);
			str[13] = (byte) i;
			if (MainController.Tiger_mode) {
				MeshService.getInstance().API_send_user_defined_data(MeshService.broadcast_addr, (byte) 32, str);
			} else {
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(MeshService.broadcast_addr, (byte) 32, str);
				mlocalService.sendBtData(Btbytes);
			}
		}

    }
    
    /**
     * Either value of light_state sends sendgroup(group_id, 0, 19).
     */
    public static void sendgroup_night_unsupport(int group_id ,boolean light_state){
    	if(light_state == true)
    		sendgroup(group_id ,0,19);
    	else
    		sendgroup(group_id ,0,19);
    	
    	
    }
    
    /**
     * Sends a 12-byte packet to one address. Byte 4 holds 0xC0, byte 5 the channel, bytes 6 and 7
     * the two values, and the rest are zero. A null address returns without sending. The address
     * is copied into a new four-byte array, so uaddr needs at least four bytes.
     */
    public static void setlight(byte[] uaddr ,int b,int c,int ch){
    	if(uaddr == null)
    		return;
    	byte[] addr = new byte[4];
    	addr[0] = uaddr[0];
    	addr[1] = uaddr[1];
    	addr[2] = uaddr[2];
    	addr[3] = uaddr[3];
    	byte str[] = new byte[12];
    	str[0] = MeshService.own_vAddr[0];
    	str[1] = MeshService.own_vAddr[1];
    	str[2] = MeshService.own_vAddr[2];
    	str[3] = MeshService.own_vAddr[3];
    	str[4] = (byte) 0xC0;
    	str[5] = (byte) ch;
    	str[6] = (byte) b;
    	str[7] = (byte) c;
    	str[8] = 0;
    	str[9] = 0;
    	str[10] = 0;
    	str[11] = 0;
        
		if(MainController.Tiger_mode){
        // Compares each byte with -1, which is 0xFF as a signed byte. Only the all-0xFF address
        // takes command 42; every other address takes 32.
        if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1)
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 42,
        			str);
        else
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
        			str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
			if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1){
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)42, str);
	            mlocalService.sendBtData(Btbytes);
			}
	        else{
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
	        }
			
		}
        
    }
    
    
	/**
	 * Uses the same 0xC0 layout on channel 0 as setlight, but always sends through MeshService
	 * whatever Tiger_mode holds. It picks command 42 when BleUtil.compareVAddr matches
	 * broadcastAddr and 32 otherwise, and returns true in every case.
	 */
	public static boolean send_all_light_xy(byte[] addr, int x, int y) {
		byte MESH_CMD;
		if (BleUtil.compareVAddr(addr, broadcastAddr))
			MESH_CMD = 42;
		else
			MESH_CMD = 32;
		byte str[] = new byte[12];
		str[0] = MeshService.own_vAddr[0];
		str[1] = MeshService.own_vAddr[1];
		str[2] = MeshService.own_vAddr[2];
		str[3] = MeshService.own_vAddr[3];
		str[4] = (byte) 0xc0;
		str[5] = 0;// channel
		str[6] = (byte) x;
		str[7] = (byte) y;
		str[8] = 0;
		str[9] = 0;
		str[10] = 0;
		str[11] = 0;
		MeshService.getInstance().API_send_user_defined_data(addr, (byte) MESH_CMD,
				str);
		return true;
	}
    
    public static void setlight_lc615(byte[] uaddr ,int b,int c,int ch){
    	if(uaddr == null)
    		return;
    	byte[] addr = new byte[4];
    	addr[0] = uaddr[0];
    	addr[1] = uaddr[1];
    	addr[2] = uaddr[2];
    	addr[3] = uaddr[3];
    	byte str[] = new byte[12];
    	str[0] = MeshService.own_vAddr[0];
    	str[1] = MeshService.own_vAddr[1];
    	str[2] = MeshService.own_vAddr[2];
    	str[3] = MeshService.own_vAddr[3];
    	str[4] = (byte) 0xC0;
    	str[5] = (byte) ch;
    	str[6] = (byte) b;
    	str[7] = (byte) c;
    	str[8] = 0;
    	str[9] = 0;
    	str[10] = 0;
    	str[11] = 0;
    	// Builds the same packet as setlight but raises the flag and restarts the one-second clear
    	// itself, so callers need not do it.
    	MainController.LC615_send_flag = true;
    	mHandler.removeCallbacks(LC615_runnable);
    	mHandler.postDelayed(LC615_runnable, 1*1000);
    	
		if(MainController.Tiger_mode){
        if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1)
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 42,
					str);
        else
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
					str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
			if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1){
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)42, str);
	            mlocalService.sendBtData(Btbytes);
			}
	        else{
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
	        }
			
		}
        
    }
    
    public static void light_change_color(byte[] uaddr){
    	if(uaddr == null)
    		return;
    	byte[] addr = new byte[4];
    	
    	addr[0] = uaddr[0];
    	addr[1] = uaddr[1];
    	addr[2] = uaddr[2];
    	addr[3] = uaddr[3];
    	byte str[] = new byte[5];
    	str[0] = MeshService.own_vAddr[0];
    	str[1] = MeshService.own_vAddr[1];
    	str[2] = MeshService.own_vAddr[2];
    	str[3] = MeshService.own_vAddr[3];
    	str[4] = (byte) 0xe2;
        // The mesh command depends on the transport: 32 through MeshService, 42 through the
        // peripheral frame.
        if(MainController.Tiger_mode){
			MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
	    			str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)42, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    }
    
    public static void setlight_night(byte[] uaddr ,int drive){
    	if(uaddr == null)
    		return;
    	byte[] addr = new byte[4];
       	addr[0] = uaddr[0];
       	addr[1] = uaddr[1];
       	addr[2] = uaddr[2];
       	addr[3] = uaddr[3];
    	byte str[] = new byte[12];
    	str[0] = MeshService.own_vAddr[0];
    	str[1] = MeshService.own_vAddr[1];
    	str[2] = MeshService.own_vAddr[2];
    	str[3] = MeshService.own_vAddr[3];
    	str[4] = (byte) 0xc0;
    	// Fixed to channel 1: byte 6 is 0 and drive goes to byte 7.
    	str[5] = 1;
    	str[6] = 0;
    	str[7] = (byte) drive;
    	str[8] = 0;
    	str[9] = 0;
    	str[10] = 0;
    	str[11] = 0;
        
		if(MainController.Tiger_mode){
        if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1)
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 42,
        			str);
        else
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
        			str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
			if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1){
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)42, str);
	            mlocalService.sendBtData(Btbytes);
			}
	        else{
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
	        }
			
		}
        
    }
    /**
     * Either value of light_state sends setlight(uaddr, 0, 19, 0).
     */
    public static void setlight_night_unsupport(byte[] uaddr ,boolean light_state){
    	if(light_state == true)
    		setlight( uaddr , 0 , 19,0);
    	else
    		 setlight( uaddr , 0 , 19,0);
    	
    	
    }
    
    /**
     * Sends a 0xC0 packet on channel 2 with level at byte 8; bytes 6-7 and 9-11 stay 0.
     */
    public static void setlight_spot(byte[] uaddr ,int level){
    	if(uaddr == null)
    		return;
    	byte[] addr = new byte[4];
    	addr[0] = uaddr[0];
    	addr[1] = uaddr[1];
    	addr[2] = uaddr[2];
    	addr[3] = uaddr[3];
		byte str[] = new byte[12];
		str[0] = MeshService.own_vAddr[0];
		str[1] = MeshService.own_vAddr[1];
		str[2] = MeshService.own_vAddr[2];
		str[3] = MeshService.own_vAddr[3];
		str[4] = (byte) 0xc0;
		str[5] = 2;
		str[6] = 0;
		str[7] = 0;
		// Unlike sendgroup_spot, the level is sent as a whole byte and not moved into a nibble, so
		// 5 goes out as 0x05.
		str[8] = (byte) level;
		str[9] = 0;
		str[10] = 0;
		str[11] = 0;
        
		if(MainController.Tiger_mode){
        if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1)
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 42,
        			str);
        else
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
        			str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
			if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1){
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)42, str);
	            mlocalService.sendBtData(Btbytes);
			}
	        else{
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
	        }
			
		}
    
    	
    }
    
    public static void setlight_spot_on_off(byte[] uaddr ,boolean light_state){
    	if(light_state == true)
    		setlight_spot(uaddr ,5);
    	else
    		setlight_spot(uaddr ,10);
    	
    	
    }
    
    /**
     * Sends a 0xC0 packet on channel 3 with r, g and b at bytes 9-11. Callers pass 4-bit levels
     * such as 8 or 15, or the marker bytes 0xaa and 0xbb.
     */
    public static void setlight_side_rgb(byte[] uaddr ,byte r,byte g,byte b){
    	if(uaddr == null)
    		return;
    	byte[] addr = new byte[4];
    	addr[0] = uaddr[0];
    	addr[1] = uaddr[1];
    	addr[2] = uaddr[2];
    	addr[3] = uaddr[3];
		byte str[] = new byte[12];
		str[0] = MeshService.own_vAddr[0];
		str[1] = MeshService.own_vAddr[1];
		str[2] = MeshService.own_vAddr[2];
		str[3] = MeshService.own_vAddr[3];
		str[4] = (byte) 0XC0;
		str[5] = 3;
		str[6] = 0;
		str[7] = 0;
		str[8] = 0;
		str[9] = (byte) r;
		str[10] = (byte) g;
		str[11] = (byte) b;
        
		if(MainController.Tiger_mode){
        if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1)
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 42,
        			str);
        else
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
        			str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
			if(uaddr[0] == -1&&uaddr[1] == -1&&uaddr[2] == -1&&uaddr[3] == -1){
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)42, str);
	            mlocalService.sendBtData(Btbytes);
			}
	        else{
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
	        }
			
		}
    	
    	
    }
    
    /**
     * Builds the same channel-3 packet as setlight_side_rgb but sends it to the DeviceBean's
     * vAddr. It always uses command 32, with no broadcast check, and passes getvAddr() on as
     * returned.
     */
    public static void setlight_side_rgb_memory(DeviceBean dev,byte r,byte g,byte b){
    	if(dev == null)
    		return;
		byte str[] = new byte[12];
		str[0] = MeshService.own_vAddr[0];
		str[1] = MeshService.own_vAddr[1];
		str[2] = MeshService.own_vAddr[2];
		str[3] = MeshService.own_vAddr[3];
		str[4] = (byte) 0XC0;
		str[5] = 3;
		str[6] = 0;
		str[7] = 0;
		str[8] = 0;
		str[9] = (byte) r;
		str[10] = (byte) g;
		str[11] = (byte) b;
        
		// Either way the address is the bean's own vAddr, so only the transport changes.
		if(MainController.Tiger_mode){
        
        	MeshService.getInstance().API_send_user_defined_data(dev.getvAddr(), (byte) 32,
        			str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();

				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(dev.getvAddr(), (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			
		}
    	
    	
    }
    
    /**
     * Channel 2 with rate at byte 8, the same layout as setlight_spot, addressed through a
     * DeviceBean with command 32.
     */
    public static void setlight_side_memory(DeviceBean dev,byte rate){
    	if(dev == null)
    		return;

		byte str[] = new byte[12];
		str[0] = MeshService.own_vAddr[0];
		str[1] = MeshService.own_vAddr[1];
		str[2] = MeshService.own_vAddr[2];
		str[3] = MeshService.own_vAddr[3];
		str[4] = (byte) 0XC0;
		str[5] = 2;
		str[6] = 0;
		str[7] = 0;
		str[8] = rate;
		str[9] = 0;
		str[10] = 0;
		str[11] = 0;
        
		if(MainController.Tiger_mode){
        
        	MeshService.getInstance().API_send_user_defined_data(dev.getvAddr(), (byte) 32,
        			str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
			
			byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(dev.getvAddr(), (byte)32, str);
            mlocalService.sendBtData(Btbytes);
			
		}
    	
    	
    }
    
    /**
     * On sends 8,8,8 and off sends 15,15,15 through setlight_side_rgb.
     */
    public static void setlight_side_rgb_on_off(byte[] uaddr ,boolean light_state){
    	if(light_state == true)
    		setlight_side_rgb(uaddr ,(byte)8,(byte)8,(byte)8);
    	else
    		setlight_side_rgb(uaddr ,(byte)15,(byte)15,(byte)15);
    	
    	
    }
    
    /**
     * Writes the value under the key id followed by ":rgb". commit writes synchronously and blocks
     * until the write finishes.
     */
    private void save_rgb(String id,int r,int g,int b,int color){
		String name = id +":"+"rgb";
		String value = String.format("%d:%d:%d:%d:%d", r,g,b,color);
		sp.edit().putString(name, value).commit();
    }
    static int[] get_real_rgb(int r,int g,int b,float rate){
    	int[] arr = new int[3];
    	// Turns an 8-bit channel into an inverted 4-bit level: 255/16 is 15.9, truncated to 15,
    	// which gives 0; an input of 0 gives 15.
    	int rr = 15-(int)(r/16.0f);
		int gg = 15-(int)(g/16.0f);
		int bb = 15-(int)(b/16.0f);
		int[] color = new int[3];
		color[0] = rr;
		color[1] = gg;
		color[2] = bb;
		
		LogUtil.d("get_real_rgb", color[0]+" "+color[1]+" "+color[2]);
		// Each level is then scaled by rate through MapControllerFragment2.getSideIndexPos, and
		// its results are returned as they are.
		arr[0] = MapControllerFragment2.getSideIndexPos(color[0], rate);
		arr[1] = MapControllerFragment2.getSideIndexPos(color[1], rate);
		arr[2] = MapControllerFragment2.getSideIndexPos(color[2], rate);
		LogUtil.d("get_real_rgb", arr[0]+" "+arr[1]+" "+arr[2]);
		return arr;
    }
    /**
     * Returns at once for a null device. On with all four stored rgb entries zero falls back to
     * the fixed 8,8,8 level. On with any stored value sends the stored color converted by
     * get_real_rgb. Off always sends 15,15,15. dev.rgb must have at least four entries.
     */
    public static void setlight_side_rgb_on_off_memory(DeviceBean dev ,boolean light_state){
    	if(dev == null)
    		return;
    	if(light_state == true){
    		if(dev.rgb[0] == 0&&dev.rgb[1] == 0&&dev.rgb[2] == 0&&dev.rgb[3] == 0){
    			LogUtil.d("setlight_side_rgb_on_off_memory", " r g b zero");
    			setlight_side_rgb_on_off(dev.getvAddr() ,true);
    			
    		}
    		else{
    			// rgb[3] is treated as a percentage: 50 becomes a rate of 0.5 through float
    			// division.
    			int arr[] = get_real_rgb(dev.rgb[0],dev.rgb[1],dev.rgb[2],(float)dev.rgb[3]/100.0f);
    			LogUtil.d("setlight_side_rgb_on_off_memory", " r g b real"+dev.rgb[0]+" "+dev.rgb[1]+" "+dev.rgb[2]+" "+dev.rgb[3]);
        		setlight_side_rgb(dev.getvAddr() ,(byte)arr[0],(byte)arr[1],(byte)arr[2]);     			
    		}

    	}
    	else{
			LogUtil.d("setlight_side_rgb_on_off_memory", " r g b off");

			setlight_side_rgb(dev.getvAddr() ,(byte)15,(byte)15,(byte)15);     			

    		
    	}
    	
    	
    }

    /**
     * On sets all four nibbles to 10, giving bytes 0xAA 0xAA; off sets them to 11, giving 0xBB
     * 0xBB. These are the same markers that setlight_side_rgb_loop_on_off sends as whole bytes.
     */
    public static void sendgroup_rgb_loop_on_off(int group_id ,boolean light_state){
    	if(light_state == true)
    		sendgroup_rgb(group_id ,10,10,10,0xa);
    	else
    		sendgroup_rgb(group_id ,11,11,11,0xb);
    	
    	
    }
    public static void setlight_side_rgb_loop_on_off(byte[] uaddr ,boolean light_state){
    	if(light_state == true)
    		setlight_side_rgb(uaddr ,(byte)0xaa,(byte)0xaa,(byte)0xaa);
    	else
    		setlight_side_rgb(uaddr ,(byte)0xbb,(byte)0xbb,(byte)0xbb);
    	
    	
    }
    
    public static void send_single_rgb_loop(boolean enable,byte[] addr){

       	byte str[] = new byte[7];

		System.arraycopy(MeshService.own_vAddr, 0, str, 0, 4);
		str[4] = (byte)0xb4;
		str[5] = 0;
		// Byte 6 is 1 to enable and 0 to disable. The packet goes to addr as given, always with
		// command 32.
		if(enable) str[6] = 1;
		else str[6] = 0;
			
        if(MainController.Tiger_mode){
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
        			str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
			byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
            mlocalService.sendBtData(Btbytes);
			
		}
    	
    }
    
    /**
     * Command 0xb5 with the same enable byte as send_single_rgb_loop, in the 14-byte group layout
     * with a zero mask and the group id at byte 13.
     */
    public static void send_group_rgb_loop(boolean enable,int groupID){

       		byte[] group_mask = {0,0,0,0,0,0};
   			byte[] addr = {-1,-1,-1,-1};
       		byte str[] = new byte[14];

   			System.arraycopy(MeshService.own_vAddr, 0, str, 0, 4);
   			str[4] = (byte)0xb5;
   			str[5] = 0;
    		if(enable) str[6] = 1;
    		else str[6] = 0;
   			System.arraycopy(group_mask,0,str,7,6);
   		    str[13] = (byte) groupID;
   		 
   	        if(MainController.Tiger_mode){
   	            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
   				 str);
   				}
   				else{
   					PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
   					byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
   		            mlocalService.sendBtData(Btbytes);
   				}
    	
    }
    
    
    public static void send_single_rgb(byte[] addr,int luminance,int rgb){

       		byte str[] = new byte[9];

   			System.arraycopy(MeshService.own_vAddr, 0, str, 0, 4);
   			str[4] = (byte)0xc3;
   			str[5] = 0;
   			// Splits luminance little-endian: 300 (0x12C) gives 0x2C at byte 6 and 0x01 at byte 7.
   			// Bits above 16 are dropped.
   			str[6] = (byte)(luminance&0xff);
   			str[7] = (byte)((luminance>>8)&0xff);
   			// A fixed 0x06 ends the nine-byte payload.
   			str[8] = (byte)0x06;
   			
   			 
   	        if(MainController.Tiger_mode){
   	            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
   				 str);
   				}
   				else{
   					PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
   					byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
   		            mlocalService.sendBtData(Btbytes);
   				}
  

    	
    }
    

    /**
     * Uses the same nibble packing as sendgroup_rgb with byte arguments. Each byte is widened to
     * int before & 0xf, so a negative byte such as (byte)0xaa still gives its low nibble, 0xa.
     */
    public static void send_group_side_rgb(byte group_id ,byte rr,byte gg,byte bb ,byte rate){
    	byte[] group_mask = {0,0,0,0,0,0};
    	byte[] addr = {-1,-1,-1,-1};
       for(int i =0;i<6;i++){
    	   group_mask[i] = 0x00;
        }
       byte str[] = new byte[14];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) 0xc2;
       str[5] = (byte) (((rr&0xf)<<4)|(gg&0xf));
       str[6] = (byte) (((bb&0xf)<<4)|rate&0xf);
       System.arraycopy(group_mask,0,str,7,6);
       str[13] = group_id;
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    
    public static void send_group_rgb(int intensity,int speed,int group_id){
    	
   		byte str[] = new byte[14];
   		byte[] addr = {-1,-1,-1,-1};
		byte[] group_mask = {0,0,0,0,0,0};

       	
		System.arraycopy(MeshService.own_vAddr, 0, str, 0, 4);
		str[4] = (byte) (0Xc4);
		str[5] = (byte) (intensity&0xff);
		// Byte 6 shares the second byte of intensity with the low five bits of speed. Example:
		// intensity 0x0120 and speed 3 give 0x20 at byte 5 and 0x01 | 0x03 = 0x03 at byte 6.
		str[6] = (byte) (((intensity>>8)&0xff)|(speed&0x1F));
		System.arraycopy(group_mask,0,str,7,6);
		str[13] = (byte) group_id;
        
		if(MainController.Tiger_mode){
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
        			str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
			
			byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
            mlocalService.sendBtData(Btbytes);
		}
     
    }
    
    /**
     * Sends a 13-byte broadcast with command 0x87. Byte 5 holds the enable flag, bytes 6-11 the
     * six MacAddr bytes and byte 12 the group id. MacAddr must have at least six bytes.
     */
    public static void send_SM_PSENSOR_LINK_ONOFF_LIGHT_GROUP(byte[] MacAddr ,int group_id,boolean enable){
    	byte[] addr = {-1,-1,-1,-1};
      
       byte str[] = new byte[13];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) (0X87);
       if(enable)
    	   str[5] = 1;
       else
    	   str[5] = 0;
       str[6] = (byte) MacAddr[0];
       str[7] = (byte) MacAddr[1];
       str[8] = (byte) MacAddr[2];
       str[9] = (byte) MacAddr[3];
       str[10] = (byte) MacAddr[4];
       str[11] = (byte) MacAddr[5];
       str[12] = (byte) group_id;
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    /**
     * Sends a five-byte broadcast with command 0x8e and no arguments.
     */
    public static void send_SM_PSENSOR_LINK_ONOFF_LIGHT_REQ(){
    	byte[] addr = {-1,-1,-1,-1};
      
       byte str[] = new byte[5];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) (0X8e);
       
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    
    /**
     * Sends the same 0x8e request to one address, copied from the first four bytes of addr.
     */
    public static void send_SM_PSENSOR_LINK_ONOFF_LIGHT_REQ(byte[] addr){
    	byte[] daddr = new byte[4];
    	daddr[0] = addr[0];
    	daddr[1] = addr[1];
    	daddr[2] = addr[2];
    	daddr[3] = addr[3];
      
       byte str[] = new byte[5];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) (0X8e);
       
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(daddr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(daddr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    
    /**
     * Uses the same 0x87 layout, but group_mask fills bytes 6-11 in place of a MAC and the flag
     * byte is fixed at 1.
     */
    public static void send_SM_PSENSOR_LINK_ONOFF_LIGHT_GROUP(byte[] MacAddr ,byte[] group_mask,int group_id){
    	byte[] addr = {-1,-1,-1,-1};
      
       byte str[] = new byte[13];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) (0X87);
       str[5] = (byte) 1;

       str[6] = (byte) group_mask[0];
       str[7] = (byte) group_mask[1];
       str[8] = (byte) group_mask[2];
       str[9] = (byte) group_mask[3];
       str[10] = (byte) group_mask[4];
       str[11] = (byte) group_mask[5];
       str[12] = (byte) group_id;
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    
    /**
     * Sends a single five-byte 0X70 request to one device; a null address sends nothing.
     */
    public static void get_light_status(byte[] uaddr){
    	if(uaddr == null)
    		return;
    	byte[] addr = new byte[4];
    	addr[0] = uaddr[0];
    	addr[1] = uaddr[1];
    	addr[2] = uaddr[2];
    	addr[3] = uaddr[3];
      
       byte str[] = new byte[5];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) (0X70);
       

      
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }

    
    /**
     * Sends a single five-byte 0X65 request to one device; a null address sends nothing.
     */
    public static void send_hu_sensor(byte[] uaddr){
    	if(uaddr == null)
    		return ;
    	byte[] addr = new byte[4];
    	addr[0] = uaddr[0];
    	addr[1] = uaddr[1];
    	addr[2] = uaddr[2];
    	addr[3] = uaddr[3];
      

       
       byte str[] = new byte[5];
       str[0] = MeshService.own_vAddr[0];
       str[1] = MeshService.own_vAddr[1];
       str[2] = MeshService.own_vAddr[2];
       str[3] = MeshService.own_vAddr[3];
       str[4] = (byte) (0X65);
      
        

		if(MainController.Tiger_mode){
            MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
			 str);
			}
			else{
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(uaddr, (byte)32, str);
	            mlocalService.sendBtData(Btbytes);
			}
    	
    	
    }
    
    /**
     * Switches one device. Here true sends 55/55 and false sends 50/50. The device is addressed
     * alone when it has group_id 255 and product code 15; otherwise its group is addressed and
     * recorded with insert_group_mask. A null product code returns before anything is sent.
     */
    public void ct_switch(LightItem.LightDevice device, boolean light_state){
			device.getMac();
			CFormat.ProductorCode product_typ = device.getCode();
			if(product_typ == null)
				return;
			
			CFormat.getSwitchFormatBy(product_typ, light_state);
				
				int channel = 0;
				// Every product code 15 device raises the flag and restarts the timer, even one
				// that is then sent by group.
				if(device.product_code == 15){
					int len = device.getName().length();
					int ch = Integer.parseInt(device.getName().substring(len-1, len));
					channel = ch -1;
					
					MainController.LC615_send_flag = true;
					mHandler.removeCallbacks(LC615_runnable);
					mHandler.postDelayed(LC615_runnable, 1*1000);
				
				}
				if(light_state){//ON
	    			if(device.group_id == 255&&device.product_code == 15){
						setlight(device.getvAddr(), 55, 55,channel);
	    			}
	    			else{
			        sendgroup(device.group_id, 55, 55);	
			        MeshService.insert_group_mask(device.group_id );
	    			}
				}else{
					if(device.group_id == 255&&device.product_code == 15){
						setlight(device.getvAddr(), 50, 50,channel);
					}
	    			else{
	    				sendgroup(device.group_id, 50, 50);	
	    				MeshService.insert_group_mask(device.group_id );
			}}
				
				// Runs on every call that gets past the null check, so each device switched leads
				// to one sendGroup_new2.
				if(light_state == true)
					MeshService.sendGroup_new2(55, 55, 0xc1);
				else
					MeshService.sendGroup_new2(50, 50, 0xc1);
    }
    /**
     * Calls the single-device overload for each device, so sendGroup_new2 goes out once per device
     * rather than once per item.
     */
    public void ct_switch( LightItem item,boolean light_state){
		for(LightDevice device : item.getDevices()){
			ct_switch(device,light_state);
		}
    }
    
    public static void save_restore_scenes(boolean save ,int scene_id,byte[] addr){
    	byte str[] = new byte[12];
    	
    	System.arraycopy(MeshService.own_vAddr, 0, str, 0, MeshService.own_vAddr.length);
    	// Byte 4 is 0x40 to save and 0x42 to restore. Bytes 5-10 are zero and byte 11 holds the
    	// scene id, cast to a byte.
    	if(save)
    		str[4] = 0x40;
    	else
    		str[4] = 0x42;
    	str[11] = (byte) scene_id;
    	str[5] = 0;
    	str[6] = 0;
    	str[7] = 0;
    	str[8] = 0;
    	str[9] = 0;
    	str[10] = 0;

    	
		if(MainController.Tiger_mode){
        	MeshService.getInstance().API_send_user_defined_data(addr, (byte) 32,
        			str);
        }else{
			PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
			byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(addr, (byte)32, str);
            mlocalService.sendBtData(Btbytes);
			
		}
    }
    
    public static void save_restore_scenes_new(boolean save ,int scene_id,byte[] addr){
    	if(Constant.isNeedPingState){
    	// With isNeedPingState set, each selected device whose productId is not 0x0F is looked up
    	// in API_get_list by Bluetooth address, ignoring case, and sent to its vAddr. A selected
    	// device missing from that list gets nothing, and each match sends once.
    	for(int i =0;i<MeshService.selected_list.size();i++)
        {
			if(MeshService.selected_list.get(i).productId != 0x0F)
			{
				for(DeviceBean deviceinfo:MeshService.getInstance().API_get_list() )
			      {
				 if(MeshService.selected_list.get(i).getBtAddrStr().equalsIgnoreCase(deviceinfo.getBtAddrStr())){
					 save_restore_scenes(save, scene_id, deviceinfo.getvAddr());
					 }
			  }
			}
        }
    	}else{
   		 // Otherwise a single broadcast covers every device.
   		 save_restore_scenes(save, scene_id, broadcastAddr);
   	 }
    }
    
    /**
     * Works in a fixed order. It first tells the devices to store scene index, then writes each
     * device's current bright and color into FileSpUtils under that index, then reloads Scene and
     * saves side memory for each item.
     */
    protected void saveScenes(int index){
    	printf("START SAVE %d",index);
    	LogUtil.e("==", "SAVE SCENE -- index : "+ index);
        Scene =  FileSpUtils.getInstance(this).getSceneList();
        // When nothing is stored yet, inserts a placeholder record under the all-ff MAC string, so
        // the list used in the loop below is not null.
        if(Scene == null ){
            FileSpUtils.getInstance(this).insertSceneInfo("ff:ff:ff:ff:ff:ff",default_scene,default_scene,default_scene,default_scene,default_scene);
            Scene =  FileSpUtils.getInstance(this).getSceneList();
        }
    	if(Constant.isNeedPingState ){
    		for(int i =0;i<MeshService.selected_list.size();i++)
    		{
    			// Mode 3 sends only to selected devices with productId 0x0F; every other mode
    			// sends only to the rest.
    			if(LightApp.mode == 3){
    				if(MeshService.selected_list.get(i).productId == 0x0F)
	    			{
    					save_restore_scenes(true, index, MeshService.selected_list.get(i).getvAddr());
	    			}
    				
    			}
    			else{
    				if(MeshService.selected_list.get(i).productId != 0x0F)
	    			{
    					save_restore_scenes(true, index, MeshService.selected_list.get(i).getvAddr());
	    			}
    				
    			}
    			
    		}
    		
    	}
    	else{
    		 save_restore_scenes(true, index, broadcastAddr);
    	 }
    	 
        
        
       
        // In mode 3 only is609 devices are handled. In mode 2 an is609 device goes to save_memory
        // at index + 4 instead of a stored string.
        for(LightItem item : MainController.get_mitems()){
			for(LightDevice device : item.getDevices()){
				if(LightApp.mode == 3){
					if(!device.is609)
						continue;
				}
			    if(LightApp.mode == 2 && device.is609){
	        		save_memory(device,index+4);
	        	
			    }
			    else{
				int i;
					
				// Linear search for an existing record. An is609 device is keyed by mac plus name,
				// so is609 devices that share a mac but differ in name get separate records; every
				// other device is keyed by mac alone.
				for(i =0;i<Scene.size();i++){
					if(device.is609){
						if(Scene.get(i).getMacid().equals(device.getMac()+device.getName()))
							break;		
					}
					else{
						if(Scene.get(i).getMacid().equals(device.getMac()))
							break;
					}
				}
				
				// i equals the list size only when the loop found no match, so a new record with
				// five placeholder slots is inserted before it is updated.
				if(i == Scene.size())
				{
					if(device.is609)
		               FileSpUtils.getInstance(this).insertSceneInfo(device.getMac()+device.getName(),default_scene,default_scene,default_scene,default_scene,default_scene);
					else
		               FileSpUtils.getInstance(this).insertSceneInfo(device.getMac(),default_scene,default_scene,default_scene,default_scene,default_scene);
		    	 
				}

				
				// A negative bright or color is stored as 0, so the value is two non-negative
				// integers separated by one space; bright 80 and color -1 give "80 0".
				String x_y = (device.getBright()<0?"0":device.getBright())+" "+(device.getColor()<0?"0":device.getColor());
				printf("SAVE mac %s, index %d, x_y %s",device.getMac(),index,x_y);
				if(device.is609)
	               FileSpUtils.getInstance(this).upDataScene(device.getMac()+device.getName(), String.valueOf(index), x_y);
				else
		           FileSpUtils.getInstance(this).upDataScene(device.getMac(), String.valueOf(index), x_y);
						
				// Leaves the static bright and color set to the values just saved.
				str_to_int(x_y);
				
				
				printf("SAVE mac %s, index %d, x_y %s",device.getMac(),index,x_y);
	        	
	
			    }

        	}
			
		}

        // Reloaded so that records inserted during the loop are in the cache.
        Scene =   FileSpUtils.getInstance(this).getSceneList();
        
    	for(LightItem item : MainController.get_mitems()){
    		// Side memory is keyed by "scene" plus the index, for example "scene2".
    		MainController.getInstance().save_side_memory(item,"scene"+index);
    	}
    }
    
    
    
    /**
     * Finds position in cSide_index, where it sits at i = 15 - position, then scales that index by
     * distance and returns the entry there. Example: position 12 and distance 0.5 give i = 3, idx
     * = (int)1.5 = 1, which returns 14. A position outside 0-15 leaves idx at 15 and returns 0.
     */
    public static int getSideIndexPos(int position ,float distance ){
    	int idx = cSide_index.length-1;
    	for (int i = 0; i < cSide_index.length; i++) {
			if(position == cSide_index[i]){
				idx = (int) (distance*i);
			}
		}
    	
		return cSide_index[idx];
	}
    
    /**
     * Parses "bright color" digit by digit into the static fields. Characters before the first
     * space build bright and the rest build color, so "80 45" gives 80 and 45. A minus sign or a
     * second space makes parseInt throw NumberFormatException. With no space, every digit goes to
     * bright.
     */
    public static void str_to_int(String str){
    	char[] strchar = str.toCharArray(); 
    	int spec_idx = str.indexOf(" ");
    	// Both fields are zeroed first, so "0 0" leaves both at 0 and earlier values never leak
    	// in.
    	bright = color = 0;
    	boolean flag = true;
    	for (int i=0;i<strchar.length;i++)
    	{
    	 if(i == spec_idx)
    		 flag = false;
    	 else if(flag == true)
    	 {
    	  bright = bright*10 + Integer.parseInt(String.valueOf(str.charAt(i)));
    	 }
    	 else
    	 {
    	  color = color*10 + Integer.parseInt(String.valueOf(str.charAt(i)));
    	 }
    	}
    }
    
    /**
     * Mode 3 with index 5 is a fixed preset applied locally, with no device scene command.
     * Otherwise a restore command (0x42) goes to the selected devices or to everyone, and then
     * each device's stored bright and color are loaded back into the model.
     */
    protected void restoreScenes(int index){
    	
    	LogUtil.d("restoreScenes", "Scene Index : "+ index+" Light mode : "+LightApp.mode);
    	if(LightApp.mode == 3&&index == 5){
    		LogUtil.d("restoreScenes", "START RESTORE "+MainController.get_mitems().size());
        	for(LightItem item: MainController.get_mitems()){
        		
        		for(LightDevice device: item.getDevices()){
        			if(device.is609){
            			int len = device.getName().length();
            			// Every is609 device takes its channel from its name's last digit,
            			// whatever its product code, so a name that does not end in a digit throws
            			// here.
            			int ch = Integer.parseInt(device.getName().substring(len-1, len));
            			int channel = ch -1;
            			MainController.LC615_send_flag = true;
            			mHandler.removeCallbacks(LC615_runnable);
            			mHandler.postDelayed(LC615_runnable, 1*1000);
            			setlight(device.getvAddr(), 60, 60,channel);
        				device.setBright(100);
        				device.setColor(50);
        			}
        			
        		}
        		// Item progress in the preset is 20 and 10, one fifth of the bright 100 and color
        		// 50 set on its devices.
        		item.setBright_progress(20);
        		item.setColor_progress(10);
        		
        	}
        	return;
    	}
    	// The selection follows saveScenes: in mode 3 only productId 0x0F devices, in every other
    	// mode the rest.
    	if(Constant.isNeedPingState ){
    		if(LightApp.mode != 3){
        		for(int i =0;i<MeshService.selected_list.size();i++)
        		{
        			if(MeshService.selected_list.get(i).productId != 0x0F)
	    			{
	        		LogUtil.d("restoreScenes","Light Scene "+BleUtil.bytesToHexString(MeshService.selected_list.get(i).getvAddr())+"  "+index);
	    				save_restore_scenes(false, index, MeshService.selected_list.get(i).getvAddr());
	    			}

        		}
    		}else{
        		for(int i =0;i<MeshService.selected_list.size();i++)
        		{
        			if(MeshService.selected_list.get(i).productId == 0x0F)
	    			{
        				LogUtil.d("restoreScenes","LC615 Scene "+BleUtil.bytesToHexString(MeshService.selected_list.get(i).getvAddr())+"  "+index);
	    				save_restore_scenes(false, index, MeshService.selected_list.get(i).getvAddr());
	    			}

        		}
    			
    		}

    		
    		
    	}
    	else{
    		 save_restore_scenes(false, index, broadcastAddr);
    	 }
    	for(LightItem item: MainController.get_mitems()){
    		
    		for(LightDevice device: item.getDevices()){
				// Mode 3 handles only is609 devices and every other mode only the others, the same
				// split the stored records were written with.
				if(LightApp.mode == 3){
					if(!device.is609)
						continue;
				}
				if(LightApp.mode != 3){
					if(device.is609)
						continue;
				}
    			for(int i =0;i<Scene.size();i++){
        			
        			// Builds the same key saveScenes wrote: mac plus name for is609 devices, mac
        			// alone otherwise.
        			if(Scene.get(i).getMacid().equals(device.getMac()+(device.is609?device.getName():""))){
        				String x_y ;
        				 x_y =  FileSpUtils.getInstance(this).getSceneInfo(device.getMac()+(device.is609?device.getName():""), String.valueOf(index));
    					printf("RESTORE mac %s, index %d, x_y %s",device.getMac(),index,x_y);
    					// bright and color are static and read right after the parse, before the
    					// next device overwrites them.
    					str_to_int(x_y);
    					device.setBright(bright);
        				device.setColor(color);
        				// Progress is one fifth of the value with integer division, so color 45
        				// gives 9.
        				item.setBright_progress(bright/5);
        				item.setColor_progress(color/5);
        			}
        		}
    			
    		}
    		
    	}
  
    }
    
    /**
     * Only the first device of the item decides the side_flag and group checks, so an item with no
     * devices throws IndexOutOfBoundsException.
     */
    public static void send_side_data(LightItem item,int rate){
    	
    	
			if(item.getDevices().get(0).side_flag != 0){
			    // rate is a percentage stored as rate / 100 in MainController.rgb_rate; 0 is
			    // replaced by 0.01 and rate_save by 1.
			    if(rate != 0)
				{
					MainController.rgb_rate = (float)rate/100;	
					MainController.rate_save = rate;
				}else{
					MainController.rgb_rate = 0.01f;
					MainController.rate_save = 1;
				}
				int[] arr = new int[3];
				
	    		// Converts MainController's stored color the same way get_real_rgb does, but
	    		// scales it with this class's getSideIndexPos. Example: rgb_r 0 gives level 15,
	    		// and at rate 1.0 returns 0.
	    		int rr = 15-(int)(MainController.rgb_r/16.0f);
	    		int gg = 15-(int)(MainController.rgb_g/16.0f);
	    		int bb = 15-(int)(MainController.rgb_b/16.0f);
	    		int[] color = new int[3];
	    		color[0] = rr;
	    		color[1] = gg;
	    		color[2] = bb;
			arr[0] = getSideIndexPos(color[0], MainController.rgb_rate);
			arr[1] = getSideIndexPos(color[1], MainController.rgb_rate);
			arr[2] = getSideIndexPos(color[2], MainController.rgb_rate);
			
			LogUtil.d("Linear", "rgb "+MainController.rgb_r+" "+MainController.rgb_g+" "+MainController.rgb_b+" rate"+MainController.rgb_rate+ 
    				"arr "+arr[0]+" "+arr[1]+" "+arr[2]);
			// For each device, scans the whole mesh list for devices in its group. Side RGB
			// devices get the color, and side spot devices get a level only when isNeedPingState
			// is set.
			for(LightDevice device : item.getDevices()){
				LogUtil.d("Linear", "device -- "+device.getMac());
				for(int i =0;i<MeshService.getInstance().API_get_list().size();i++){
	    			if(MeshService.getInstance().API_get_list().get(i).groupId == device.group_id){
	    				if(UtilDeviceFW.isCeilingSideRGB((byte)MeshService.getInstance().API_get_list().get(i).productId)){
							

			        		setlight_side_rgb_memory(MeshService.getInstance().API_get_list().get(i),(byte)arr[0],(byte)arr[1],(byte)arr[2]);
	    				}
	        			else if(UtilDeviceFW.isCeilingSideSpot((byte)MeshService.getInstance().API_get_list().get(i).productId)&&Constant.isNeedPingState){
	    					
	        			// The spot level is (100 - rate) / 11: rate 100 gives 0, rate 45 gives 5
	        			// and rate 0 gives 9.
	        			setlight_spot(MeshService.getInstance().API_get_list().get(i).getvAddr(),(100 - rate)/11);
	    					
	    				}
	    				
		        			
	        			
	        		}
	        	}
				
				
			}
    		}
    		
			// Without isNeedPingState the spot level goes out once per item. It is sent alone to a
			// first device with group_id 255 and product code 15, and otherwise by group, which is
			// then recorded with insert_group_mask_side.
			if(!Constant.isNeedPingState){
				if(item.getDevices().get(0).side_flag == 1||item.getDevices().get(0).side_flag == 3){
	    			if(item.getDevices().get(0).group_id == 255&&item.getDevices().get(0).product_code == 15){
	    			setlight_spot(item.getDevices().get(0).getvAddr(),(100 - rate)/11);
	    			}
	    			else{
		    			sendgroup_spot(item.getDevices().get(0).group_id,(100 - rate)/11);
		    			MeshService.insert_group_mask_side(item.getDevices().get(0).group_id );
	    				
	    			}
				}

			}
    
    }
    
public static void send_CMD_Beam(LightItem item,int minute){
    	
    	// Collects every device's group id; duplicates are kept and passed on to addNeedBitList as
    	// they are.
    	List<Integer> group_list = new ArrayList<Integer>();
		for(LightDevice device : item.getDevices()){
			group_list.add(device.group_id);
			
		}
		// Sorted before GroupBitBean builds its bit list from the ids and preBit prepares the
		// six-byte blocks.
		Collections.sort(group_list);
		
		GroupBitBean groupBit = new GroupBitBean();
		for (int groupId : group_list) {
			groupBit.addNeedBitList(groupId);
		}
		groupBit.preBit();
		
		// Sends one broadcast for each block with command 0x58. The block goes to bytes 7-12 and
		// its list index to byte 13.
		for (int i = 0; i < groupBit.getByteList().size(); i++) {
			byte[] str = new byte[14];
			str[0] = MeshService.own_vAddr[0];
			str[1] = MeshService.own_vAddr[1];
			str[2] = MeshService.own_vAddr[2];
			str[3] = MeshService.own_vAddr[3];
			str[4] = (byte)0x58;
			// Cast to a byte, so minute 300 goes out as 44.
			str[5] = (byte)minute;
			str[6] = (byte) 0;
			byte[] tempData = groupBit.getByteList().get(i);
			System.arraycopy(tempData, 0, str, 7, 6);
			str[13] = (byte) i;
			if (MainController.Tiger_mode) {
				MeshService.getInstance().API_send_user_defined_data(MeshService.broadcast_addr, (byte) 32, str);
			} else {
				PlMeshPeripheral mlocalService = PlMeshPeripheral.getInstance();
				byte[] Btbytes = MeshCommon.makeDataEventLocalCmd2(MeshService.broadcast_addr, (byte) 32, str);
				mlocalService.sendBtData(Btbytes);
			}
		}
    	
    }

}
