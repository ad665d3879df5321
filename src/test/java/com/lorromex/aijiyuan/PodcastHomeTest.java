/*
 * Drives the podcast home screen in MainActivity under Robolectric against a NewsApiServer
 * listening on the port of the app's api_base_url. Before each test, launch starts a new server
 * and activity and keeps laying out the window until a description and an avatar are both shown.
 * After each test, stop shuts the server and halts the AudioPlayer. Tests read texts by id and
 * occurrence through AppTestSupport.find, click rows or logos, and open the next screen from the
 * intent the activity shadow records. They then wait on the server's request log, the refresh
 * state or the latest toast.
 */
package com.lorromex.aijiyuan;

import static com.lorromex.aijiyuan.AppTestSupport.drag;
import static com.lorromex.aijiyuan.AppTestSupport.find;
import static com.lorromex.aijiyuan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garveto.news.shangcai.R;
import com.lorromex.aijiyuan._activity._podcast._program.PodcastProgramActivity;
import com.lorromex.aijiyuan._activity._podcast._type.PodcastTypeActivity;
import com.lorromex.aijiyuan.stub.NewsApiServer;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.veldazo.library.utils.player.AudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastHomeTest {
    private NewsApiServer server;
    private MainActivity activity;
    private View root;

    @Before
    public void launch() throws Exception {
        // The server must be listening before the activity is built, because the home screen asks
        // for its data as soon as it starts.
        server = AppTestSupport.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // Data arrives asynchronously. Waiting for both a description and an avatar means the
        // programme rows and the station logos are bound before any test indexes into them.
        waitFor(root, () -> find(root, R.id.tv_des, 0) != null && find(root, R.id.iv_avatar, 0) != null);
    }

    @After
    public void stop() {
        server.stop();
        // AudioPlayer is reached through getInstance on the application rather than on the
        // activity, so it is stopped here explicitly before the next test.
        AudioPlayer.getInstance(RuntimeEnvironment.getApplication()).stop();
    }

    /**
     * The index counts views with this id in depth-first order across the whole window. If there
     * is no such view, the cast result is null and the test fails with a NullPointerException.
     */
    private static String text(View root, int id, int index) {
        return ((TextView) find(root, id, index)).getText().toString();
    }

    @Test
    public void launchShowsBroadcastTypesProgrammesAndVideos() throws Exception {
        assertEquals("中国之声", text(root, R.id.tv_name, 0));
        // Index 3 is the type row's heading, because the three tv_title views before it belong to
        // other sections of the home screen.
        assertEquals("新闻资讯", text(root, R.id.tv_title, 3));
        assertEquals("新闻早班车", text(root, R.id.tv_name, 1));
        assertEquals("每天清晨十五分钟，听遍天下大事。", text(root, R.id.tv_des, 0));
        RecyclerView videos = activity.findViewById(R.id.rv_videos);
        assertEquals(3, videos.getAdapter().getItemCount());
        // The request log holds method and path strings, so an exact match shows the home data was
        // fetched from this endpoint.
        assertTrue(server.getRequests().contains("GET /api/podcast/index"));
    }

    private DataSource stream(int station) {
        // Gives the same DataSource the app builds for a station: the server base URL plus
        // streams/<n>.mp3.
        return DataSource.toDataSource(server.getBaseUrl() + "streams/" + station + ".mp3");
    }

    @Test
    public void playButtonPlaysTheMiddleStationAndALogoTapSwitches() throws Exception {
        for (int station = 1; station <= 3; station++) {
            // ShadowMediaPlayer can only prepare sources it has media info for. Each stream is
            // declared 60000 ms long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(stream(station), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded, so the last one's data source shows which station
        // is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        find(root, R.id.iv_play, 0).performClick();
        // The play button turns selected once playback has started.
        waitFor(root, () -> find(root, R.id.iv_play, 0).isSelected());
        assertTrue(AudioPlayer.getInstance(activity).isPlaying());
        // 中国之声 streams station 1
        assertEquals(stream(1), shadowOf(players.get(players.size() - 1)).getDataSource());

        // the carousel is endless: the logo after the middle one is the second station
        RecyclerView carousel = (RecyclerView) find(root, R.id.recyclerView, 1);
        // The adapter is much larger than the station list. With a count of 900, for example,
        // middle is 450, and the logo at 451 is the station after the one shown there.
        int middle = carousel.getAdapter().getItemCount() / 2;
        // findViewHolderForAdapterPosition returns null for an item that is not laid out, so this
        // relies on the logo next to the middle one being on screen.
        carousel.findViewHolderForAdapterPosition(middle + 1).itemView.findViewById(R.id.iv_avatar).performClick();
        assertEquals(stream(2), shadowOf(players.get(players.size() - 1)).getDataSource());
        assertEquals("经济之声", text(root, R.id.tv_name, 0));
    }

    @Test
    public void typeRowOpensTheTypeScreenWithItsProgrammes() throws Exception {
        ((View) find(root, R.id.tv_title, 3).getParent()).performClick();
        // Robolectric records the intent but does not open the screen, so the test builds the
        // target activity from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastTypeActivity.class.getName(), intent.getComponent().getClassName());
        PodcastTypeActivity typeScreen = Robolectric.buildActivity(PodcastTypeActivity.class, intent).setup().get();
        View typeRoot = typeScreen.getWindow().getDecorView();
        // Index 2 only exists once the type screen has bound at least three programmes from the
        // server.
        waitFor(typeRoot, () -> find(typeRoot, R.id.tv_name, 2) != null);
        assertEquals("新闻资讯", text(typeRoot, R.id.tv_title, 0));
        assertEquals("科技前沿", text(typeRoot, R.id.tv_name, 2));
        ((View) find(typeRoot, R.id.tv_name, 0).getParent()).performClick();
        assertEquals(PodcastProgramActivity.class.getName(),
                shadowOf(typeScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void programmeOpensTheProgrammeScreen() throws Exception {
        ((View) find(root, R.id.tv_des, 1).getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastProgramActivity.class.getName(), intent.getComponent().getClassName());
        PodcastProgramActivity programScreen = Robolectric.buildActivity(PodcastProgramActivity.class, intent).setup().get();
        View programRoot = programScreen.getWindow().getDecorView();
        // The description view exists before the data arrives, so the wait is for non-empty text,
        // not for the view.
        waitFor(programRoot, () -> text(programRoot, R.id.tv_des, 0).length() > 0);
        assertEquals("财经观察", text(programRoot, R.id.tv_title, 0));
        assertEquals("解读一周经济热点与市场走势。", text(programRoot, R.id.tv_des, 0));
    }

    @Test
    public void eachPullDownReloadsAndAFailureShowsTheMessage() throws Exception {
        SmartRefreshLayout refresh = (SmartRefreshLayout) find(root, R.id.refreshLayout, 0);
        for (int pull = 1; pull <= 2; pull++) {
            // Requests are counted before each pull, so the wait needs a new index request rather
            // than the one sent at launch.
            long before = server.getRequests().stream().filter("GET /api/podcast/index"::equals).count();
            drag(refresh, 600);
            // The wait also requires RefreshState.None, so the second drag starts on an idle
            // layout instead of one still finishing the first refresh.
            waitFor(root, () -> server.getRequests().stream().filter("GET /api/podcast/index"::equals).count() > before
                    && refresh.getState() == RefreshState.None);
        }

        // Once the server is stopped, the next pull cannot connect and the app shows its network
        // error toast.
        server.stop();
        drag(refresh, 600);
        waitFor(root, () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        // The failed reload leaves the earlier data on screen.
        assertEquals("中国之声", text(root, R.id.tv_name, 0));
    }

    @Test
    public void unknownTypeShowsTheServersMessage() throws Exception {
        // Type id "9" is one the server rejects, and its error text is expected back as a toast.
        PodcastTypeActivity.start(activity, "9", "无");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(PodcastTypeActivity.class, intent).setup();
        waitFor(null, () -> "分类不存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
