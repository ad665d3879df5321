/*
 * Starts the news server, then the AVP cloud after AvpTestSupport.freshProcess, then the Wxgz
 * server. It then opens MainActivity and prints every title, name and description shown on the
 * home screen, followed by the requests and reports each server received. Apart from its waits it
 * asserts nothing. All three servers are stopped in finally, even when a wait fails.
 */
package com.lorromex.aijiyuan;

import static com.lorromex.aijiyuan.AppTestSupport.find;
import static com.lorromex.aijiyuan.AppTestSupport.waitFor;

import android.view.View;
import android.widget.TextView;

import com.garveto.news.shangcai.R;
import com.baidu.security.AvpTestSupport;
import com.baidu.security.stub.AvpCloudServer;
import com.ixnetec.sdk.stub.WxgzServer;
import com.lorromex.aijiyuan.stub.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric against the stand-in news and Wxgz servers and the AVP cloud, and prints
 * what the home screen shows and what the servers received.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        NewsApiServer server = AppTestSupport.startServer();
        AvpTestSupport.freshProcess(RuntimeEnvironment.getApplication());
        AvpCloudServer avp = AvpTestSupport.startCloud(RuntimeEnvironment.getApplication());
        // startWxgzServer reruns the application's onCreate, and here that happens after the news
        // server and the AVP cloud are already listening.
        WxgzServer wxgz = AppTestSupport.startWxgzServer();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            waitFor(root, () -> find(root, R.id.tv_des, 0) != null);
            System.out.println("== " + activity.getString(R.string.app_name) + " ==");
            for (int id : new int[]{R.id.tv_title, R.id.tv_name, R.id.tv_des}) {
                // Walks occurrences 0, 1, 2 and so on of each id, stopping at the first index find
                // cannot reach.
                for (int i = 0; find(root, id, i) != null; i++) {
                    System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                            + ((TextView) find(root, id, i)).getText());
                }
            }
            System.out.println("server received: " + server.getRequests());
            // A Wxgz event-10 report and an AVP scan request can arrive after the home screen has
            // loaded, so both are awaited before the logs are printed.
            waitFor(null, () -> !wxgz.reports(10).isEmpty() && !avp.requests("v3/security/scan").isEmpty());
            for (WxgzServer.Report report : wxgz.getReports()) {
                System.out.println("Wxgz server received: " + report);
            }
            for (AvpCloudServer.Request request : avp.getRequests()) {
                System.out.println("AVP cloud received: " + request.method + " " + request.path + " " + request.status);
            }
        } finally {
            avp.stop();
            wxgz.stop();
            server.stop();
        }
    }
}
