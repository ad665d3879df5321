/*
 * Stand-in for the Android Support Library class of this name, which no registry here serves.
 * SmartRefreshLayout 2.x (served) was built against it; this hands on to AndroidX.
 */
package android.support.v4.widget;

import android.content.Context;
import android.widget.FrameLayout;

/** No view of the app is one: the refresh layout only asks whether its content is one before a fling. */
public abstract class NestedScrollView extends FrameLayout {
    public NestedScrollView(Context context) {
        super(context);
    }

    public abstract void fling(int velocityY);
}
