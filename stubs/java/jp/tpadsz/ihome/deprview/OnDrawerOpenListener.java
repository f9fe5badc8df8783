/* Stand-in for the jp.tpadsz.ihome view library: called when the drawer has opened. */
package jp.tpadsz.ihome.deprview;

public interface OnDrawerOpenListener {
    void onDrawerOpened();
}
