/* Stand-in for the jp.tpadsz.ihome view library: called when the drawer has closed. */
package jp.tpadsz.ihome.deprview;

public interface OnDrawerCloseListener {
    void onDrawerClosed();
}
