/*
 * Takes an OrmLite helper from OpenHelperManager on the first getHelper call and releases it once
 * on destroy. The field is nulled afterwards, so a second release cannot happen.
 */
package jp.co.elrelin.smt.remote03.act;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * A screen that stores through an OrmLite helper of type H (the type argument of the subclass,
 * e.g. StorageHelper): getHelper() takes it from OpenHelperManager on first use and the screen
 * releases it when it is destroyed.
 */
public abstract class StorageActivity<H extends OrmLiteSqliteOpenHelper> extends BaseActivity {

    private H mHelper;

    @SuppressWarnings("unchecked")
    public H getHelper() {
        if (mHelper == null) {
            // The unchecked cast relies on the helper that OpenHelperManager resolves being of
            // type H.
            mHelper = (H) OpenHelperManager.getHelper(this);
        }
        return mHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            OpenHelperManager.releaseHelper();
            mHelper = null;
        }
    }
}
