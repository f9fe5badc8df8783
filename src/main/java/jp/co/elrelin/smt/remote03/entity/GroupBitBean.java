/*
 * Collects group numbers in two lists without duplicates and packs the needed ones into bitmaps.
 * addNeedBitList fills needBitList, then preBit turns it into six-byte masks of 48 groups each and
 * appends them to byteList. unNeedList and bit_byte are only stored and handed out. Getters return
 * the live lists, and setters replace them without copying.
 */
package jp.co.elrelin.smt.remote03.entity;

import java.util.ArrayList;
import java.util.List;

public class GroupBitBean {
	//想定外にこのセットがあるか
	private List<Integer> unNeedList=new ArrayList<Integer>();
	
	//解析结果
	private byte[]bit_byte=new byte[5];
	
	//必要なセットを集計
	private List<Integer> needBitList=new ArrayList<Integer>();
	
	//要变更的byte数组
	private List<byte[]> byteList=new ArrayList<byte[]>();

	public List<Integer> getUnNeedList() {
		return unNeedList;
	}

	public void setUnNeedList(List<Integer> unNeedList) {
		this.unNeedList = unNeedList;
	}

	public byte[] getBit_byte() {
		return bit_byte;
	}

	public void setBit_byte(byte[] bit_byte) {
		this.bit_byte = bit_byte;
	}

	public List<Integer> getNeedBitList() {
		return needBitList;
	}

	/**
	 * Adds group only when a full scan finds it absent, so each value appears once and
	 * first-insertion order is kept.
	 */
	public void addUnNeedBitList(int group) {
		boolean hasBit=false;
		for(int i:unNeedList){
			if(i==group){
				hasBit =true;
			}
		}
		if(!hasBit){
			unNeedList.add(group);
		}
	}
	
	public void addNeedBitList(int group) {
		boolean hasBit=false;
		for(int i:needBitList){
			if(i==group){
				hasBit =true;
			}
		}
		if(!hasBit){
			needBitList.add(group);
		}
	}
	

	public List<byte[]> getByteList() {
		return byteList;
	}

	public void setByteList(List<byte[]> byteList) {
		this.byteList = byteList;
	}

	public void setNeedBitList(List<Integer> needBitList) {
		this.needBitList = needBitList;
	}
	
	/**
	 * Appends to byteList without clearing it, so a second call adds the same masks again.
	 * Example: needed groups 3 then 50 give 50/48+1 = 2 masks, {0x08,0,0,0,0,0} for group 3 and
	 * {0x04,0,0,0,0,0} for group 50 - 48 = 2.
	 */
	public void preBit(){
		if(needBitList.size()>0){
			// The mask count comes from the last list entry, not the largest, so groups must be
			// added in ascending order or groups in blocks past the last one are left out.
			for(int i=0;i<needBitList.get(needBitList.size()-1)/48+1;i++){
				byte[] tempByte=new byte[6];
				for(int j:needBitList){
					// Keeps only groups inside block i; negative groups never match, since block 0
					// starts at 0.
					if(j<(i+1)*48&&j>=i*48){
						// Within the block, (j - i*48) / 8 is 0–5 and picks the byte, and the
						// remainder picks the bit, least significant first.
						switch((j-i*48)/8){
							case 0:
								// Adding acts as bitwise OR because needBitList holds each group
								// once; setting bit 7 makes the byte negative, which still carries
								// the 0x80 bit pattern.
								tempByte [0]+=1<<(j-i*48)%8;
								break;
							case 1:
								tempByte [1]+=1<<(j-i*48)%8;
								break;
							case 2:
								tempByte [2]+=1<<(j-i*48)%8;
								break;
							case 3:
								tempByte [3]+=1<<(j-i*48)%8;
								break;
							case 4:
								tempByte [4]+=1<<(j-i*48)%8;
								break;
							case 5:
								tempByte [5]+=1<<(j-i*48)%8;
								break;
							default:
								break;
						}
					}
				}
				byteList.add(tempByte);
			}
		}
	}
}
