/*
 * Draws a draggable map of light groups over a background image and turns touches on it into
 * listener callbacks. Each LightItem given to setItems gets an ItemPoint in mItemPoints, built or
 * refreshed by sync_data, which places it from its first device's color (x) and brightness (y)
 * within the sizes onLayout writes into the static ItemPoint.parent_width and parent_height.
 * onTouchEvent routes down, move, up and cancel to handleDown, handleMove, handleUp and
 * handleCancel, which keep the selected marker in curr_point and report positions through
 * OnItemUpdateListener with op codes 0 to 3. A Handler message sequence started on each down asks
 * for a long-press dialog after 2000 ms, and separateGroup and overlayGroup later act on the state
 * that this dialog, or a drop onto another marker, leaves behind. The static SYNC_DATA_FLAG and
 * LightApp.mode are shared with other code: the first gates syncing and the second picks how
 * markers are drawn.
 */
package jp.co.elrelin.smt.remote03.act.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.List;

import jp.co.elrelin.smt.remote03.LightApp;
import jp.co.elrelin.smt.remote03.act.module.MainController;
import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.utils.Constant;
import jp.co.elrelin.smt.remote03.utils.LogUtil;
import jp.co.elrelin.smt.remote10.R;

public class MapControllerView extends View {
    private static final String TAG = MapControllerView.class.getSimpleName();
    /** Touch state */
    private boolean						selectMode;

    /**
     * Source list set by setItems; sync_data reads it, but setItems alone triggers no sync, so new
     * items appear only after the next onLayout or refresh.
     */
    private List<LightItem>             mItems;
    /**
     * One marker per item in mItems; sync_data replaces the whole map on each run, reusing the
     * ItemPoint objects of items still present and dropping entries for items no longer listed.
     */
    private HashMap<LightItem, ItemPoint> mItemPoints = new HashMap<LightItem, ItemPoint>();
    /**
     * Marker being touched or selected, null when nothing is selected; set by handleDown and
     * setCurrentPoint, cleared by setAll, handleLong and a down on empty space.
     */
    private ItemPoint                   curr_point;
    /**
     * Another marker whose area contained curr_point's center at the last release; handleUp resets
     * it to null on every up, and overlayGroup reads it afterwards.
     */
    ItemPoint								basePoint;
    /**
     * Layout bounds from onLayout, with the top raised to at least the marker bitmap width; new
     * markers start at its center.
     */
    private Rect mViewRect = new Rect();

    /**
     * Same right and bottom as mViewRect but anchored at 0,0; the background bitmap is stretched
     * into it.
     */
    private Rect mViewABSRect = new Rect();

    /**
     * Source rectangle of the background, sized once from the bitmap loaded in the constructor.
     */
    private Rect                        mBgRect = new Rect();
    private OnItemUpdateListener        mItemUpdateListener;
    /**
     * True while a marker is held; onDraw then gives the current marker its pressed bitmap and
     * crosshair lines.
     */
    private boolean isTouching = false;
    /**
     * Static, so every instance and other code share it; the constructor sets it true, and
     * sync_data does nothing while it is false.
     */
    public static boolean SYNC_DATA_FLAG ;
    /**
     * Reference screen width in pixels; getScreenWidthScale divides the real width by it to scale
     * bitmaps, text and label layout.
     */
    private static final int NORMAL_WIDTH =  720;
    private Context mContext;

    /**
     * Marker bitmaps indexed by device count minus one, then by normal, pressed and disabled; each
     * of the 50 rows holds its own decoded copies.
     */
    private Bitmap[][]  bmp_points;
    private Bitmap      bg_controller;
    private Bitmap      ic_warning;
    private Paint line_paint;
    private Paint words_font_active;
    private Paint words_font_unactive;
    /**
     * Text size at the reference width, multiplied by getScreenWidthScale, so 18 becomes 27 on a
     * 1080-pixel-wide screen.
     */
    private static final int FONT_SIZE = 18;
    /**
     * Paint for the names of devices whose is609 flag is set, drawn in a green tone instead of the
     * paint passed to drawFont.
     */
    private Paint paint_609;
    private DisplayMetrics dMetricsInfo;
    /**
     * Applied to the canvas at the start of onDraw to add anti-aliasing and bitmap filtering to
     * the drawing calls.
     */
    private DrawFilter canvas_filter;


    /**
     * Static default of 20 pixels, replaced in the constructor by the system's scaled touch slop;
     * a move farther than this in either axis disarms a pending long press.
     */
    private static int TOUCH_SLOP = 20;

    private int mLastMotionX;
    private int mLastMotionY;
    /**
     * Read once from the first_pref preferences at construction; the disconnected-warning icon is
     * drawn only when both are true.
     */
    private boolean isPing_fe, isPing_70;
    private SharedPreferences sp;
    /**
     * Set true only by separateGroup; while it is true, onTouchEvent skips handleMove, handleUp
     * and handleCancel. Handler message 1, the checks in message 2 and handleLong set it back to
     * false.
     */
    boolean longFlag = false;

    /**
     * True from the moment message 0 is handled until message 1 or separateGroup clears it; marks
     * that a long press may still fire.
     */
    boolean readyFlag = false;

    /**
     * Touch coordinates of the last down, copied in message 0 so that separateGroup can replay
     * them into handleLong.
     */
    int separate_x = 0;
    int separate_y = 0;

    /**
     * Long-press timer. Message 0, sent on each down, arms it and schedules message 2 after 2000
     * ms; message 1, sent on a move past the slop or on up or cancel while armed, disarms it and
     * removes the pending 2. Built with the no-argument constructor, so it runs on the looper of
     * the thread that creates the view.
     */
    Handler longFlagHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    // Scheduled on this handler itself, so only a press held for 2000 ms, with no
                    // up and no move past the slop, reaches message 2.
                    sendEmptyMessageDelayed(2, 2000);
                    longFlag = false;
                    readyFlag = true;
                    separate_x = msg.getData().getInt("x");
                    separate_y = msg.getData().getInt("y");
                    break;

                case 1:
                    //按下到移动状态 和 按下到up
                    readyFlag = false;
                    longFlag = false;
                    removeMessages(2);
                    break;

                case 2:

                    // The press may have missed every marker; handleDown then left curr_point
                    // null, and no dialog follows.
                    if (curr_point == null) {
                        return;
                    }

                    // Only markers holding two or more devices get the type 1 dialog.
                    if (curr_point.item.getDevices().size() < 2){
                        longFlag = false;
                        return ;
                    }
                        // In select mode the long-press dialog is suppressed. The listener is
                        // called without a null check, so it must be set before touches arrive.
                        if (!selectMode) {
                            mItemUpdateListener.onDialogShow(1);
                        }

                    break;
            }

        }
    };

    long lstTouchTime = 0;

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Only changes the flag; curr_point is left alone and nothing is redrawn.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public MapControllerView(Context context) {
        super(context);
    }

    /**
     * The argument goes to createBitmap as a drawable resource id, not as a color value; the old
     * background is recycled first, and the new one shows on the next invalidate.
     */
    public void setBackGround(int color) {
        if (bg_controller != null && !bg_controller.isRecycled()) {
            bg_controller.recycle();
        }
        bg_controller = createBitmap(color);
    }

    /**
     * Loads every bitmap scaled to the screen width and builds the paints; the single-argument
     * constructor does none of this setup.
     */
    public MapControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        sp = mContext.getSharedPreferences("first_pref",
                Context.MODE_PRIVATE);
        isPing_fe = sp.getBoolean("isPing_fe", false);
        isPing_70 = sp.getBoolean("isPing_70", false);

        // Resets the static flag for all instances, so creating a view turns syncing back on even
        // if other code had turned it off.
        SYNC_DATA_FLAG = true ;

        // Overwrites the static default that all instances share.
        TOUCH_SLOP = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        canvas_filter = new PaintFlagsDrawFilter(
                0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
        );

        dMetricsInfo = getDisplayMetrics();

        // [device count - 1][normal, pressed, disabled]
        bmp_points = new Bitmap[50][3];
            // Rows 0 to 3 hold distinct images for one to four devices.
            bmp_points[0][0] = createBitmap(R.drawable.ic_map_controller_indicate_normal);
            bmp_points[0][1] = createBitmap(R.drawable.ic_map_controller_indicate_pressed);
            bmp_points[0][2] = createBitmap(R.drawable.ic_map_controller_indicate_disable);

            bmp_points[1][0] = createBitmap(R.drawable.ic_map_controller_indicate_2_normal);
            bmp_points[1][1] = createBitmap(R.drawable.ic_map_controller_indicate_2_pressed);
            bmp_points[1][2] = createBitmap(R.drawable.ic_map_controller_indicate_2_disable);

            bmp_points[2][0] = createBitmap(R.drawable.ic_map_controller_indicate_3_normal);
            bmp_points[2][1] = createBitmap(R.drawable.ic_map_controller_indicate_3_pressed);
            bmp_points[2][2] = createBitmap(R.drawable.ic_map_controller_indicate_3_disable);

            bmp_points[3][0] = createBitmap(R.drawable.ic_map_controller_indicate_4_normal);
            bmp_points[3][1] = createBitmap(R.drawable.ic_map_controller_indicate_4_pressed);
            bmp_points[3][2] = createBitmap(R.drawable.ic_map_controller_indicate_4_disable);

            // Groups of five to fifty devices reuse the four-device images, so onDraw can index by
            // device count minus one for up to 50 devices.
            for (int i = 4 ; i < 50 ; i ++ ){
                bmp_points[i][0] = createBitmap(R.drawable.ic_map_controller_indicate_4_normal);
                bmp_points[i][1] = createBitmap(R.drawable.ic_map_controller_indicate_4_pressed);
                bmp_points[i][2] = createBitmap(R.drawable.ic_map_controller_indicate_4_disable);
            }

        // LightApp.USE_PWM chooses between the color background and the brightness background.
        if( LightApp.USE_PWM)
            bg_controller = createBitmap(R.drawable.bg_map_controller_color);
        else
            bg_controller = createBitmap(R.drawable.bg_map_controller_brightness);

        ic_warning = createBitmap(R.drawable.ic_connected_status_warning);
        mBgRect.set(0,0,bg_controller.getWidth(),bg_controller.getHeight());

        line_paint = new Paint(Paint.DITHER_FLAG);
        line_paint.setStyle(Paint.Style.FILL);
        line_paint.setStrokeWidth(3);
        line_paint.setColor(Color.WHITE);
        line_paint.setAntiAlias(true);

        words_font_active = new Paint(Paint.DITHER_FLAG);
        words_font_active.setStyle(Paint.Style.FILL);
        words_font_active.setTextSize(FONT_SIZE * getScreenWidthScale());
        words_font_active.setStrokeWidth(3);
        words_font_active.setColor(Color.BLACK);
        words_font_active.setAntiAlias(true);

        words_font_unactive = new Paint(Paint.DITHER_FLAG);
        words_font_unactive.setStyle(Paint.Style.FILL);
        words_font_unactive.setTextSize(FONT_SIZE * getScreenWidthScale());
        words_font_unactive.setStrokeWidth(3);
        words_font_unactive.setColor(Color.GRAY);
        words_font_unactive.setAntiAlias(true);

        paint_609 = new Paint(Paint.DITHER_FLAG);
        paint_609.setStyle(Paint.Style.FILL);
        paint_609.setTextSize(FONT_SIZE * getScreenWidthScale());
        paint_609.setStrokeWidth(3);
        paint_609.setColor(Color.parseColor("#FF98BF14"));
        paint_609.setAntiAlias(true);

        // Starts in mode 2, where onDraw shows every marker with its disabled bitmap and gray text
        // until other code changes LightApp.mode.
        LightApp.mode = 2;
    }

    @Override
    protected void onLayout(boolean arg0, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        // The top edge is raised to at least the marker bitmap width before use.
        // ItemPoint.parent_height becomes (bottom − top) + top, which always equals bottom: a top
        // of 50 raised to 80 with a bottom of 600 gives 520 + 80 = 600. These static sizes are
        // shared by every ItemPoint, and sync_data then repositions the markers against them.
        if(paramInt2<bmp_points[0][0].getWidth())
            paramInt2=bmp_points[0][0].getWidth();
        super.onLayout(arg0, paramInt1, paramInt2, paramInt3, paramInt4);
        mViewRect.set(paramInt1,paramInt2,paramInt3,paramInt4);
        mViewABSRect.set(0, 0 , paramInt3 , paramInt4);
        ItemPoint.parent_width = mViewRect.width();
        ItemPoint.parent_height = mViewRect.height() + paramInt2;
        sync_data();
    }

    public void refresh(){
        sync_data();
        invalidate();
    }

    @Override
    protected void onMeasure(int paramInt1, int paramInt2) {
        super.onMeasure(paramInt1, paramInt2);
        // Ignores the measure specs and sizes the view to the background bitmap, 100 pixels
        // shorter: a 720 by 900 bitmap gives 720 by 800.
        setMeasuredDimension(bg_controller.getWidth() , bg_controller.getHeight() - 100 );
    }

    public void setItems(List<LightItem> mItems) {
        this.mItems = mItems;
    }

    /**
     * Reports loss of focus with the old curr_point, which can be null, clears the selection, then
     * re-syncs and redraws.
     */
    public void setAll() {
        if (mItemUpdateListener != null)
            mItemUpdateListener.onItemPointLostFocus(curr_point);
        selectMode = false;
        curr_point = null;
        isTouching = false;

        refresh();
    }

    /**
     * Rebuilds mItemPoints from mItems. Items already mapped keep their ItemPoint; a new
     * single-device item inherits the position of an existing marker that holds the same device;
     * any other new item starts at the view center. Returns early when mItems is null or
     * SYNC_DATA_FLAG is false.
     */
    private void sync_data() {

        if (mItems == null) {
            return;
        }
        if (!SYNC_DATA_FLAG) return;
        HashMap<LightItem, ItemPoint> newHashMap = new HashMap<LightItem, ItemPoint>();
        for (LightItem it : mItems) {
            if (mItemPoints.containsKey(it)) {
                ItemPoint point = mItemPoints.get(it);
                point.item.setName(it.getName());
                // Position comes from the first device's values as percentages: x = color/100 ×
                // (parent_width − width) and y = (1 − bright/100) × (parent_height − height). With
                // parent_width 720, width 60 and color 50, x is 330; with parent_height 500,
                // height 60 and bright 25, y is 330, so higher brightness sits higher.
                if (!it.changeColor) {
                    LightItem.LightDevice device = it.getDevices().get(0);
                    point.xX = (int) (1F * device.getColor() / 100 * (ItemPoint.parent_width - point.width));
                    point.yY = (int) ((ItemPoint.parent_height - point.height) * (1 - 1F * device.getBright() / 100 ));
                    // When the item's linear on/off flag is false, its marker is centered whatever
                    // the color and brightness.
                    if (!it.isLight_liner_onoff()){
                        point.xX = (int) ((ItemPoint.parent_width - point.width) * 0.5F );
                        point.yY = (int) ((ItemPoint.parent_height - point.height) * 0.5F);
                    }
                    // Clamps the left and bottom edges, which catches color or brightness values
                    // below 0 percent.
                    if (point.xX < 0 ){
                        point.xX = 0;
                    }
                    if (point.yY > (ItemPoint.parent_height - point.height) ){
                        point.yY = (ItemPoint.parent_height - point.height );
                    }
                } else {
                    // With changeColor set, the stored x is mirrored across the usable width
                    // instead of being recomputed: 720 − 60 − 100 moves a marker at 100 to 560.
                    // Clearing the flag makes the mirror happen once.
                    point.xX = ItemPoint.parent_width - point.width - point.xX;
                    it.changeColor = false;
                }
                newHashMap.put(it, point);
            } else {
                boolean add = false;
                // A new single-device item is placed where an existing marker that holds that same
                // device sits, found by scanning the previous map.
                if (it.getDevices().size() == 1) {
                    LightItem target = null;
                    for (LightItem i : mItemPoints.keySet()) {
                        // The check sits at the top of the loop, so the iteration that finds a
                        // match completes before the loop stops.
                        if (add) break;
                        if (i.getDevices().size() < 1) continue;
                        if (i.getDevices().contains(it.getDevices().get(0))) {
                            add = true;
                            target = i;

                            ItemPoint np = new ItemPoint();
                            np.item = it;

                            // The device count is 1 on this path, so this is always row 0.
                            int index_p = np.item.getDevices().size() - 1;
                            np.width = bmp_points[index_p][0].getWidth();
                            np.height = bmp_points[index_p][0].getHeight();
                            np.setWarning(ic_warning.getWidth(), ic_warning.getHeight());
                            // Reads the old map, so the copied coordinates are the source marker's
                            // values from before this sync.
                            np.xX = mItemPoints.get(target).xX;
                            np.yY = mItemPoints.get(target).yY;
                            LogUtil.e(TAG, "sync_data2: name " + it.getName());
                            np.item.setName(it.getName());

                            newHashMap.put(it, np);
                        }
                    }
                }
                if (!add) {
                    ItemPoint np = new ItemPoint();
                    np.item = it;

                    // Clamped to a valid row: zero devices gives max(0, −1) = 0, and 60 devices
                    // gives min(60, 50) − 1 = 49.
                    int index_p = Math.max(0, Math.min(np.item.getDevices().size(), bmp_points.length) - 1);
                    np.width = bmp_points[index_p][0].getWidth();
                    np.height = bmp_points[index_p][0].getHeight();
                    np.setWarning(ic_warning.getWidth(), ic_warning.getHeight());

                    // onDraw uses xX and yY as the bitmap's top-left on phones, so there the
                    // marker's corner, not its center, starts at the view center.
                    np.xX = mViewRect.width() / 2;
                    np.yY = mViewRect.height() / 2;
                    newHashMap.put(it, np);
                }
            }
        }
        // Swapping in the new map drops the markers of items that are no longer in mItems.
        mItemPoints = newHashMap;
    }

    public void setOnItemUpdateListener(OnItemUpdateListener l) {
        mItemUpdateListener = l;
    }

    /**
     * Reads the default display's metrics through WindowManager; they feed the width scale and the
     * crosshair length.
     */
    private DisplayMetrics getDisplayMetrics() {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }



    /**
     * Decodes a drawable with inTargetDensity set to the resource's own density, so the decoder
     * does not rescale it, then scales it by getScreenWidthScale: a 100-pixel image becomes 150
     * pixels on a 1080-pixel-wide screen. The result is tagged with the device dpi.
     */
    public Bitmap createBitmap(int rid){
        BitmapFactory.Options options;
        TypedValue value = new TypedValue();

        getResources().openRawResource(rid, value);
        options = new BitmapFactory.Options();
        options.inTargetDensity = value.density;

        Bitmap original  = BitmapFactory.decodeResource(getResources(), rid, options);
        int w = original.getWidth();
        int h = original.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(getScreenWidthScale(), getScreenWidthScale());
        Bitmap resized = Bitmap.createBitmap(original, 0, 0, w, h, matrix, true);
        resized.setDensity(dMetricsInfo.densityDpi);

        // Bitmap.createBitmap can return the source itself when the matrix changes nothing, for
        // example a scale of exactly 1, so the original is recycled only when it is a different
        // object.
        if (original != null && !original.isRecycled() && original != resized) {
            original.recycle();
        }

        return resized;
    }

    /**
     * Ratio of the real screen width to 720: a 1440-pixel-wide screen gives 2.0.
     */
    public float getScreenWidthScale() {

        return 1F * dMetricsInfo.widthPixels / NORMAL_WIDTH;
    }

    public void release(){
        recycle_bmp(bg_controller);
        for (int i = 0 ; i < bmp_points.length ; i ++)
        for ( ; i < bmp_points[i].length ; i ++)
            recycle_bmp(bmp_points[i][0]);

    }

    private void recycle_bmp(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Returns the first marker whose contain accepts the point, in HashMap iteration order, so
     * overlapping markers resolve in no fixed order; returns null when none match.
     */
    private ItemPoint positionToPoint(int paramInt1, int paramInt2) {
        ItemPoint result = null;
        for (ItemPoint it : mItemPoints.values()) {
            if (it.contain(paramInt1, paramInt2)) {
                result = it;
                break;
            }
        }
        return result;
    }

    /**
     * Draws the background, then each marker that has at least one device, choosing its bitmap
     * column and label paint from LightApp.mode, curr_point and isTouching. Mode 3 shows markers
     * containing a 609 device as normal and the rest disabled; mode 2 shows all markers disabled;
     * any other mode highlights the current marker, pressed and with crosshairs while touching.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(canvas_filter);
        if (null != bg_controller)
            canvas.drawBitmap(bg_controller, mBgRect, mViewABSRect, null);
        // Set only when the current marker contains a 609 device; other 609 markers whose first
        // device matches its first device in MAC and name are then drawn active.
        ItemPoint parent_point = null ;
        for (ItemPoint it : mItemPoints.values()) {

            if (it.item.getDevices().size() == 0) continue;
            if(LightApp.mode == 3){
                if(it.item.isContains609()){
                    drawFont(canvas, it, words_font_active);
                    try {
                        // On tablets (Constant.isPAD) the bitmap moves left and up by half its
                        // size plus 8, so a 60-pixel marker is drawn 38 pixels up and left of xX,
                        // yY; on phones xX, yY is its top-left corner.
                        canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][0], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                    }catch (Exception e){
                        canvas.drawBitmap(null, it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                    }
                }else{
                    drawFont(canvas, it, words_font_unactive);
                    try {
                        canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][2], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                    }catch (Exception e){
                        canvas.drawBitmap(null, it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                    }
                }
            }else{
                if(LightApp.mode == 2){
                    drawFont(canvas, it, words_font_unactive);
                    try {
                        canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][2], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                    }catch (Exception e){
                        canvas.drawBitmap(null, it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                    }
                }else{

                    if (curr_point != null && curr_point.item.isContains609()){
                        parent_point = curr_point;
                    }

                    if(it.item.isContains609()){
                        if(it.equals(curr_point)){
                            LogUtil.d("", "isContains609 equals(curr_point)");
                            if(isTouching) {
                                // The crosshair lines pass through the marker's center and span
                                // the full screen size taken from the display metrics.
                                canvas.drawLine(it.getCenterX(), 0, it.getCenterX(), dMetricsInfo.heightPixels, line_paint);
                                canvas.drawLine(0, it.getCenterY(), dMetricsInfo.widthPixels, it.getCenterY(), line_paint);
                            }
                            drawFont(canvas, it, words_font_active);
                            try {
                                if(isTouching)
                                    canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][1], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                                else
                                    canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][0], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                            }catch (Exception e){
                                canvas.drawBitmap(null, it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                            }
                        }else{
                            // Compares only the first device of each marker, by MAC and by name,
                            // so a marker sharing that device with the current 609 marker is drawn
                            // active.
                            if (parent_point != null && it.item.getDevices().get(0).getMac().equals(parent_point.item.getDevices().get(0).getMac()) && it.item.getDevices().get(0).getName().equals(parent_point.item.getDevices().get(0).getName())) {
                                LogUtil.d("", "isContains609 equals(curr_point)   1");
                                drawFont(canvas, it, words_font_active);
                                try {
                                    canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][0], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                                }catch (Exception e){
                                    canvas.drawBitmap(null, it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                                }
                            }else{
                                drawFont(canvas, it, words_font_unactive);
                                try {
                                    canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][2], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                                }catch (Exception e){
                                    canvas.drawBitmap(null, it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                                }
                            }
                        }
                    } else {
                        if(it.equals(curr_point)){
                            if(isTouching) {
                                canvas.drawLine(it.getCenterX(), 0, it.getCenterX(), dMetricsInfo.heightPixels, line_paint);
                                canvas.drawLine(0, it.getCenterY(), dMetricsInfo.widthPixels, it.getCenterY(), line_paint);
                            }
                            drawFont(canvas, it, words_font_active);
                            try {
                                if(isTouching)
                                    canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][1], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                                else
                                    canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][0], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                            }catch (Exception e){
                                canvas.drawBitmap(null, it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                            }
                        }else{
                            drawFont(canvas, it, words_font_unactive);
                            try {
                                canvas.drawBitmap(bmp_points[it.item.getDevices().size() - 1][2], it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                            }catch (Exception e){
                                canvas.drawBitmap(null, it.xX - (Constant.isPAD ? ((float)it.width / 2f + 8) : 0 ), it.yY - (Constant.isPAD ? ((float)it.height / 2f + 8) : 0 ), null);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Calls requestFont with 150 × scale (225 on a 1080-pixel-wide screen) before reading
     * linear_points, word_points and warning_point, then draws two connector segments, an optional
     * warning icon and one name per device.
     */
    private void drawFont(Canvas canvas , ItemPoint pt , Paint paint){
        pt.requestFont((int) (150 * getScreenWidthScale()));
        canvas.drawLine(pt.linear_points[0].x, pt.linear_points[0].y, pt.linear_points[1].x, pt.linear_points[1].y, paint);
        canvas.drawLine(pt.linear_points[1].x, pt.linear_points[1].y, pt.linear_points[2].x, pt.linear_points[2].y, paint);

        // The warning icon needs both preference flags to be set and the item to be disconnected.
        if (isPing_70&&isPing_fe && !pt.item.isConnected()) {
            canvas.drawBitmap(ic_warning, pt.warning_point.x, pt.warning_point.y, null);
        }
        // Draws getCount() names, indexing the device list and word_points by the same position.
        int len = pt.item.getCount();



        for (int i = 0; i < len; i++) {
            LightItem.LightDevice lightDevice = pt.item.getDevices().get(i);
            if (lightDevice.is609) {
                // Names of devices flagged is609 use the green paint, whatever paint was passed
                // in.
                canvas.drawText(lightDevice.getName(), pt.word_points[i].x, pt.word_points[i].y, paint_609);

            } else
                canvas.drawText(lightDevice.getName(), pt.word_points[i].x, pt.word_points[i].y, paint);
        }
    }

    public void printf(String msg , Object... objects){
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed here, so nothing underneath receives them.
        if(MainController.is_drawer_open){//如果左边抽屉打开，则不允许触控移动view
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                lstTouchTime = System.currentTimeMillis();
                mLastMotionX = (int) event.getX();
                mLastMotionY = (int) event.getY();
                // handleDown runs before the long-press message is queued, so curr_point is
                // already settled when message 2 later checks it.
                handleDown(x, y);
                Message msg = new Message();
                Bundle b = new Bundle();// 存放数据
                b.putInt("x", x);
                b.putInt("y", y);
                msg.what = 0;
                msg.setData(b);
                // Message 0 is queued, not handled inline, so readyFlag becomes true only once the
                // looper processes it.
                longFlagHandler.sendMessage(msg);
                break;
            case MotionEvent.ACTION_MOVE:

                // A move past the slop in either axis while armed turns the press into a drag by
                // disarming the timer.
                if (readyFlag) {
                    if (Math.abs(mLastMotionX - (int) event.getX()) > TOUCH_SLOP
                            || Math.abs(mLastMotionY - (int) event.getY()) > TOUCH_SLOP) {
                        longFlagHandler.sendEmptyMessage(1);
                    }
                }
                // Once separateGroup has set longFlag, the rest of the gesture no longer moves or
                // drops the marker.
                if (!longFlag)
                    handleMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Removing every queued message cancels a pending message 2, and any message 0 not
                // yet handled, before a release can bring up the dialog.
                longFlagHandler.removeCallbacksAndMessages(null);
                if (readyFlag) {
                    longFlagHandler.sendEmptyMessage(1);
                }
                if (!longFlag)
                    handleUp(x, y);
                break;
            // Unlike ACTION_UP, pending messages are not cleared here; message 2 is removed only
            // through message 1, which is sent only if readyFlag was set.
            case MotionEvent.ACTION_CANCEL:
                if (readyFlag) {
                    longFlagHandler.sendEmptyMessage(1);
                }
                if (!longFlag)
                    handleCancel(x, y);
                break;
        }

        // Every event triggers a redraw and is consumed.
        invalidate();
        return true;
    }

    /**
     * Selects a marker by item name from outside the touch flow. The localized map_all name clears
     * the selection through setAll. Otherwise the last key in iteration order with an equal name
     * wins; a match enters select mode as if the marker were held and reports op 0 with false,
     * while a miss clears curr_point.
     */
    public void setCurrentPoint(LightItem item) {

        if (item.getName().equals(getResources().getString(R.string.map_all))) {
            setAll();
        } else {
            ItemPoint pt = null;
            for (LightItem l : mItemPoints.keySet()) {
                if (l.getName().equals(item.getName())){
                    pt = mItemPoints.get(l);
                }
            }
            if (pt != null) {
                selectMode = true;
                curr_point = pt;
                isTouching = true;
                mItemUpdateListener.onItemPointFocus(pt);
                // Gets the marker's own center, where handleDown passes the touch point instead.
                curr_point.setSpace(pt.getCenterX() , pt.getCenterY());
                if (mItemUpdateListener != null)
                    mItemUpdateListener.onItemPositionUpdate(0, curr_point , false);
            } else {
                mItemUpdateListener.onItemPointLostFocus(curr_point);
                curr_point = null;
                isTouching = false;
            }
        }
    }

    /**
     * In select mode, only a touch inside curr_point starts a drag; touches elsewhere return with
     * no change and no callback. Otherwise the current marker wins over others under the finger,
     * then positionToPoint decides. A hit focuses the marker and reports op 0; a miss reports lost
     * focus for the previous marker, possibly null, and clears the selection.
     */
    private void handleDown(int paramInt1, int paramInt2) {
        ItemPoint lastPoint = null;
        if (selectMode ) {
            if (curr_point != null && curr_point.contain(paramInt1 , paramInt2))
                lastPoint = curr_point;
            else
                return;
        } else {
            if (curr_point != null && curr_point.contain(paramInt1 , paramInt2))
                lastPoint = curr_point;
            else
                lastPoint = positionToPoint(paramInt1, paramInt2);
        }
        if (lastPoint != null) {
            curr_point = lastPoint;
            isTouching = true;
            mItemUpdateListener.onItemPointFocus(curr_point);
            // setSpace receives the touch point before any setPoint call from a move or an up.
            curr_point.setSpace(paramInt1 , paramInt2);
            if (mItemUpdateListener != null)
                mItemUpdateListener.onItemPositionUpdate(0, curr_point , true);
        } else {
            mItemUpdateListener.onItemPointLostFocus(curr_point);
            curr_point = null;
            isTouching = false;
        }
    }

    /**
     * Reached only through separateGroup, using the stored down coordinates. A marker with fewer
     * than two devices stays selected; otherwise onItemLongOnclick fires and the selection is
     * dropped.
     */
    private void handleLong(int paramInt1 , int paramInt2) {
        if (curr_point != null) {
            curr_point.setPoint(paramInt1, paramInt2);
            if (curr_point.item.getDevices().size() < 2){
                longFlag = false;
                return ;
            }
            mItemUpdateListener.onItemLongOnclick(curr_point);

            curr_point = null;
            isTouching = false;
        }
    }

    /**
     * Places the marker at the release point, then looks for another marker whose area contains
     * the dropped marker's center. If one is found it is kept in basePoint, dialog type 0 is
     * requested outside select mode, and no op 1 update is sent; otherwise op 1 reports the final
     * position. curr_point stays selected either way.
     */
    private void handleUp(int paramInt1, int paramInt2) {
        if (curr_point != null) {
            curr_point.setPoint(paramInt1, paramInt2);

            basePoint = null;
            for (ItemPoint pt : mItemPoints.values()) {
                // Identity comparison skips the dragged marker itself.
                if (!(curr_point == pt) && pt.contain(curr_point.getCenterX(), curr_point.getCenterY())) {
                    basePoint = pt;
                    break;
                }
            }
            if (mItemUpdateListener != null) {
                if (basePoint != null) {
                    if (!selectMode) {
                        mItemUpdateListener.onDialogShow(0);
                    }
                    return;
                }
                mItemUpdateListener.onItemPositionUpdate(1, curr_point, true);
            }
        }
    }


    /**
     * Each move repositions the current marker and reports op 2; moves with no marker selected do
     * nothing.
     */
    private void handleMove(int paramInt1, int paramInt2) {
        if (curr_point != null) {
            curr_point.setPoint(paramInt1, paramInt2);
            if (mItemUpdateListener != null)
                mItemUpdateListener.onItemPositionUpdate(2, curr_point , true);
            isTouching = true;
        }
    }

    /**
     * Reports op 3 and loss of focus but keeps curr_point, so a later down inside that marker
     * picks it up first.
     */
    private void handleCancel(int paramInt1, int paramInt2) {
        if (curr_point != null) {
            curr_point.setPoint(paramInt1, paramInt2);
            if (mItemUpdateListener != null) {
                mItemUpdateListener.onItemPositionUpdate(3, curr_point , true);
                mItemUpdateListener.onItemPointLostFocus(curr_point);
            }
            isTouching = false;
        }
    }

    /**
     * Acts on the pair left by handleUp's overlap check and does nothing unless both are still
     * set; it clears neither curr_point nor basePoint.
     */
    public void overlayGroup() {
        if (curr_point != null && basePoint != null) {
            if (mItemUpdateListener != null) {
                mItemUpdateListener.onItemOverlay(curr_point, basePoint);
                mItemUpdateListener.onItemPointLostFocus(curr_point);
            }
        }
    }

    /**
     * Sets longFlag so the remaining events of the gesture skip the move, up and cancel handlers,
     * clears readyFlag, and replays the stored down coordinates into handleLong.
     */
    public void separateGroup() {
        if (curr_point != null){
            if (mItemUpdateListener != null)
                mItemUpdateListener.onItemPointLostFocus(curr_point);
        }

        longFlag = true;
        readyFlag = false;

        handleLong(separate_x , separate_y);

    }


    /**
     * Callbacks sent by this view. The onItemPositionUpdate op is 0 on a down or from
     * setCurrentPoint, 1 on an up, 2 on a move and 3 on a cancel, and b is false only from
     * setCurrentPoint. The onDialogShow type is 0 after a drop onto another marker and 1 after a
     * long press.
     */
    public static interface OnItemUpdateListener {

        /**
         * Touch Event Update
         * @param op  touch op
         * @param pt  item life
         */
        void onItemPositionUpdate(int op ,ItemPoint pt , boolean b);

        void onItemPointLostFocus(ItemPoint pt);

        void onItemPointFocus(ItemPoint pt);

        /**
         * basePoint is the marker that lay under the dropped marker's center at the last release.
         */
        void onItemOverlay(ItemPoint pt , ItemPoint basePoint);

        void onItemLongOnclick(ItemPoint pt);

        void onDialogShow(int type);
    }

}
