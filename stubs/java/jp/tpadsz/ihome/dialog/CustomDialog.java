/* Stand-in for the jp.tpadsz.ihome dialog library: a dialog that shows the given content view. */
package jp.tpadsz.ihome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, View content, int themeResId) {
        super(context, themeResId);
        setContentView(content);
    }
}
