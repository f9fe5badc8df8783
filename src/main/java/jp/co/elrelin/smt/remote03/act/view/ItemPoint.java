/*
 * A draggable box with a top-left corner and size, tied to a LightItem. The box is laid out inside
 * a parent area whose size is stored in static fields shared by all instances. For a drag,
 * setSpace records the grab offset at press and setPoint then moves the box, clamping it by its
 * center; contain does hit-testing. requestFont builds a three-point leader line from the box's
 * center toward the parent's middle. It then places a warning icon and one text point per device
 * of the item at the line's end.
 */
package jp.co.elrelin.smt.remote03.act.view;

import android.graphics.Point;

import jp.co.elrelin.smt.remote03.entity.LightItem;

public class ItemPoint {
    private static final String TAG = "ItemPoint";
    public int width, height;
    public int xX, yY;

    /**
     * Shared by every instance; setPoint and requestFont read it, so it must be set first.
     */
    public static int parent_width, parent_height;//父窗口尺寸

    /**
     * One point per device of the item, rebuilt by each requestFont call.
     */
    Point word_points[];//单词坐标列表 翻译框的坐标
    Point warning_point = new Point();

    Point linear_points[] = new Point[3];//连线折点的坐标列表

    public static final int WARNING_PADDING = 15;
    public static final int RADIO_DESC = 70;//连线斜向偏移量
    public static final int FONT_SPACE = 10;//2个文字之间间隔
    public static final int FONT_SIZE = 20;
    int warning_w, warning_h;//这个是角标的画布大小

    private int w_space, h_space;//按下点相对view左上角的偏移

    public LightItem item;

    //判断在不在区域内
    public boolean contain(int x, int y) {
        // The tests are strict, so edges are outside: with xX 10 and width 100, x 10 and x 110
        // both miss.
        if (x > xX && x < (xX + width) && y > yY && y < (yY + height)) {
            return true;
        } else {
            return false;
        }
    }

    //启动拖动函数，获取拖动从view获取到的新坐标
    public void setPoint(int x, int y) {
        // Subtracting the grab offset keeps the finger at the same spot inside the box.
        xX = x - w_space;
        yY = y - h_space;

        //处理计算距离后超出屏幕的情况
        xX = getCenterX() >= 0 ? xX : 0;
        yY = getCenterY() >= 0 ? yY : 0;
        // Clamping uses the center: with parent_width 1000, width 100 and xX 960, the center is
        // 1010, so xX becomes 900.
        xX = getCenterX() > parent_width ? parent_width - width : xX;
        yY = getCenterY() > parent_height ? parent_height - height : yY;
    }

    //设置警告图标画布大小
    public void setWarning(int w, int h) {
        warning_w = w;
        warning_h = h;
    }

    public void setSpace(int x, int y) {
        // Call at press time with the current xX and yY, before any setPoint.
        w_space = x - xX;
        h_space = y - yY;
    }

    /*获取view中心点坐标*/
    public int getCenterX() {
        return xX + halfWidth();
    }

    public int getCenterY() {
        return yY + halfHeight();
    }

    /*获取半个view宽高 小数部分舍去*/
    public int halfWidth() {
        // The fraction is dropped: width 101 gives 50.
        return (int) (width * 1.0f / 2);
    }

    public int halfHeight() {
        return (int) (height * 1.0f / 2);
    }

    //请求字体显示坐标列表
    public void requestFont(int line_h) {
        int quadrant = obtainQuadrant();
        // Quadrants 1 and 3 are the left half and 1 and 2 the upper half, so the 70-pixel diagonal
        // always points toward the parent's middle.
        boolean quadrant_left = quadrant == 1 || quadrant == 3;
        boolean quadrant_up = quadrant == 1 || quadrant == 2;
        int params_w = quadrant_left ? RADIO_DESC : -RADIO_DESC;
        int params_h = quadrant_up ? RADIO_DESC : -RADIO_DESC;
        int line_W = quadrant_left ? line_h : -line_h;

        //防止空指针，这个只能是先create，不然得每次newObject
        if (linear_points[0] == null) linear_points[0] = new Point();
        if (linear_points[1] == null) linear_points[1] = new Point();
        if (linear_points[2] == null) linear_points[2] = new Point();
        //设置线性点的坐标
        linear_points[0].set(getCenterX(), getCenterY());
        linear_points[1].set(getCenterX() + params_w, getCenterY() + params_h);
        linear_points[2].set(getCenterX() + params_w + line_W, getCenterY() + params_h);

        // With no item there are no text points, but the line and the warning point are still set.
        int size = item == null ? 0 : item.getDevices().size();//文字长度
        // Left-side boxes anchor text at the bend; right-side boxes anchor it at the end of the
        // horizontal segment.
        Point end = quadrant_left ? linear_points[1] : linear_points[2];

        //文字的坐标重新设置
        word_points = new Point[size];
        warning_point.set(end.x + WARNING_PADDING, end.y - warning_h - FONT_SPACE);
        for (int i = 0; i < size; i++) {
            if (word_points[i] == null) word_points[i] = new Point();
            // Each line sits 30 px above the one before: with end.y 500, i 0 gives 480 and i 1
            // gives 450.
            word_points[i].set(end.x + FONT_SPACE * 3 + warning_w, end.y - i * 1 * FONT_SPACE - (i + 1) * FONT_SIZE);
        }
    }

    //获取中心坐标所在的象限
    private int obtainQuadrant() {
        int quadrantW = parent_width / 2;
        int quadrantH = parent_height / 2;
        // A center exactly on a midline goes to the lower-numbered quadrant, since the checks run
        // in order.
        if (getCenterX() <= quadrantW && getCenterY() <= quadrantH) {
            return 1;
        } else if (getCenterX() >= quadrantW && getCenterY() <= quadrantH) {
            return 2;
        } else if (getCenterX() <= quadrantW && getCenterY() >= quadrantH) {
            return 3;
        } else if (getCenterX() >= quadrantW && getCenterY() >= quadrantH) {
            return 4;
        }
        return 0;
    }
}
