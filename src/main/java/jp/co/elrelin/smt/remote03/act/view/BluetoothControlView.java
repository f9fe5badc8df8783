/*
 * A custom view that draws a colour-chart bitmap with a movable marker and turns touch positions
 * into an 11 by 11 grid cell and a pair of device coordinates. startUI must run first, because it
 * loads the bitmaps, and onMeasure, the grid and the coordinate scaling all take the view's size
 * from the background bitmap. Pressing or dragging moves the marker, shows crosshair lines and a
 * label with the cell's text, and recomputes the values without sending them. Releasing hides the
 * crosshair, sends the coordinates to every group in SensorAct.group_list and then notifies the
 * listener. The other public setters move the marker or change the coordinates from outside
 * without sending anything.
 */
package jp.co.elrelin.smt.remote03.act.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.elrelin.smt.remote03.act.module.ControllerAct;
import jp.co.elrelin.smt.remote03.act.module.SensorAct;
import jp.co.elrelin.smt.remote03.act.module.SensorLightControlAct;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote03.utils.PhoneScreenAdpt;
import jp.co.elrelin.smt.remote10.R;

public class BluetoothControlView extends View{
	private Context gContext;
	private Paint gPaint, gFont;
	private DrawFilter filter;
	private Bitmap lightbg, choselight, lightFont;
	/**
	 * Centre of the marker in view pixels; onDraw subtracts the half sizes below so the marker
	 * bitmap is centred on this point.
	 */
	private float choselight_x = 0, choselight_y = 0;
	private int height = 0, width = 0, choseWidth = 0, choseHeight = 0;
	/**
	 * Size of one grid cell, which is the background size divided by 11 using integer division.
	 */
	private int everyWidth = 0, everyHeight = 0, fontSpacing = 40;
	private boolean isShowLine = false;
	private String choseString;

	private int post = 0;
	private int yushu_x = 0;
	private int yushu_y = 0;
	/**
	 * Device coordinates: real_x runs from 0 to 20 and real_y from 0 to 19 once clamped in
	 * handleUpEvent.
	 */
	private int real_x = 10;
	private int real_y = 10;
	/**
	 * These statics are shared by every instance and are read or written by code outside this
	 * view.
	 */
	public static int light_x;
    public static boolean need_sync_x_y;
	public static boolean send_to_light;
	long lstTouchTime = 0;
	int test_counter = 0;

	private static final String TAG = "BluetoothControlView";


	public BluetoothControlView(Context context) {
		super(context);
		gContext = context;
	}
	
	public BluetoothControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gContext = context;
	}

	public void startUI(boolean fromSensor) {	
		lightbg = PhoneScreenAdpt.getInstance(gContext)
				.getBitmapDrawable(R.drawable.home_light_color3);

		width = lightbg.getWidth();
		height = lightbg.getHeight();

		// Integer division can leave a remainder, so a touch at the right or bottom edge can give
		// a column or row index of 11.
		everyWidth = width/11;
		everyHeight = height/11;
		
		choselight = BitmapFactory.decodeResource(gContext.getResources(), R.drawable.choselight, null);
		// Half sizes let onDraw and the crosshair treat the marker position as its centre rather
		// than its top-left corner.
		choseHeight = choselight.getHeight() / 2;
		choseWidth = choselight.getWidth() / 2;
		lightFont = PhoneScreenAdpt.getInstance(gContext).getBitmapDrawable(R.drawable.lightfont);



		filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		gPaint = new Paint(Paint.DITHER_FLAG);
		gPaint.setStyle(Paint.Style.FILL);
		gPaint.setStrokeWidth(3);
		gPaint.setColor(0xffffffff);
		gPaint.setAntiAlias(true);

		gFont = new Paint(Paint.DITHER_FLAG);
		gFont.setStyle(Paint.Style.FILL);
		gFont.setTextSize(30);
		gFont.setStrokeWidth(3);
		gFont.setColor(0xffffffff);
		gFont.setAntiAlias(true);

	}

	public void init(){

		choselight_x = width / 2;
		choselight_y = height / 2;

		invalidate();
	}

	public void refreshUi(){
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(filter);
		if(lightbg!=null){
			canvas.drawBitmap(lightbg, 0, 0, null);
		}

		if(choselight != null) {
			canvas.drawBitmap(choselight, choselight_x - choseWidth, choselight_y - choseHeight, null);
		}

		if(isShowLine){
			canvas.drawLine(choselight_x, 0, choselight_x, height, gPaint);
			canvas.drawLine(0, choselight_y, width, choselight_y, gPaint);
			drawFont(canvas);
		}
	}

	private void drawFont(Canvas canvas) {
		float x = 0, y = 0;
		// The label goes to the quadrant facing the centre so it stays on the chart. For example,
		// a marker at the bottom right is given a label up and to the left. A marker at the top
		// right, or exactly on a midline, falls through to the last branch.
		if(choselight_x > width / 2 && choselight_y > height / 2){
			x = choselight_x - lightFont.getWidth() - fontSpacing;
			y = choselight_y - lightFont.getHeight() - fontSpacing;
		}else if(choselight_x < width / 2 && choselight_y > height / 2){
			x = choselight_x + fontSpacing;
			y = choselight_y - lightFont.getHeight() - fontSpacing;
		}else if(choselight_x < width / 2 && choselight_y < height / 2){
			x = choselight_x + fontSpacing;
			y = choselight_y + fontSpacing;
		}else {
			x = choselight_x - lightFont.getWidth() - fontSpacing;
			y = choselight_y + fontSpacing;
		}

		canvas.drawBitmap(lightFont,  x, y, null);
		// choseString is set by handleUpEvent, which ACTION_DOWN calls before the crosshair is
		// first shown.
		canvas.drawText(choseString, x + 20, y + 43, gFont);
	}
	
	private void handleUpEvent(float x, float y, boolean send) {

		choselight_x = x;
		choselight_y = y;
		int i = ((int) (x / everyWidth));
		int j = ((int) (y / everyHeight));

		yushu_x=(int) (x%everyWidth);
		yushu_y=(int) (y%everyHeight);

		// index into the 11 x 11 colour grid
		int arrayIndex = j * 11 + i;

		// Scales the position to the range 0 to 20. With a width of 720, x = 360 gives real_x =
		// 10.
		real_x = (int) (20 * x / width);
		real_y  = (int) (20 * y / height);

		LogUtil.e("up", "x: " + real_x + "y: " + real_y + "  " + "x  : " + x
				+ "   " + "y  : " + y);

		if (arrayIndex < 0) {
			arrayIndex = 0;
		}
		// Touches clamped to the bottom edge give j = 11, which is past the table, so the previous
		// row is used. A column of 11 is then pulled back to column 10 by the next check. For
		// example, with cells of 65 by 48, the point (720, 100) gives i = 11 and j = 2, so the
		// index is 33, and the next check lowers it to 32.
		if (arrayIndex >= 11 * 11) {
			arrayIndex = (i + ((j-1) * 11));
		}
		if (i == 11) {
			arrayIndex--;
		}
		
		choseString = null;
		choseString = ColorConfig.BluetoochLightStirnInfo[arrayIndex][0];
		choseString += " ";
		choseString += ColorConfig.BluetoochLightStirnInfo[arrayIndex][1];
		
		post = arrayIndex;

		if (real_x > 20) real_x = 20;
		// With y = height the scaled value is 20, so it is capped to 19.
		if (real_y > 19) real_y = 19;


		need_sync_x_y = false;
		LogUtil.e(TAG, "handleUpEvent: " + real_x + "  " + real_y);
		SensorLightControlAct.rgb_control_flag = false;

		if(send) {

			// Sends the values to each group in SensorAct.group_list before notifying the
			// listener. The listener has no null check, so it must be set before the first
			// release.
			for (Integer group_int : SensorAct.group_list){
				ControllerAct.sendgroup_new(group_int,real_x,real_y);
			}

			listener.onBleColorChange(real_x, real_y);

		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// Clamps the point to the bitmap area so the grid and coordinate maths stay in range.
		if(x <= 0){
			x = 0;
		}
		if(x >= width){
			x = width;
		}
		if(y <= 0){
			y = 0;
		}
		if(y >= height){
			y = height;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			
			isShowLine = true;
			
			choselight_x = x;
			choselight_y = y;
			
		    handleUpEvent(x, y, false);
			break;
		// Cancel only moves the marker, so nothing is recomputed or sent.
		case MotionEvent.ACTION_CANCEL:
			
			isShowLine = false;

			choselight_x = x;
			choselight_y = y;
			break;
		case MotionEvent.ACTION_UP:
			isShowLine = false;
			
		    handleUpEvent(x, y, true);
			break;
		case MotionEvent.ACTION_MOVE:

			isShowLine = true;
			
		    choselight_x = x;
		    choselight_y = y;

		    handleUpEvent(x, y, false);
			break;

		}
		
		invalidate();
		
        // Returning true keeps the rest of the gesture, including move and up, coming to this
        // view.
        return true;
    }
	
	public void releaseControlView(){
		if(lightbg != null && lightbg.isRecycled()){
			lightbg.recycle();
			lightbg = null;
		}
		if(choselight != null && choselight.isRecycled()){
			choselight.recycle();
			choselight = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the layout's measure specs and sizes the view to the background bitmap, so the
		// view is 0 by 0 if measured before startUI.
		setMeasuredDimension(width, height);
	}

	public int getPost() {
		return post;
	}

	public void set_x_y(byte xbyte, byte ybyte){

		LogUtil.d("view", xbyte + ", " + ybyte);

		// Maps byte values to a fixed 720 by 533 pixel space, with y inverted. For example, 32
		// gives x = 360 and 16 gives y = 399.75. real_x and real_y are left unchanged.
		choselight_x=  xbyte * 720 / 64.0F;
		choselight_y= (64-ybyte) * 533 / 64.0F;

		LogUtil.d("view", choselight_x+ "-- " +choselight_y);

		invalidate();
	}

	public void setAlternate(){
		// Mirrors the position horizontally, so real_x = 5 becomes 15.
		real_x = 20 - real_x;
		choselight_x = width - choselight_x;

		invalidate();
	}

	public int getReal_x() {
		return real_x;
	}

	public int getReal_y() {
		return real_y;
	}

	public void setNightLight(){
		real_x = 0;
		real_y = 19;
		light_x = 0;

		choselight_x = 0;
		choselight_y = height;
		invalidate();
	}

	public void setLightValue(int light_x_value, int real_y_value){

		// Saves the current real_x into the shared light_x before it is overwritten. Only the
		// marker's y moves: a value of 10 gives y = 160, while x stays where it was.
		light_x = real_x;

		choselight_y = real_y_value * 320 / 20;

		LogUtil.e(TAG, "setLightValue: choselight_y  " + choselight_y + "  " + real_y + "  " + choselight_x);

		real_x = light_x_value;
		real_y = real_y_value;

		invalidate();
	}

    private OnBleChangeListener listener;

    public void setOnBleChangeListener(OnBleChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Called on release with the clamped device coordinates, after the group sends have been made.
     */
    public interface OnBleChangeListener {
		void onBleColorChange(int real_x, int real_y);
    }

}
