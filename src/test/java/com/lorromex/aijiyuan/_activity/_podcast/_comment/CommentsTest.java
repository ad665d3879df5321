/*
 * Tests the replies screen, PodcastCommentChildActivity, reached the way a reader reaches it.
 * Setup opens PodcastProgramActivity for podcast 11, taps the first comment, builds the replies
 * activity from the intent this records and waits for a first page of ten replies. The fields
 * program, repliesController, replies and root are shared, and openReplies overwrites them, so a
 * test that opens another row afterwards works on the new screen. Tests sign in by storing a
 * server-issued token or by going through LoginActivity. They page with finger drags on the
 * SmartRefreshLayout and read the results from the adapter, the server's request log and toasts.
 */
package com.lorromex.aijiyuan._activity._podcast._comment;

import static com.lorromex.aijiyuan.AppTestSupport.drag;
import static com.lorromex.aijiyuan.AppTestSupport.find;
import static com.lorromex.aijiyuan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.garveto.news.shangcai.R;
import com.lorromex.aijiyuan.AppTestSupport;
import com.lorromex.aijiyuan.MainActivity;
import com.lorromex.aijiyuan._activity._login.LoginActivity;
import com.lorromex.aijiyuan._activity._podcast._program.PodcastProgramActivity;
import com.lorromex.aijiyuan.stub.NewsApiServer;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.veldazo.library.base.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private NewsApiServer server;
    private PodcastProgramActivity program;
    /**
     * The controller is kept so that a test can recreate the replies activity, which replaces the
     * instance held in replies.
     */
    private ActivityController<PodcastCommentChildActivity> repliesController;
    private PodcastCommentChildActivity replies;
    private View root;
    /**
     * Text of the first programme comment, which the replies screen must repeat as its header.
     */
    private String parentContent;

    @Before
    public void openRepliesFromTheProgramme() throws Exception {
        server = AppTestSupport.startServer();
        Intent toProgram = new Intent(RuntimeEnvironment.getApplication(), PodcastProgramActivity.class)
                .putExtra("podcastId", "11");
        program = Robolectric.buildActivity(PodcastProgramActivity.class, toProgram).setup().get();
        View programRoot = program.getWindow().getDecorView();
        // Waiting for index 1 makes sure both comment rows exist, because one test later opens row
        // 1.
        waitFor(programRoot, () -> find(programRoot, R.id.tv_content, 1) != null);
        parentContent = text(programRoot, R.id.tv_content, 0);
        openReplies(0);
        // Ten replies is one full first page from the server.
        waitFor(root, () -> replies.commentAdapter.getData().size() == 10);
    }

    /** Taps the programme's comment in that row and opens the replies screen it starts. */
    private void openReplies(int row) {
        View programRoot = program.getWindow().getDecorView();
        ((View) find(programRoot, R.id.tv_content, row).getParent()).performClick();
        Intent toReplies = shadowOf(program).getNextStartedActivity();
        // The replies screen receives the programme id under the extra key newsID.
        assertEquals("11", toReplies.getStringExtra("newsID"));
        repliesController = Robolectric.buildActivity(PodcastCommentChildActivity.class, toReplies).setup();
        replies = repliesController.get();
        root = replies.getWindow().getDecorView();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String text(View root, int id, int index) {
        return ((TextView) find(root, id, index)).getText().toString();
    }

    private void signIn(String userId) {
        // server.login returns a token the server accepts. Setting it together with the user id
        // gives a signed-in session without the login screen.
        BaseApplication.getInstance().setToken(server.login(userId));
        BaseApplication.getInstance().setUserId(userId);
    }

    /** Pulls the replies by finger (up for a negative dy) and waits until the layout is idle again. */
    private void pull(int dy) throws Exception {
        SmartRefreshLayout layout = replies.findViewById(R.id.refreshLayout);
        drag(layout, dy);
        // Waiting for RefreshState.None keeps consecutive drags from overlapping a load or refresh
        // still in progress.
        waitFor(root, () -> layout.getState() == RefreshState.None);
    }

    /** Pulls again while the list only scrolls, at most three times, until the condition holds. */
    private void pullUntil(int dy, BooleanSupplier condition) throws Exception {
        // A drag can scroll the list without triggering a load. The loop retries at most three
        // times and stops as soon as the condition holds, and the assert after it fails if it
        // never does.
        for (int pull = 0; pull < 3 && !condition.getAsBoolean(); pull++) {
            pull(dy);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long requestsFor(String page) {
        // Counts logged requests containing the fragment, for example every request with
        // pageIndex=3, whatever else is in them.
        return server.getRequests().stream().filter(r -> r.contains(page)).count();
    }

    @Test
    public void repliesShowTheParentAndPageByPage() throws Exception {
        assertEquals("热门评论", text(root, R.id.tv_title, 0));
        assertEquals(parentContent, text(root, R.id.tv_content, 0));
        // The second page adds two replies, so the list grows from 10 to 12.
        pullUntil(-600, () -> replies.commentAdapter.getData().size() == 12);
        pullUntil(-600, () -> requestsFor("pageIndex=3") == 1);
        // the empty page ends the list: another pull asks for nothing
        pull(-600);
        // After the empty third page, a further pull must not request page 4.
        assertEquals(0, requestsFor("pageIndex=4"));
        assertEquals(12, replies.commentAdapter.getData().size());
        // Pulling down refreshes the list back to the first page of ten.
        pullUntil(600, () -> replies.commentAdapter.getData().size() == 10);
    }

    @Test
    public void aShortReplyListEndsQuietlyWhenPulledUp() throws Exception {
        openReplies(1);
        // Setup loaded the replies for row 0, so this waits for the first request for comment c2,
        // which belongs to row 1.
        waitFor(root, () -> requestsFor("commentId=c2") == 1);
        pull(-600);
        waitFor(root, () -> requestsFor("commentId=c2") == 2);
        pull(-600);
        // After the second request, a further pull up sends nothing, so the short list has ended.
        assertEquals(2, requestsFor("commentId=c2"));
        assertTrue(!replies.isFinishing());
    }

    @Test
    public void signedOutCommentOpensLoginAndAWrongEntrySignsNoOneIn() throws Exception {
        // While signed out, the comment button opens LoginActivity instead of the input dialog.
        find(root, R.id.tv_comment, 0).performClick();
        Intent intent = shadowOf(replies).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("小王");
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        login.findViewById(R.id.tv_login).performClick();
        waitFor(null, () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the token empty.
        assertEquals("", BaseApplication.getInstance().getToken());

        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.tv_login).performClick();
        waitFor(null, login::isFinishing);
        // A successful login stores the user id in the user preferences file, which is where it is
        // read from here.
        assertEquals("u1", BaseApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).getString("userId", ""));
    }

    @Test
    public void signedInReplyIsPostedAndShown() throws Exception {
        signIn("u1");
        find(root, R.id.tv_comment, 0).performClick();
        // Idling lets the fragment transaction commit, so the dialog can be found by its
        // commentList tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) replies.getSupportFragmentManager().findFragmentByTag("commentList");
        EditText input = dialog.getDialog().findViewById(R.id.et_comment);
        assertEquals("优质评论将会被优先展示", input.getHint().toString());
        input.setText("说得好");
        dialog.getDialog().findViewById(R.id.tv_submit).performClick();
        // The posted reply appears as the first item in the adapter.
        waitFor(root, () -> "说得好".equals(replies.commentAdapter.getData().get(0).getContent()));
    }

    @Test
    public void rotationWithTheCommentDialogOpenRecreatesTheScreen() {
        signIn("u1");
        find(root, R.id.tv_comment, 0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        repliesController.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After recreation the new activity has no commentList fragment, so the dialog is not
        // restored.
        assertNull(repliesController.get().getSupportFragmentManager().findFragmentByTag("commentList"));
    }

    private void confirmDeleteOfRow(int row) throws Exception {
        // The row index counts delete buttons in depth-first order, the same way
        // AppTestSupport.find counts.
        find(root, R.id.tv_delete, row).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ownReplyIsDeletedAndAnotherUsersIsRefused() throws Exception {
        signIn("u1");
        // In the server's data, row 1 belongs to u1 and row 0 belongs to another user.
        String own = replies.commentAdapter.getData().get(1).getCommentId();
        confirmDeleteOfRow(1);
        // Deleting your own reply removes it from the adapter: 10 becomes 9.
        waitFor(root, () -> replies.commentAdapter.getData().size() == 9);
        assertTrue(replies.commentAdapter.getData().stream().noneMatch(c -> c.getCommentId().equals(own)));

        confirmDeleteOfRow(0);
        waitFor(root, () -> "只能删除自己的评论".equals(ShadowToast.getTextOfLatestToast()));
        // A refused delete leaves all nine rows, and the confirmation dialog is closed.
        assertEquals(9, replies.commentAdapter.getData().size());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void jumpToTheLastReplyAndBackThenLeave() throws Exception {
        LinearLayoutManager manager = (LinearLayoutManager) replies.rvComment.getLayoutManager();
        find(root, R.id.iv_comment, 0).performClick();
        // The first tap on the comment icon scrolls to the last reply, and the second tap scrolls
        // back to the top.
        waitFor(root, () -> manager.findLastVisibleItemPosition() == replies.commentAdapter.getItemCount() - 1);
        find(root, R.id.iv_comment, 0).performClick();
        waitFor(root, () -> manager.findFirstVisibleItemPosition() == 0);
        find(root, R.id.iv_back1, 0).performClick();
        assertTrue(replies.isFinishing());
    }

    @Test
    public void expiredSessionOpensLoginFromTheRunningApp() throws Exception {
        // A running MainActivity is needed because the check below reads the login intent from its
        // shadow.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server does not accept this token, so posting fails as an expired session and the
        // app clears the token.
        BaseApplication.getInstance().setToken("expired");
        find(root, R.id.tv_comment, 0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) replies.getSupportFragmentManager().findFragmentByTag("commentList");
        ((EditText) dialog.getDialog().findViewById(R.id.et_comment)).setText("还在吗");
        dialog.getDialog().findViewById(R.id.tv_submit).performClick();
        waitFor(null, () -> "".equals(BaseApplication.getInstance().getToken()));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The activity may have started other screens first, so recorded intents are skipped until
        // the login one appears.
        while (intent != null && !LoginActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
