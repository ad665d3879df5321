/*
 * Dialog fragment that collects one comment text and hands it to a caller-supplied listener. The
 * hint and listener are fixed at construction. The submit view passes the current text to the
 * listener and then dismisses the dialog.
 */
package com.lorromex.aijiyuan._activity._news._details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garveto.news.shangcai.R;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 写评论的对话框
 */
@ModuleAnnotation("APP")
public class CommentDialog extends DialogFragment {
    private final String hint;
    private final CommentSubmitListener listener;

    /** 旋转或进程恢复时由 FragmentManager 重建：提交没有去处，对话框随即关闭 */
    public CommentDialog() {
        this(null, null);
    }

    public CommentDialog(String hint, CommentSubmitListener listener) {
        this.hint = hint;
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instances built with a listener skip this and stay open until the text is submitted or
        // the dialog is cancelled normally.
        if (listener == null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_comment, container, false);
        EditText input = view.findViewById(R.id.et_comment);
        // A null hint, as the no-argument constructor gives, just leaves the field without a hint.
        input.setHint(hint);
        view.findViewById(R.id.tv_submit).setOnClickListener(v -> {
            // The text is passed as typed, including an empty string; any check on it is up to the
            // listener.
            listener.onSubmit(input.getText().toString());
            dismiss();
        });
        return view;
    }

    @ModuleAnnotation("APP")
    public interface CommentSubmitListener {
        void onSubmit(String comment);
    }
}
