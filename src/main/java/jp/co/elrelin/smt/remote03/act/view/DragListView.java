/*
 * A ListView whose rows can be dragged as a translucent bitmap floating in a separate window, with
 * the result reported through OverLayCallback2. Each ACTION_DOWN in onInterceptTouchEvent records
 * the pressed row, the finger's offsets and the scroll bands. Callers then invoke start with the
 * row's view: items whose name contains "/" go straight to the callback, and other items get a
 * snapshot overlay from startDrag. While the overlay exists, onTouchEvent sends MOVE to onDrag and
 * UP to stopDrag followed by onDrop. The list given to setItem must line up with adapter
 * positions, because positions index into it.
 */
package jp.co.elrelin.smt.remote03.act.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.elrelin.smt.remote03.entity.LightItem;
import jp.co.elrelin.smt.remote03.utils.LogUtil;

/**
 * 说明: 这是个可拖动的ListView
 */

public class DragListView extends ListView implements AdapterView.OnItemLongClickListener {

    private WindowManager windowManager;                    // windows 窗口控制类
    private WindowManager.LayoutParams windowParams;        // 用于控制拖动项的显示的参数
    private OverLayCallback2 mOverLayCallback;             // 移动之后的回调函数，更新数据
    /**
     * Distance from the pressed row's top to the touch y, so the floating image keeps the finger
     * at the same spot inside the row.
     */
    private int dragPoint;                                    // 在当前数据项中的位置
    /**
     * Raw screen y minus list-local y, which turns list coordinates into the screen coordinates
     * the overlay window uses.
     */
    private int dragOffset;                                    //当前视图和屏幕的距离
    private ImageView dragImageView;                        // 被拖拽项的镜像
    private int dragPosition;                                // 正在拖动的position
    /**
     * Row under the finger at press time, probed at x 0; onDrop compares it with the drop row and
     * reports it to the callback.
     */
    private Integer groupPositon;                            // 手指所在组的位置
    /**
     * Pixels added to the dragged row's top on each move: positive in the top band, negative in
     * the bottom band, zero between them.
     */
    private int current_Step;                                // 下拖动的步数
    private int upScrollBounce;                                // 拖动的时候，开始向上滚动的边界
    private int downScrollBounce;                            // 拖动的时候，开始向下滚动的边界
    private static final int step = 1;                        // 正在拖动
    private boolean beginDrag;                                // 是否开始拖动
    /**
     * y is the local y of the last ACTION_DOWN and becomes the overlay's starting position in
     * start.
     */
    int upY, y;
    /**
     * Parallel to adapter positions; onItemLongClick and start index it directly with a position.
     */
    List<LightItem> item = new ArrayList<>();

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    public DragListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.setOnItemLongClickListener(this);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            beginDrag = false;
            // 获取当前touch点的坐标
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // Kept in the field so that a later start call can place the overlay where the press
            // happened.
            this.y = y;
            // 根据down 的坐标判断正在拖动的是哪个item position
            dragPosition = pointToPosition(x, y);
            // 如果返回position的为INVALID_POSITION，则不会开始拖拽
            if (dragPosition == AdapterView.INVALID_POSITION) {
                // dragPosition is now INVALID_POSITION, so onTouchEvent will not enter drag
                // handling for this gesture.
                return super.onInterceptTouchEvent(ev);
            }
            // 根据position获取该item所对应的view
            View item = getChildAt(dragPosition
                    - getFirstVisiblePosition());
            // For example, a row top at 200 and a touch at y 230 give dragPoint 30.
            dragPoint = y - item.getTop();
            // For example, a rawY of 530 with a local y of 230 gives dragOffset 300, the list's
            // top on screen.
            dragOffset = (int) (ev.getRawY() - y);
            // 记录按下时所在的position
            groupPositon = pointToPosition(0, y);
            // 向上滚动的边界：高度的1/3
            upScrollBounce = getHeight() / 3;
            // 向下滚动的边界：高度的2/3
            downScrollBounce = getHeight() * 2 / 3;

        }
        // Only records state; interception itself is left to ListView.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.e("DragListView ", "onItemLongClick name = " + item.get(position).getName());
        return false;
    }

    /**
     * description: 处理拖动的触屏事件，这里有点像个狸猫换太子，移动的其实是一个镜像
     *
     * @param ev - 触屏事件
     * @return 拖动中返回true
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Drag mode lasts exactly while an overlay image exists and a row is tracked.
        if (dragImageView != null && dragPosition != INVALID_POSITION) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    upY = (int) ev.getY();
                    // The overlay is removed before onDrop, which works only from the list layout
                    // and the drop y.
                    stopDrag();
                    onDrop(upY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveY = (int) ev.getY();
                    onDrag(moveY);
                    break;
                default:
                    break;
            }
            // Every event is consumed during a drag, so ListView does not scroll or select on its
            // own.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * description: 准备拖动，初始化拖动项的图像
     *
     * @param bm     - bm
     * @param y      - y
     * @param width  - width
     * @param height - height
     */
    private void startDrag(Bitmap bm, int y, int width, int height) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;//这个必须加
        //得到preview左上角相对于屏幕的坐标，为了设置contentView的windowParams.x和y参数值，显示拖动的镜像
        windowParams.x = 0;
        // With y 230, dragPoint 30 and dragOffset 300, the image's top lands at screen y 500, over
        // the original row.
        windowParams.y = y - dragPoint + dragOffset;
        windowParams.width = width;
        windowParams.height = height;
        // NOT_TOUCHABLE lets touches pass through the overlay to this list, which keeps receiving
        // MOVE and UP.
        windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.format = PixelFormat.TRANSLUCENT;// 透明效果
        windowParams.windowAnimations = 0;// 窗口所使用的动画设置
        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bm);
        iv.setBackgroundColor(Color.argb(128,0,0,0));
        // "window" is the WINDOW_SERVICE name.
        windowManager = (WindowManager) getContext().getSystemService("window");
        windowManager.addView(iv, windowParams);
        dragImageView = iv;
    }

    /**
     * description: 拖动执行，在Move方法中执行
     *
     * @param y - y
     */
    public void onDrag(int y) {
        int tempY = y - dragPoint;
        // A negative tempY means the row's top would rise above the list's top, so the image is
        // not moved then.
        if (dragImageView != null && tempY >= 0) {
            windowParams.alpha = 0.5f;
            windowParams.y = y - dragPoint + dragOffset;
            windowManager.updateViewLayout(dragImageView, windowParams);
        }
        // The target row is probed at x 0 and updated only over a real row, so gaps keep the last
        // row.
        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION) {
            dragPosition = tempPosition;
        }
        doScroller(y);
    }

    /**
     * description: 拖动的时候，靠近边界时滚动列表
     *
     * @param y - point y
     */
    public void doScroller(int y) {
        //移动的时候，有开启了滚动效果
        if (y < upScrollBounce) {
            // With upScrollBounce 300 and y 100: 1 + 200/10 = 21. With downScrollBounce 600 and y
            // 800: -(201)/10 = -20.
            current_Step = step + (upScrollBounce - y) / 10;
        } else if (y > downScrollBounce) {
            current_Step = -(y - downScrollBounce + 1) / 10;
        } else {
            current_Step = 0;
        }
        //得到正在拖动的item的view
        View firstView = getChildAt(dragPosition - getFirstVisiblePosition());
        //按步数移动
        this.setSelectionFromTop(dragPosition, firstView.getTop() + current_Step);
    }

    /**
     * description: 停止拖动，删除影像
     */
    public void stopDrag() {
        if (dragImageView != null) {
            // Clearing the field makes repeated calls harmless and ends drag mode in onTouchEvent.
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    /**
     * description: 放下拖动
     *
     * @param startPosition - 放下时的y坐标
     */
    public void onDrop(int startPosition) {
        int tempPosition = pointToPosition(0, startPosition);
        if (tempPosition != INVALID_POSITION) {
            dragPosition = tempPosition;
        }
        //超出边界处理
        if (startPosition < getChildAt(0).getTop()) {
            // A drop above the first visible child maps to position 0.
            dragPosition = 0;
        }
        //超出边界处理
        boolean flag = false;
        int top = getChildAt(0).getTop();
        int onbuttom = getChildAt(getChildCount() - 1).getBottom();
        // flag marks a drop outside the span of the visible rows; such drops skip the callback.
        if (startPosition < top || startPosition > onbuttom) {
            flag = true;
        }

        //交换数据 (同Group处理不进行交换)
        if (dragPosition < getAdapter().getCount() && beginDrag && flag == false) {
            LogUtil.e("==", "onDrop -- dragPosition : " + dragPosition + " groupPositon : " + groupPositon);
            // Dropping back on the pressed row reports nothing.
            if (dragPosition == groupPositon) {
                return;
            }else {
                // Reports code 0 with the press-time position, not the drop position.
                mOverLayCallback.onItemLong(0, groupPositon);
            }
        }
    }


    /**
     * description: 开始拖动
     * 名称包含"/"时直接回调onItemLong(1, position)，
     * 否则生成该view的镜像并开启拖动效果
     *
     * @param view     - view
     * @param position - position
     */
    public void start(View view, int position) {
        LogUtil.e("DragListView start", "Item name = " + item.get(position).getName());
        // Removes any overlay left from an earlier drag before deciding.
        stopDrag();
        if (item.get(position).getName().contains("/")) {
            mOverLayCallback.onItemLong(1, position);
        } else {
            int height = view.getBottom() - view.getTop();
            int width = view.getRight() - view.getLeft();

            // The view is rendered into its drawing cache so a bitmap can be built from it; the
            // cache is then destroyed and disabled.
            view.setDrawingCacheEnabled(true);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());// 视图中创建一个位图
            view.destroyDrawingCache();
            view.setDrawingCacheEnabled(false);
            //初始化影像
            startDrag(bitmap, y, width, height);
            beginDrag = true;
        }
    }

    public void setItem(List<LightItem> items) {
        // Replaces the contents while keeping the same list instance.
        item.clear();
        item.addAll(items);
    }

    /**
     * group处理回调
     */
    public void overlayGroup() {
        // Reports the press-time position and the current drag position through onOverLay2.
        mOverLayCallback.onOverLay2(groupPositon, dragPosition);
    }

    /**
     * description: 拖动、长按后的回调函数，
     * 更新ListView中的数据
     */

    public interface OverLayCallback2 {

        void onOverLay2(int srcPosition, int dstPosition);          //Group 移动回调

        /**
         * Called with 0 after a drop on a different row, and with 1 for an item whose name
         * contains "/".
         */
        void onItemLong(int item, int pos);                         //被长按的item

    }

    void printf(String format, Object... args) {
        LogUtil.e(getClass().getSimpleName(), String.format(format, args));
    }


    /**
     * Must be set before start, onDrop or overlayGroup reach the callback.
     */
    public void setOverLayCallback(OverLayCallback2 mOverLayCallback) {
        this.mOverLayCallback = mOverLayCallback;
    }
}
