/*
 * Stand-in for the Android Support Library class of this name, which no registry here serves.
 * SmartRefreshLayout 2.x (served) was built against it; this hands on to AndroidX.
 */
package android.support.v4.view;

public class ViewCompat extends androidx.core.view.ViewCompat {
    protected ViewCompat() {
    }
}
