/* Stand-in for the jp.tpadsz.ihome widget library: a plain radio button. */
package jp.tpadsz.ihome.singleradio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CustomRadioButton extends RadioButton {
    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
