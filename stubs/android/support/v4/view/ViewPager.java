/*
 * Stand-in for the Android Support Library class of this name, which no registry here serves.
 * SmartRefreshLayout 2.x (served) was built against it; this hands on to AndroidX.
 */
package android.support.v4.view;

import android.content.Context;
import android.view.ViewGroup;

/** No view of the app is one: the refresh layout only asks whether its content is a ViewPager. */
public abstract class ViewPager extends ViewGroup {
    public ViewPager(Context context) {
        super(context);
    }
}
