/*
 * Encodes slider positions (0–100) into two-byte light codes, decodes received codes back into a
 * device's bright and color values, and frames outgoing packets by putting a one-byte command
 * header in front. Encoding goes from progress through linear_progressToIndex into a per-product
 * table (BRIGHT, COLOR, ONOFFTYPE, WARM_COOL_FORMAT), chosen by a switch on ProductorCode.
 * Decoding runs the reverse lookup and then linear_indexToProgress. The build methods turn those
 * codes into frames, and parseHeader, parseProductorCode and parseMode read the bytes that come
 * back. All state is static final tables, and several lookups return a table row itself rather
 * than a copy.
 */
package jp.co.elrelin.smt.remote03.entity;

import android.content.Context;
import android.content.res.Resources;

import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

/**
 * データフォーマット
 */

public class CFormat {

	public static final byte[][] warm_cool_step_1 = { 
			{ 88, -36 }, { 90, -36 }, { 90, 108 }, { 92, 110 }, { 92, 112 },
			{ 92, 112 }, { 90, 112 }, { 88, 110 }, { -38, 110 }, { -38, 108 } };
	public static final byte[][] warm_cool_step_2 = {
			{ 92, -36 }, { 94, 108 }, { 94, 110 }, { 96, 112 }, { 94, 114 },
			{ 94, 114 }, { 92, 116 }, { 90, 114 }, { 88, 114 }, { -38, 112 } };
	public static final byte[][] warm_cool_step_3 = { 
			{ 98, -36 }, { 98, 110 }, { 98, 112 }, { 98, 114 }, { 98, 118 },
			{ 98, 118 }, { 94, 118 }, { 92, 118 }, { 90, 118 }, { -38, 118 } };
	public static final byte[][] warm_cool_step_4 = { 
			{ 102, -36 }, { 102, 112 }, { 102, 114 }, { 104, 118 }, { 102, 122 },
			{ 102, 122 }, { 98, 124 }, { 94, 122 }, { 92, 122 }, { -38, 122 } };
	public static final byte[][] warm_cool_step_5 = { 
			{ 106, -36 }, { 106, 112 }, { 106, 116 }, { 106, 120 }, { 106, 126 },
			{ 106, 126 }, { 100, 126 }, { 96, 126 }, { 92, 126 }, { -38, 126 } };

	/**
	 * Only the length of these two tables (10 each) is read in this class; it sets the 0–9 index
	 * range that the warm/cool path feeds into WARM_COOL_FORMAT.
	 */
	public static final byte[] WARM = { 88, 90, 92, 94, 96, 98, 100, 102, 104,
			106 };
	public static final byte[] COOL = { 108, 110, 112, 114, 116, 118, 120, 122,
			124, 126 };
	/**
	 * Eleven spot-light codes, each a pair of identical bytes; getSpotFormatBy picks one by
	 * progress, so 45 gives index 4 ({-24, -24}) and 100 is clamped to index 10.
	 */
	public static final byte[][] SIDE = {
			{ -32, -32 },
			{ -30, -30 },
			{ -28, -28 },
			{ -26, -26 },
			{ -24, -24 },
			{ -22, -22 },
			{ -20, -20 },
			{ -18, -18 },
			{ -16, -16 },
			{ -14, -14 },
			{ -12, -12 }
	};
	/**
	 * Brightness codes 1–20: progress 50 maps to index 10, which is code 11, and code 11 decodes
	 * back to 50 because the even length 20 is the divisor.
	 */
	public static final byte BRIGHT[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
	public static final byte COLOR[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
			15, 16, 17, 18, 19, 20, 21 };
	/**
	 * Only index 0 is 0x00, so progress 0–4 gives off and any progress from 5 up lands on an 0xFF
	 * entry.
	 */
	public static final byte ONOFFTYPE[] = { 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	/**
	 * In each two-row switch or night-light table, row 0 is sent for on and row 1 for off;
	 * BRIGHTNESS_COLOR_SWITCH row 0 is {20, 11}, taken from BRIGHT[19] and COLOR[10].
	 */
	public static final byte WARM_COOL_SWITCH[][] = {
			{ (byte) 0x9A, (byte) 0x9A }, { 0x08, 0x08 } };
	public static final byte BRIGHTNESS_COLOR_SWITCH[][] = { { (byte) BRIGHT[19], (byte) COLOR[10] }, { 0x00, 0x00 } };
	public static final byte BRIGHTNESS_SWITCH[][] = { { (byte) BRIGHT[19], (byte) 0x00 }, { 0x00, 0x00 } };
	public static final byte ONOFFTYPE_SWITCH[][] = { { (byte) 0xFF, (byte) 0xFF }, { 0x00, 0x00 } };
	public static final byte WARM_COOL_NIGHTLIGHT[][] = { { 0x2A, 0x2A }, { 0x2A, 0x2A } };
	public static final byte BRIGHTNESS_NIGHTLIGHT[][] = { { 0x01, 0x00 }, { 0x01, 0x00 } };
	public static final byte BRIGHTNESS_COLOR_NIGHTLIGHT[][] = { { 0x01, 0x01 }, { 0x01, 0x01 } };
	public static final byte ONOFFTYPE_NIGHTLIGHT[][] = { { 0x00, 0x00 }, { 0x00, 0x00 } };
	/**
	 * Five rows of ten code pairs: the row comes from the warm index halved, the column from the
	 * cool index. Columns 4 and 5 hold the same pair in every row, so the reverse lookup in
	 * setLinearWarmCoolCodeBy resolves that pair to column 4.
	 */
	public static final byte[][][] WARM_COOL_FORMAT = {
			{ { 88, -36 }, { 90, -36 }, { 90, 108 }, { 92, 110 }, { 92, 112 },
			{ 92, 112 }, { 90, 112 }, { 88, 110 }, { -38, 110 }, { -38, 108 } },
			{ { 92, -36 }, { 94, 108 }, { 94, 110 }, { 96, 112 }, { 94, 114 },
			{ 94, 114 }, { 92, 116 }, { 90, 114 }, { 88, 114 }, { -38, 112 } },
			{ { 98, -36 }, { 98, 110 }, { 98, 112 }, { 98, 114 }, { 98, 118 },
			{ 98, 118 }, { 94, 118 }, { 92, 118 }, { 90, 118 }, { -38, 118 } },
			{ { 102, -36 }, { 102, 112 }, { 102, 114 }, { 104, 118 }, { 102, 122 },
			{ 102, 122 }, { 98, 124 }, { 94, 122 }, { 92, 122 }, { -38, 122 } },
			{ { 106, -36 }, { 106, 112 }, { 106, 116 }, { 106, 120 }, { 106, 126 },
			{ 106, 126 }, { 100, 126 }, { 96, 126 }, { 92, 126 }, { -38, 126 } } };

	/**
	 * スポットライト取得一括コード
	 * 
	 * @param progress
	 * @return
	 */
	public static final byte[] getSpotFormatBy(int progress) {
		// Uses the clamped mapping, so progress below 0 gives the first entry and progress above
		// 100 gives the last instead of throwing.
		return SIDE[linear_progressToIndex(progress, SIDE.length)];
	}

	/**
	 * Returns row 0 for on and row 1 for off of the product's switch table, or null for UNKNOW;
	 * every product not listed, LC609 included, gets the warm/cool table. The row is the static
	 * array itself, so writing into the result changes it for later calls.
	 */
	public static final byte[] getSwitchFormatBy(ProductorCode code,
			boolean isOn) {
		switch (code) {
			case UNKNOW:
				return null;
			case LC604:
			case LC607:
				return BRIGHTNESS_SWITCH[isOn ? 0 : 1];
			case LC608:
				return ONOFFTYPE_SWITCH[isOn ? 0 : 1];
			case LC605:
				return BRIGHTNESS_COLOR_SWITCH[isOn ? 0 : 1];
			default:
				return WARM_COOL_SWITCH[isOn ? 0 : 1];
		}

	}

	/**
	 * Uses the same product grouping as getSwitchFormatBy but the night-light tables; the
	 * warm/cool night-light code is 0x2A in both rows, so on and off return the same bytes.
	 */
	public static final byte[] getNightFormatBy(ProductorCode code,
			boolean isOn) {
		switch (code) {
			case UNKNOW:
				return null;
			case LC604:
			case LC607:
				return BRIGHTNESS_NIGHTLIGHT[isOn ? 0 : 1];
			case LC608:
				return ONOFFTYPE_NIGHTLIGHT[isOn ? 0 : 1];
			case LC605:
				return BRIGHTNESS_COLOR_NIGHTLIGHT[isOn ? 0 : 1];
			default:
				return WARM_COOL_NIGHTLIGHT[isOn ? 0 : 1];
		}

	}

	/**
	 * 暖光クール光取得コード
	 * 
	 * @param warmProgress
	 * @param coolProgress
	 * @return
	 */
	private static final byte[] getWarmCoolCodeBy(int warmProgress,
			int coolProgress) {

		// The warm index arrives as 0–9 from a 10-entry table; halving it with truncation gives
		// the 0–4 row of WARM_COOL_FORMAT, e.g. 7 becomes 3.
		int index_warm = (int) (((warmProgress * 1.0f) / 2));

		return WARM_COOL_FORMAT[index_warm][coolProgress];

	}
	
	
	/**
	 * The table-built products get a new two-byte array on each call, but the warm/cool branch
	 * returns a row of WARM_COOL_FORMAT itself; UNKNOW yields null.
	 */
	public static final byte[] getLinearFormatCodeBy(ProductorCode code, int brightProgress, int colorProgress){
		switch (code) {
			case UNKNOW:
				return null;
			case LC604:
			case LC607: {
				byte[] formatCode = new byte[2];
				formatCode[0] = BRIGHT[linear_progressToIndex(brightProgress, BRIGHT.length)];
				formatCode[1] = 0x00;
				return formatCode;
			}
			case LC608: {
				byte[] formatCode = new byte[2];
				// Both bytes come from the brightness progress and colorProgress is ignored, so
				// progress 0 gives {0x00, 0x00} and 60 gives {0xFF, 0xFF}.
				formatCode[0] = ONOFFTYPE[linear_progressToIndex(brightProgress, ONOFFTYPE.length)];
				formatCode[1] = ONOFFTYPE[linear_progressToIndex(brightProgress, ONOFFTYPE.length)];
				return formatCode;
			}
			case LC605: {
				byte[] formatCode = new byte[2];
				formatCode[0] = BRIGHT[linear_progressToIndex(brightProgress, BRIGHT.length)];
				formatCode[1] = COLOR[linear_progressToIndex(colorProgress, COLOR.length)];
				return formatCode;
			}
			default:
				// Example: bright 75 and color 30 give indices 7 and 3, so the row is 7/2 = 3 and
				// the result is WARM_COOL_FORMAT[3][3] = {104, 118}.
				return getWarmCoolCodeBy(linear_progressToIndex(brightProgress, WARM.length), linear_progressToIndex(colorProgress, COOL.length));
		}
	}

	/**
	 * 形式コードからデバイスの値を設定
	 * 
	 * @param item
	 * @param codeBuffer
	 */
	public static final void setLinearFormatCodeBy(LightItem.LightDevice item, byte[] codeBuffer) {
		if (item == null) {
			return;
		}
		if (codeBuffer == null) {
			return;
		}
		ProductorCode code = item.getCode();
		// codeBuffer must hold at least two bytes; only the first two are read, whatever the
		// product.
		byte firstCode = codeBuffer[0], secondCode = codeBuffer[1];

		switch (code) {
			case UNKNOW:
				break;
			case LC604:
			case LC607:
				// A first byte not found in BRIGHT gives index -1, which linear_indexToProgress
				// turns into -5.
				item.setBright(linear_indexToProgress(findIndexFrom(BRIGHT,
						firstCode), BRIGHT.length));
				break;
			case LC608:
				// An 0xFF (on) reply leaves a stored brightness above 4 as it is and returns
				// before the color is set. Only a stored level of 0–4 is raised to 100, and any
				// other first byte sets 0.
				if (firstCode == (byte) 0xFF && item.getBright() > 4) {
					return;
				} else if (firstCode == (byte) 0xFF) {
					item.setBright(100);
				} else {
					item.setBright(0);
				}
				// ONOFFTYPE has the even length 20, so 0xFF, first found at index 1, gives color
				// 5, and 0x00 gives 0.
				item.setColor(linear_indexToProgress(findIndexFrom(ONOFFTYPE, secondCode), ONOFFTYPE.length));
				break;
			case LC605:
				item.setBright(linear_indexToProgress(findIndexFrom(BRIGHT,
						firstCode), BRIGHT.length));
				// COLOR has the odd length 21, so the divisor is 20 and the last code, 21, decodes
				// to exactly 100.
				item.setColor(linear_indexToProgress(findIndexFrom(COLOR, secondCode), COLOR.length));
				break;
			default:
				setLinearWarmCoolCodeBy(item, firstCode, secondCode);
				break;
		}
	}

	/**
	 * Linear scan that returns the first row whose two bytes both match, or -1 when none does.
	 */
	private static final int findIndex(byte[][] buffer, byte firstCode,
			byte secondCode) {
		for (int index = 0; index < buffer.length; index++) {
			if (buffer[index][0] == firstCode && buffer[index][1] == secondCode) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * 暖光クール光デバイス数値設定
	 * 
	 * @param desigItem
	 * @param firstCode
	 * @param secondCode
	 */
	private static final void setLinearWarmCoolCodeBy(LightItem.LightDevice desigItem,
			byte firstCode, byte secondCode) {
		int warmIndex = -1;
		int coolIndex = -1;

		// Rows are searched in order and the loop stops at the first match, so warmIndex ends as
		// the matched row; when no row matches, coolIndex stays -1 and nothing is written.
		for (int index = 0; index < WARM_COOL_FORMAT.length; index++) {

			warmIndex = index;
			coolIndex = findIndex(WARM_COOL_FORMAT[index], firstCode,
					secondCode);
			if (coolIndex != -1) {
				break;
			}
		}

		// 該当コードなし
		if (coolIndex == -1) {
			return;
		}

		// The row is doubled back to an even warm index, so decoding loses detail: {104, 118} at
		// row 3, column 3 sets bright 60 and color 30, not the 75 that produced it.
		desigItem.setBright(linear_indexToProgress(warmIndex * 2, WARM.length));
		desigItem.setColor(linear_indexToProgress(coolIndex, COOL.length));

	}

	/**
	 * Returns the first position that holds targetCode, or -1; with ONOFFTYPE every 0xFF resolves
	 * to index 1.
	 */
	private static final int findIndexFrom(byte[] buffer, byte targetCode) {
		for (int index = 0; index < buffer.length; index++) {
			if (buffer[index] == targetCode) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Same mapping as linear_progressToIndex but without the upper clamp, so progress 100 returns
	 * arraylength itself (20 for a 20-entry table), one past the last index.
	 */
	public static final int linear_progressToIndex_special(int progress,
			int arraylength) {

		int index = ((int) ((progress * arraylength) * 1.0f / 100f));
		if (index < 0) {
			index = 0;
		}

		return index;
	}

	private static final int linear_progressToIndex(int progress,
			int arraylength) {

		// The product is computed in int before the division, and the cast truncates toward zero:
		// progress 99 on a 10-entry table gives 9.9, hence 9.
		int index = ((int) ((progress * arraylength) * 1.0f / 100f));
		if (index < 0) {
			index = 0;
		}
		// Catches progress of 100 and above; without it, 100 on a 20-entry table would give index
		// 20.
		if (index >= arraylength) {
			index = arraylength - 1;
		}

		return index;
	}

	public static final int linear_indexToProgress(int index, int arraylength) {

		// Odd lengths divide by length-1 so the last index maps to 100 (index 20 of 21 gives 100);
		// even lengths divide by the length, so index 19 of 20 gives 95.
		int step = arraylength % 2 != 0 ? arraylength -1 :arraylength; 
		int progress = (int) (100f * ((index * 1.0f) / (step)));

		return progress;
	}

	/**
	 * Command codes placed as the first byte of each frame made by build, and matched by
	 * parseHeader.
	 */
	public enum Header {

		BRIGHT_WRITE(0x01), BRIGHT_READ_REQ(0xC0), BRIGHT_READ_ANS(0xC1), ID_CENTRAL(
				0x02),
		ID_PERIPHERAL(0x80),
		BRIGHT_NOTIFY(0x81), TIMER_NOTIFY(0x82), TIMER_NOTIFY_GAP_REQ(0xE0),
		TIMER_NOTIFY_GAP_ANS(0xE1),
		TIMER_START(0x03),
		TIMER_END(0x04), VERSION_PERIPHERAL_REQ(0xF0),
		VERSION_PERIPHERAL_ANS(0xF1),
		/**
		 * PRODUCT_CODE shares 0x80 with ID_PERIPHERAL, which is declared first, so parseHeader
		 * never returns PRODUCT_CODE.
		 */
		PRODUCT_CODE(0x80),
		MODE_READ_REQ(0x90),
		MODE_READ_ANS(0x91),
		SCENE_SET(0xA0),
		SCENE_READ_REQ(0xA1),
		SCENE_READ_ANS(0xA2),
		SCENE_PLAY(0xA3),
		SCENE_NOTIFY(0xA4);

		final int value;

		Header(int value) {
			this.value = value;
		}

		public int getData() {
			return value;
		}

		/**
		 * Gives lowercase hex without zero-padding, e.g. 0x01 becomes "1".
		 */
		public String toHex() {
			return Integer.toHexString(value);
		}
	}

	/**
	 * Each value is compared by parseProductorCode against the summed product bytes, and getType
	 * groups the constants into display type names.
	 */
	public enum ProductorCode {

		UNKNOW(0x00), 
		LCD_M06_BI(0x06), LCD_M08_BI(0x07), LCD_M10_BI(0x08), LCD_M12_BI(0x09), LCD_M14_BI(0xA),  

		LC604(0x3), LC605(0x4), 
		LCD_M08_L04(0x0B), LCD_M12_L04(0x0C), 
		LCD_220V(0x0D), 
		LCD_M08_RGB(0x0E), LCD_M12_RGB(0x0F),  
		/**
		 * Declaration order differs from the numeric values, and parseProductorCode matches
		 * by these values, not by ordinal.
		 */
		LC607(0x2), LC608(0x1), LC609(0x5);

		final int value;

		ProductorCode(int value) {
			this.value = value;
		}

		public int getData() {
			return value;
		}

		public String toHex() {
			return Integer.toHexString(value);
		}
	}

	/**
	 * 明るさ書込データ作成
	 * 
	 * @param codeBuffer
	 * @return
	 */
	public static final byte[] buildControllerData(byte[] codeBuffer) {

		return build(Header.BRIGHT_WRITE, codeBuffer);
	}

	/**
	 * 609用明るさ書込データ作成
	 * 
	 * @param codeBuffer
	 * @param index
	 * @return
	 */
	public static final byte[] buildControllerData_609(byte[] codeBuffer, int index) {
		// index must be 0–3; id maps it to a byte of the same value, and any other index throws
		// ArrayIndexOutOfBoundsException.
		byte[] id = new byte[]{0x00, 0x01, 0x02, 0x03};

		// codeBuffer must be non-null, because its length is read before build's null check. The
		// frame is [0x01, index, codes...], e.g. index 2 with {11, 0} gives {0x01, 0x02, 0x0B,
		// 0x00}.
		byte[] value = new byte[1 + codeBuffer.length];
		value[0] = id[index];
		
		System.arraycopy(codeBuffer, 0, value, 1, codeBuffer.length);
		

		return build(Header.BRIGHT_WRITE, value);
	}

	/**
	 * 609用シーン設定データ作成
	 * 
	 * @param codeBuffer
	 * @param index
	 * @return
	 */
	public static final byte[] buildSceneData_609(byte[] codeBuffer, byte index) {

		// The frame is [0xA0, scene index, codes...]; the index byte is passed through without a
		// range check.
		byte[] value = new byte[1 + codeBuffer.length];
		value[0] = index;
		
		System.arraycopy(codeBuffer, 0, value, 1, codeBuffer.length);
		

		return build(Header.SCENE_SET, value);
	}

	/**
	 * 609用シーン再生データ作成
	 * 
	 * @param index
	 * @return
	 */
	public static final byte[] buildPlaySceneData_609(byte index) {
		// Two-byte frame: 0xA3 followed by the scene index.
		return build(Header.SCENE_PLAY, new byte[]{index});
	}

	/**
	 * 0xCC 0xCC の明るさ書込データ作成
	 * 
	 * @return
	 */
	public static final byte[] buildChangeColorData() {
		// Sends 0xCC 0xCC as the code pair under the brightness-write header, giving {0x01, 0xCC,
		// 0xCC}.
		byte[] value = new byte[] { (byte) 0xCC, (byte) 0xCC };

		byte[] codeBuffer = null;
		codeBuffer = build(Header.BRIGHT_WRITE, value);

		return codeBuffer;
	}


	/**
	 * 609用 0xCC 0xCC の明るさ書込データ作成
	 * 
	 * @param index
	 * @return
	 */
	public static final byte[] buildChangeColor609Data(int index) {
		// Follows the index rule of buildControllerData_609; the result is {0x01, index, 0xCC,
		// 0xCC}.
		byte[] id = new byte[]{0x00, 0x01, 0x02, 0x03};
		byte[] value = new byte[3];
		value[0] = id[index];
		value[1] = (byte)0xCC;
		value[2] = (byte)0xCC;

		byte[] codeBuffer = null;
		codeBuffer = build(Header.BRIGHT_WRITE, value);

		return codeBuffer;
	}




	public static final byte[] buildIdCentral(byte[] codeBuffer) {

		return build(Header.ID_CENTRAL, codeBuffer);
	}

	/**
	 * Returns a new array one byte longer than codeBuffer with the header first; a null codeBuffer
	 * yields null, so a null from the format lookups passes straight through.
	 */
	private static final byte[] build(Header header, byte[] codeBuffer) {
		if (codeBuffer == null) {
			return null;
		}

		// The cast keeps the low eight bits, so 0xC0 is stored as -64 and still reads 0xC0 when
		// sent.
		byte[] header_codes = new byte[] { (byte) header.getData() };
		byte[] contentData = new byte[1 + codeBuffer.length];

		System.arraycopy(header_codes, 0, contentData, 0, header_codes.length);
		System.arraycopy(codeBuffer, 0, contentData, header_codes.length,
				codeBuffer.length);

		return contentData;
	}

	/**
	 * ヘッダ解析
	 * 
	 * @param codeBuffer
	 * @return
	 */
	public static Header parseHeader(byte[] codeBuffer) {
		if (codeBuffer == null) {
			return null;
		}

		for (Header header : Header.values()) {
			// Masking with 0xFF compares the byte as unsigned 0–255, so 0xC1 matches
			// BRIGHT_READ_ANS instead of -63 matching nothing. An empty array throws here, and the
			// first header in declaration order wins.
			if ((codeBuffer[0] & 0xFF) == header.getData()) {
				return header;
			}
		}

		return null;
	}

	/**
	 * 製品コード取得
	 * 
	 * @param codeBuffer
	 * @return
	 */
	public static ProductorCode parseProductorCode(byte[] codeBuffer) {
		if (codeBuffer != null) {
			int productorCode = 0;
			// A 15-byte buffer uses its last two bytes; any other length uses the two bytes before
			// the last, so buffers shorter than 3 bytes throw.
			if(codeBuffer.length == 15){
				// The two trailing bytes are added, not combined as high and low bytes; the sum is
				// then matched against each constant's value, and a sum with no match gives UNKNOW.
				productorCode = ((codeBuffer[codeBuffer.length - 2] & 0xff) + (codeBuffer[codeBuffer.length - 1] & 0xff));
			}else{
				// Example: in a 20-byte buffer, bytes 17 and 18 holding 0x00 and 0x04 sum to 4,
				// which is LC605.
				productorCode = ((codeBuffer[codeBuffer.length - 3] & 0xff) + (codeBuffer[codeBuffer.length - 2] & 0xff));
			}
			ProductorCode result = ProductorCode.UNKNOW;
			for (ProductorCode pc : ProductorCode.values()) {
				if (pc.getData() == productorCode) {
					result = pc;
					break;
				}
			}
			LogUtil.e("ProductorCode", "ProductorCode=[" + result + "]");
			return result;
		} else {
			LogUtil.e("ProductorCode", "ProductorCode=UNKNOW");
			return ProductorCode.UNKNOW;
		}
	}

	/**
	 * Splits the byte into four two-bit fields from the most significant end, one product per
	 * slot: "01" is LC605, "10" is LC604, and both "00" and "11" become LC608. Example: 0x64 is
	 * 01100100, giving LC605, LC604, LC605, LC608.
	 */
	public static ProductorCode[] parseMode(byte mode){
		ProductorCode[] codes = new ProductorCode[4];
		String modeStr = byteToBit(mode);
		int index = 0;
		for(int i = 0 ; i < 8 ; i += 2){
			String type = modeStr.substring(i, i + 2);
			if("01".equals(type)){
				codes[index] = ProductorCode.LC605;
			}else if("10".equals(type)){
				codes[index] = ProductorCode.LC604;
			}else{
				codes[index] = ProductorCode.LC608;
			}
			index ++;
		}
		return codes;
	}

	/**
	 * Each shifted value is masked to one bit, so the sign of a negative byte does not leak in;
	 * the string is always eight characters, e.g. (byte) 0x80 gives "10000000".
	 */
	public static String byteToBit(byte b) {
		return "" + (byte) ((b >> 7) & 0x1) + (byte) ((b >> 6) & 0x1)
				+ (byte) ((b >> 5) & 0x1) + (byte) ((b >> 4) & 0x1)
				+ (byte) ((b >> 3) & 0x1) + (byte) ((b >> 2) & 0x1)
				+ (byte) ((b >> 1) & 0x1) + (byte) ((b >> 0) & 0x1);
	}

	/**
	 * ログ出力
	 * 
	 * @param fmt
	 * @param args
	 */
	static void printf(String fmt, Object... args) {
		// Formats with the default locale and logs under the tag CFormat at error level.
		LogUtil.e("CFormat", String.format(fmt, args));
	}

	/**
	 * 製品種類名取得
	 * 
	 * @param code
	 * @param context
	 * @return
	 */
	public static String getType(ProductorCode code, Context context) {

		String typeName = "";

		// context must be non-null; the switch has no UNKNOW or LC609 case, so both fall to the
		// unknown-type string.
		Resources res = context.getResources();
		switch (code) {
			case LCD_M06_BI:
			case LCD_M08_BI:
			case LCD_M10_BI:
			case LCD_M12_BI:
			case LCD_M14_BI:
			case LCD_220V:
				typeName = res.getString(R.string.light_type_ceiling);
				break;
			case LC604:
			case LC607:
				typeName = res.getString(R.string.light_type_phase);
				break;
			case LC605:
				typeName = res.getString(R.string.light_type_pwm);
				break;
			case LCD_M08_L04:
			case LCD_M12_L04:
				typeName = res.getString(R.string.light_type_sidelight);
				break;
			case LCD_M08_RGB:
			case LCD_M12_RGB:
				typeName = res.getString(R.string.light_type_sidelight_rgb);
				break;
			case LC608:
				typeName = res.getString(R.string.light_type_onoff);
				break;
			default:
				typeName = res.getString(R.string.light_type_unknow);
				break;
		}

		return typeName;
	}

}
