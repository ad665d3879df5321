/*
 * Stand-in for the Android Support Library class of this name, which no registry here serves.
 * SmartRefreshLayout 2.x (served) was built against it; this hands on to AndroidX.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

/** The app uses AndroidX RecyclerView: the refresh layout only asks whether its content is this one before a fling. */
public abstract class RecyclerView extends ViewGroup {
    public RecyclerView(Context context) {
        super(context);
    }

    public abstract boolean fling(int velocityX, int velocityY);
}
