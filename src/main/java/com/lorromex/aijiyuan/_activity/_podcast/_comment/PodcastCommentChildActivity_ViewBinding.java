/*
 * Butter Knife binding for PodcastCommentChildActivity: the constructor finds the back image and
 * the list and stores them on the activity, then hooks tv_comment, iv_comment and iv_back1 to the
 * activity's onClick through debouncing listeners. unbind reverses this: it clears the activity's
 * fields, removes each listener and drops the stored views.
 */
package com.lorromex.aijiyuan._activity._podcast._comment;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.garveto.news.shangcai.R;

@ModuleAnnotation("APP")
public class PodcastCommentChildActivity_ViewBinding implements Unbinder {
    private PodcastCommentChildActivity target;

    /**
     * Kept only so unbind can detach the listeners it set.
     */
    private View tvCommentView;
    private View ivCommentView;
    private View ivBackView;

    @UiThread
    public PodcastCommentChildActivity_ViewBinding(PodcastCommentChildActivity target, View source) {
        this.target = target;

        View view;
        target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
        target.rvComment = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'rvComment'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.tv_comment, "method 'onClick'");
        tvCommentView = view;
        // DebouncingOnClickListener drops a click that arrives before the previous one has been
        // handled, so a quick double tap reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_comment, "method 'onClick'");
        ivCommentView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_back1, "method 'onClick'");
        ivBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        PodcastCommentChildActivity target = this.target;
        // Unbinding twice throws, because the first call already nulled the target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.ivBack = null;
        target.rvComment = null;

        // Listeners are removed before the references are dropped, so the views no longer point
        // back at the activity.
        tvCommentView.setOnClickListener(null);
        tvCommentView = null;
        ivCommentView.setOnClickListener(null);
        ivCommentView = null;
        ivBackView.setOnClickListener(null);
        ivBackView = null;
    }
}
