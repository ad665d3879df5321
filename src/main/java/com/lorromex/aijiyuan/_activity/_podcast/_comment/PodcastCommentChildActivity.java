/*
 * Shows one comment and its replies: start passes a news id and the parent CommentBean through the
 * Intent, initData reads them back, and loadData asks the presenter for the current page of
 * replies to that comment. The parent comment is drawn as the list header, rebuilt on each first
 * page. A logged-in user can post a reply through a CommentDialog, delete a reply after
 * confirming, and jump between the top and bottom of the list. Each lifecycle callback is wrapped
 * in matching begin and end monitor calls.
 */
package com.lorromex.aijiyuan._activity._podcast._comment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lorromex.aijiyuan._activity._login.LoginActivity;
import com.lorromex.aijiyuan._activity._news._comment.CommentChildAdapter;
import com.lorromex.aijiyuan._activity._news._details.CommentBean;
import com.lorromex.aijiyuan._activity._news._details.CommentDialog;
import com.wangsu.apm.agent.impl.instrumentation.cub.WsActionMonitor;
import com.wangsu.apm.agent.impl.instrumentation.cub.WsAppMonitor;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.veldazo.library.base.BaseApplication;
import com.veldazo.library.base.BaseRefreshActivity;
import com.veldazo.library.helper.ImageLoader;
import com.garveto.news.shangcai.R;

import java.util.List;

@ModuleAnnotation("APP")
public class PodcastCommentChildActivity extends BaseRefreshActivity<CommentBean, PodcastCommentPresenter> implements
        PodcastCommentView, BaseQuickAdapter.OnItemChildClickListener {

    CommentChildAdapter commentAdapter;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.recyclerView)
    RecyclerView rvComment;

    /**
     * Both come from the launching Intent in initData and must be set before loadData or
     * createHeaderView run, since both dereference comment.
     */
    private String newsId;
    private CommentBean comment;

    /**
     * Records which end toggleSort jumped to last; false means the top.
     */
    private boolean scrolledToBottom = false;

    private View createHeaderView() {
        // Inflated without a parent because the adapter attaches it as a header row.
        View view = LayoutInflater.from(this).inflate(R.layout.item_comment_header, null, false);
        TextView tvUsername = view.findViewById(R.id.tv_username);
        ImageView ivAvatar = view.findViewById(R.id.iv_avatar);
        TextView tvContent = view.findViewById(R.id.tv_content);
        TextView tvTime = view.findViewById(R.id.tv_time);
        tvUsername.setText(comment.getUserName());
        ImageLoader.loadAvatar(comment.getHeadPath(), ivAvatar);
        tvContent.setText(comment.getContent());
        tvTime.setText(comment.getCreateTime());
        return view;
    }

    private void setupRecyclerView() {
        rvComment.setLayoutManager(new LinearLayoutManager(this));
        commentAdapter = new CommentChildAdapter();
        commentAdapter.setOnItemChildClickListener(this);
        rvComment.setAdapter(commentAdapter);
    }

    private void toggleSort() {
        // Alternates on each press: the first goes to the last adapter position, the next back to
        // 0, and so on.
        if (scrolledToBottom) {
            scrolledToBottom = false;
            rvComment.scrollToPosition(0);
        } else {
            scrolledToBottom = true;
            rvComment.scrollToPosition(commentAdapter.getItemCount() - 1);
        }
    }

    /**
     * The extra keys must match those read in initData; the CommentBean is read back there with
     * getSerializableExtra.
     */
    public static void start(Context context, String newsId, CommentBean comment) {
        Intent intent = new Intent(context, PodcastCommentChildActivity.class);
        intent.putExtra("newsID", newsId);
        intent.putExtra("commentBean", comment);
        context.startActivity(intent);
    }

    @Override
    public void initPresenter() {
        presenter = new PodcastCommentPresenter();
    }

    @Override
    public void initData() {
        newsId = getIntent().getStringExtra("newsID");
        comment = (CommentBean) getIntent().getSerializableExtra("commentBean");
    }

    /**
     * Asks for the replies page given by the inherited pageIndex, keyed by the parent comment's id
     * and the news id.
     */
    @Override
    protected void loadData() {
        // 加载评论
        presenter.loadComments(pageIndex, comment.getCommentId(), newsId);
    }

    @Override
    public void showError(int errCode, String msg) {
        // Only shows the message as a toast; unlike showLoadError it does not touch the list's
        // refresh or load-more state.
        showToast(msg);
    }

    @Override
    public void finishRefresh() {
        // Ends the pull-to-refresh animation on the refresh layout set up in initView.
        refreshLayout.finishRefresh();
    }

    @Override
    public void showComments(List<CommentBean> commentList) {
        // On the first page the header is removed and re-added, so a pull-to-refresh never stacks
        // a second copy of the parent comment.
        if (pageIndex == 1) {
            commentAdapter.removeAllHeaderView();
            commentAdapter.addHeaderView(createHeaderView());
        }
        handleLoadSuccess(commentAdapter, commentList);
    }

    @Override
    public void showLoadError(int errorCode, String msg) {
        handleLoadError(commentAdapter, errorCode, msg);
    }

    @Override
    public void removeComment(int position) {
        // position is a data index; the header rows are added back to get the adapter position,
        // e.g. with one header, data index 2 is adapter row 3.
        commentAdapter.getData().remove(position);
        commentAdapter.notifyItemRemoved(position + commentAdapter.getHeaderLayoutCount());
    }

    @OnClick({R.id.tv_comment, R.id.iv_comment, R.id.iv_back1})
    public void onClick(View v) {
        WsActionMonitor.onClickEventEnter(this,
                "com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity", v);
        int id = v.getId();
        if (id == R.id.iv_back1) {
            onBackPressed();
        } else if (id == R.id.iv_comment) {
            // The comment icon here only jumps the list between its two ends.
            toggleSort();
        } else if (id == R.id.tv_comment) {
            // An empty token means the user is not logged in: open login and close the monitor
            // span before the early return so enter and exit stay paired.
            if (BaseApplication.getInstance().getToken().length() == 0) {
                LoginActivity.start(this);
                WsActionMonitor.onClickEventExit(this);
                return;
            }
            CommentDialog commentDialog = new CommentDialog("优质评论将会被优先展示", new CommentDialog.CommentSubmitListener() {
                @Override
                public void onSubmit(String comment) {
                    showLoading();
                    hideKeyboard();
                    // The callback's parameter shadows the comment field, so the parent comment is
                    // reached through the outer this; its id makes the new post a reply to it.
                    presenter.postComment(newsId, PodcastCommentChildActivity.this.comment.getCommentId(), comment);
                }
            });
            commentDialog.show(getSupportFragmentManager(), "commentList");
        }
        WsActionMonitor.onClickEventExit(this);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Only a reply's delete button reacts, and the request goes out only after the user
        // confirms in the dialog.
        if (view.getId() == R.id.tv_delete) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("确认删除评论？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            WsActionMonitor.dialogOnClickEventEnter(this,
                                    "com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity$2", dialogInterface, i);
                            showLoading();
                            // position indexes the adapter's data here, the same meaning
                            // removeComment gives it.
                            presenter.deleteComment(commentAdapter.getItem(position).getCommentId(), position);
                            WsActionMonitor.dialogOnClickEventExit(this);
                        }
                    }).create().show();
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        customTitleBar = true;
        ivBack.setImageResource(R.drawable.fork);
        setTitleText("热门评论");
        initRefreshLayout(R.id.refreshLayout);
        setupRecyclerView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_news_comment_child;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Each lifecycle override brackets the super call between begin and end monitor calls, so
        // the monitor sees where the callback starts and ends.
        WsAppMonitor.activityOnCreateBegin(this,
                "com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity", bundle);
        super.onCreate(bundle);
        WsAppMonitor.activityOnCreateEnd(this);
    }

    @Override
    public void onDestroy() {
        WsAppMonitor.activityOnDestroyBegin(this,
                "com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity");
        super.onDestroy();
        WsAppMonitor.activityOnDestroyEnd(this);
    }

    @Override
    public void onPause() {
        WsAppMonitor.activityOnPauseBegin(this,
                "com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity");
        super.onPause();
        WsAppMonitor.activityOnPauseEnd(this);
    }

    @Override
    public void onRestart() {
        WsAppMonitor.activityOnRestartBegin(this,
                "com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity");
        super.onRestart();
        WsAppMonitor.activityOnRestartEnd(this);
    }

    @Override
    public void onResume() {
        WsAppMonitor.activityOnResumeBegin(this,
                "com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity");
        super.onResume();
        WsAppMonitor.activityOnResumeEnd(this);
    }

    @Override
    public void onStart() {
        WsAppMonitor.activityOnStartBegin(this,
                "com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity");
        super.onStart();
        WsAppMonitor.activityOnStartEnd(this);
    }

    @Override
    public void onStop() {
        WsAppMonitor.activityOnStopBegin(this,
                "com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity");
        super.onStop();
        WsAppMonitor.activityOnStopEnd(this);
    }
}
