/* Stand-in for the jp.tpadsz.ihome widget library: a plain check box. */
package jp.tpadsz.ihome.singleradio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CustomCheckBox extends CheckBox {
    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
