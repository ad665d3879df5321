/*
 * Stand-in for the Android Support Library's design CoordinatorLayout, which no registry here serves.
 * SmartRefreshLayout 2.x (served) only asks whether its content sits in one; the app has none.
 */
package android.support.design.widget;

import android.content.Context;
import android.view.ViewGroup;

public abstract class CoordinatorLayout extends ViewGroup {
    public CoordinatorLayout(Context context) {
        super(context);
    }
}
