/*
 * Butter Knife binding for PodcastFragment: the constructor looks up the required recyclerView in
 * the given source view and stores it on the fragment, and unbind clears that field along with the
 * stored target.
 */
package com.lorromex.aijiyuan._activity._podcast;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.garveto.news.shangcai.R;

@ModuleAnnotation("APP")
public class PodcastFragment_ViewBinding implements Unbinder {

    private PodcastFragment target;

    @UiThread
    public PodcastFragment_ViewBinding(PodcastFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PodcastFragment target = this.target;
        // A second unbind fails loudly instead of silently doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.recyclerView = null;
    }
}
