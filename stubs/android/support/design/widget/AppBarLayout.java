/*
 * Stand-in for the Android Support Library's design AppBarLayout, which no registry here serves.
 * SmartRefreshLayout 2.x (served) only looks for one inside a CoordinatorLayout; the app has neither.
 */
package android.support.design.widget;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class AppBarLayout extends LinearLayout {
    public AppBarLayout(Context context) {
        super(context);
    }

    public abstract void addOnOffsetChangedListener(OnOffsetChangedListener listener);

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }
}
