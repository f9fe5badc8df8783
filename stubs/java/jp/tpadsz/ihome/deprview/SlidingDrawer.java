/*
 * Stand-in for the jp.tpadsz.ihome view library's SlidingDrawer: the framework's sliding drawer
 * (android:handle and android:content name its two children), with top-level listener types.
 */
package jp.tpadsz.ihome.deprview;

import android.content.Context;
import android.util.AttributeSet;

@SuppressWarnings("deprecation")
public class SlidingDrawer extends android.widget.SlidingDrawer {
    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawerOpenListener(jp.tpadsz.ihome.deprview.OnDrawerOpenListener listener) {
        super.setOnDrawerOpenListener(listener == null ? null : listener::onDrawerOpened);
    }

    public void setOnDrawerCloseListener(jp.tpadsz.ihome.deprview.OnDrawerCloseListener listener) {
        super.setOnDrawerCloseListener(listener == null ? null : listener::onDrawerClosed);
    }
}
