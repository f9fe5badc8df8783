/*
 * Groups light devices under one display entry: setDevices stores the list, joins the device names
 * with " / " into the item name and records the count, and getRenderName later relies on that
 * exact join to color each name. Bulk setters push one brightness, color or spot value to each
 * device, while the query methods scan the list for connection state, the 609 flag and the highest
 * product code. Slider progress values and other view state live on the item itself. LightDevice
 * holds per-device address, status and settings, and copy on either class builds new device
 * objects rather than sharing the source ones.
 */
package jp.co.elrelin.smt.remote03.entity;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class LightItem implements Serializable {
  /**
   * Keeping this value fixed lets Java serialization accept saved instances after compatible class
   * changes; changing it makes previously saved instances fail to load.
   */
  private static final long serialVersionUID = -7060210544600464481L;
  private String name;
  public boolean changeColor;
  /**
   * Null until setDevices receives a non-null list; most queries return early on null, but
   * getRenderName and copy expect it to be set.
   */
  private ArrayList<LightDevice> devices;
  /**
   * Equals devices.size() right after setDevices, but setCount can set it to any value
   * independently.
   */
  private int count;
  private boolean isPush = false;
  private int bright_progress = 0;
  private int color_progress = 0;

  private int spot_progress = 0;
  private int index = 0;
  private int rgb_mapIndex = 45;

  private boolean light_liner_onoff = true;
  private int area_mode = 0;
  private int position = 0;
  public boolean spot_switch = false;

  public int product_type = 5;
  public int night_status = 0;
  public boolean night_mix = false;

  public boolean isLight_liner_onoff() {
    return light_liner_onoff;
  }

  public void setLight_liner_onoff(boolean light_liner_onoff) {
    this.light_liner_onoff = light_liner_onoff;
  }

  public int getRgb_mapIndex() {
    return rgb_mapIndex;
  }

  public void setRgb_mapIndex(int rgb_mapIndex) {
    this.rgb_mapIndex = rgb_mapIndex;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public boolean isPush() {
    return isPush;
  }

  public void setPush(boolean push) {
    isPush = push;
  }

  public int getSpot_progress() {
    return spot_progress;
  }

  public void setSpot_progress(int spot_progress) {
    this.spot_progress = spot_progress;
  }

  public int getColor_progress() {
    return color_progress;
  }

  public void setColor_progress(int color_progress) {
    this.color_progress = color_progress;
  }

  public int getBright_progress() {
    return bright_progress;
  }

  public void setBright_progress(int bright_progress) {
    this.bright_progress = bright_progress;
  }

  public int getArea_mode() {
    return area_mode;
  }

  public void setArea_mode(int area_mode) {
    this.area_mode = area_mode;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public String getName() {
    return name;
  }

  // Colors each device name inside the joined " / " name by device type and connection state
  public SpannableStringBuilder getRenderName() {
    // Span offsets assume name is still the joined string from setDevices: each device covers its
    // own name length, and the next span starts 3 characters later to skip " / ". For names "A"
    // and "BC", name is "A / BC" and the spans are [0,1) and [4,6).
    SpannableStringBuilder sb = new SpannableStringBuilder(name);
    int colorEnd, colorStart = 0;
    int size = devices.size();
    int length;
    int color;
    for (LightDevice d : devices) {
      length = d.getName().length();
      colorEnd = colorStart + length;
      // 609 devices get their own pair of colors, one for connected and one for any other status;
      // other devices use white when connected and gray otherwise.
      if (d.is609) {
        color = d.status == LightDevice.STATUS_CONNECTED ? Color.parseColor("#FF98BF14") : Color.parseColor("#FFA0BB43");
      } else {
        color = d.status == LightDevice.STATUS_CONNECTED ? Color.WHITE : Color.GRAY;
      }
      // SPAN_EXCLUSIVE_INCLUSIVE makes text inserted right after a name take that name's color,
      // but not text inserted right before it.
      sb.setSpan(new ForegroundColorSpan(color), colorStart, colorEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
      colorStart = colorEnd + 3;
    }

    return sb;
  }

  /**
   * True as soon as one device has is609 set; false for a null or empty list.
   */
  public boolean isContains609() {
    if (devices == null) return false;
    for (LightDevice device : devices) {
      if (device.is609) return true;
    }

    return false;
  }

  /**
   * Every device must be exactly STATUS_CONNECTED, so CONNECTING or ERROR counts as not connected.
   * A null list gives false, but an empty list gives true because the loop never runs.
   */
  public boolean isConnected() {
    if (devices == null) return false;
    for (LightDevice device : devices) {
      if (device.status != LightDevice.STATUS_CONNECTED) {
        return false;
      }
    }

    return true;
  }

  /**
   * Keeps the code with the largest getData() value, starting from UNKNOW; a device replaces the
   * current pick only with a strictly larger value, so ties keep the earlier device, and if no
   * code beats UNKNOW the result stays UNKNOW.
   */
  public CFormat.ProductorCode obtainCode() {
    CFormat.ProductorCode result = CFormat.ProductorCode.UNKNOW;
    if (devices == null) return result;
    for (LightDevice d : devices) {
      if (d.getCode().getData() > result.getData()) {
        result = d.getCode();
      }
    }

    return result;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  /**
   * Writes the same value into each device; the item's own bright_progress is not touched, and a
   * null list does nothing.
   */
  public void setBright(int bright) {
    if (devices == null) return;
    for (LightDevice d : devices) {
      d.setBright(bright);
    }
  }

  public void setColor(int color) {
    if (devices == null) return;
    for (LightDevice d : devices) {
      d.setColor(color);
    }
  }

  /**
   * Each device keeps the value only if its code is LCD_M08_L04 or LCD_M12_L04, so a mixed group
   * ends up with different spot values.
   */
  public void setSpot(int spot) {
    if (devices == null) return;
    for (LightDevice d : devices) {
      d.setSpot(spot);
    }
  }

  public ArrayList<LightDevice> getDevices() {
    return devices;
  }

  /**
   * A null list is ignored and leaves devices, name and count as they were. Otherwise the list is
   * stored by reference, and name becomes the device names joined by " / " with no trailing
   * separator, e.g. "A", "B", "C" gives "A / B / C" and count 3, overwriting any name set earlier.
   */
  public void setDevices(ArrayList<LightDevice> devices) {
    if (devices == null) return;
    StringBuffer sb = new StringBuffer();
    int size = devices.size();
    int i = 0;
    for (LightDevice d : devices) {
      sb.append(d.getName()).append(i < size - 1 ? " / " : "");
      i++;
    }
    this.devices = devices;
    this.name = sb.toString();
    this.count = size;
  }

  /**
   * Per-device state; equality uses only mac and lightIndex, so settings and status never affect
   * it.
   */
  public static class LightDevice implements Serializable {
    private String name;
    public boolean LC614_LC615_only_flag = true;

    private String mac;
    public int group_id;
    public int product_code;
    private CFormat.ProductorCode code;
    private int bright, color;
    public int beam_flag;
    public int night_flag;
    public boolean groupBit;
    private int temp_color;
    private int temp_bright;
    private String LC_615_mode;
    private int spot;

    /**
     * The four status codes are the distinct values 0x10, 0x40, 0x20 and 0x30, and this class
     * compares them by equality, not as bit masks.
     */
    public static final int STATUS_DISCONNECTED = 0x10;
    public static final int STATUS_ERROR = 1 << 6;
    public static final int STATUS_CONNECTING = 1 << 5;
    public static final int STATUS_CONNECTED = 3 << 4;

    public int connected_count;
    public int status;

    public boolean is609;
    public int lightIndex;

    public byte mode;

    byte[] vAddr;

    /**
     * Both constructors set the same defaults, so a new default has to be added to each of them.
     */
    public LightDevice() {
      bright = 50;
      color = 50;
      beam_flag = 0;
      night_flag = 0;
      groupBit = true;
      no_color = true;
      rgb_flag = 0;

      spot = 0;

      LC_615_mode = "11";
      mode = -1;
      group_id = 0xff;
      product_code = 0xff;
      code = CFormat.ProductorCode.UNKNOW;
      status = STATUS_DISCONNECTED;
      connected_count = 0;
    }

    public LightDevice(String mac, String name) {
      bright = 50;
      color = 50;
      beam_flag = 0;
      night_flag = 0;
      groupBit = true;
      no_color = true;

      rgb_flag = 0;

      spot = 0;

      LC_615_mode = "11";
      mode = -1;
      group_id = 0xff;
      product_code = 0xff;
      code = CFormat.ProductorCode.UNKNOW;
      status = STATUS_DISCONNECTED;
      connected_count = 0;

      this.mac = mac;
      this.name = name;
    }

    public int side_flag;
    public int rgb_flag;

    public String getLC_615_mode() {
      return LC_615_mode;
    }

    public void setLC_615_mode(String lC_615_mode) {
      LC_615_mode = lC_615_mode;
    }

    public int getTemp_bright() {
      return temp_bright;
    }

    public void setTemp_bright(int temp_bright) {
      this.temp_bright = temp_bright;
    }

    public int getTemp_color() {
      return temp_color;
    }

    public void setTemp_color(int temp_color) {
      this.temp_color = temp_color;
    }

    public byte[] getvAddr() {
      return vAddr;
    }

    public void setvAddr(byte[] vAddr) {
      this.vAddr = vAddr;
    }

    public String getMac() {
      return mac;
    }

    public void setMac(String mac) {
      this.mac = mac;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public CFormat.ProductorCode getCode() {
      return code;
    }

    public void setCode(CFormat.ProductorCode code) {
      this.code = code;
    }

    public int getBright() {
      return bright;
    }

    public void setBright(int bright) {
      this.bright = bright;
    }

    public int getColor() {
      return color;
    }

    public void setColor(int color) {
      this.color = color;
    }

    public int getSpot() {
      return spot;
    }

    /**
     * Comparing ordinals behaves like comparing the constants themselves; for any other code the
     * call is ignored and spot keeps its previous value, 0 by default.
     */
    public void setSpot(int spot) {
      if (this.getCode().ordinal() == CFormat.ProductorCode.LCD_M08_L04.ordinal()
          || this.getCode().ordinal() == CFormat.ProductorCode.LCD_M12_L04.ordinal()
      ) {
        this.spot = spot;
      }
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof LightDevice) {
        LightDevice light = (LightDevice) o;
        // Same mac and lightIndex make two devices equal, so one address can hold several devices
        // that differ only by lightIndex.
        return light.getMac().equals(this.mac) && light.lightIndex == this.lightIndex;
      }

      return false;
    }

    /**
     * setCode runs before copyTo because setSpot on the new device checks its code; with the
     * default UNKNOW the spot would be dropped. Fields such as group_id, vAddr and the flags stay
     * at constructor defaults.
     */
    public LightDevice copy() {
      LightDevice light = new LightDevice();
      light.setName(this.name);
      light.setMac(this.mac);
      light.setCode(this.code);
      light.lightIndex = this.lightIndex;
      light.is609 = this.is609;
      light.status = this.status;
      this.copyTo(light);

      return light;
    }

    /**
     * Only bright, color and spot are transferred, and spot is kept only if the target's own code
     * allows it.
     */
    public void copyTo(LightDevice device) {
      device.setBright(this.bright);
      device.setColor(this.color);
      device.setSpot(this.spot);
    }

    public boolean no_color;
    @Override
    public String toString() {
      return "LightDevice{" +
          "mac='" + mac + '\'' +
          ", name='" + name + '\'' +
          ", group_id=" + group_id +
          ", code=" + code +
          ", bright=" + bright +
          ", color=" + color +
          ", temp_bright=" + temp_bright +
          ", beam_flag=" + beam_flag +
          ", night_flag=" + night_flag +
          ", groupBit=" + groupBit +
          ", temp_color=" + temp_color +
          ", LC_615_mode='" + LC_615_mode + '\'' +
          ", spot=" + spot +
          ", connected_count=" + connected_count +
          ", status=" + status +
          ", is609=" + is609 +
          ", lightIndex=" + lightIndex +
          ", mode=" + mode +
          ", vAddr=" + Arrays.toString(vAddr) +
          ", product_code=" + product_code +
          ", no_color=" + no_color +
          ", LC614_LC615_only_flag=" + LC614_LC615_only_flag +
          ", side_flag=" + side_flag +
          ", rgb_flag=" + rgb_flag +
          '}';
    }
  }

  public LightItem() {
  }

  public LightItem(String name) {
    this.name = name;
  }

  /**
   * The name and count set first are replaced when setDevices rebuilds them from the copied
   * devices; progress values, flags and other item fields keep their defaults.
   */
  public LightItem copy() {
    LightItem item = new LightItem();
    ArrayList<LightDevice> list = new ArrayList<>();
    item.setName(name);
    item.setCount(count);
    for (LightDevice d : devices) {
      list.add(d.copy());
    }
    item.setDevices(list);

    return item;
  }

  @Override
  public String toString() {
    // The header starts with a newline; with no list only the header is returned, otherwise each
    // device's toString follows on its own line.
    String name = String.format("\n%s has %d :", this.name, count);
    if (devices == null) return name;
    StringBuffer sb = new StringBuffer();
    sb.append(name).append("\n");
    for (LightDevice device : devices) {
      sb.append(device).append("\n");
    }
    return sb.toString();
  }
}
