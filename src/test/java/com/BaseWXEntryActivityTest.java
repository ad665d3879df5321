/*
 * Checks under Robolectric that a WeChat SDK authorization reply reaches the app's entry activity
 * when addressed as the SDK addresses it. The activity should then post the returned code on the
 * default EventBus and finish. The test class subscribes itself to the bus for the length of the
 * test and collects every String event, so the assertion sees exactly what was posted.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.garveto.news.huangkeda.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseWXEntryActivityTest {
    /**
     * Filled on the thread EventBus delivers on. With the default posting mode that is the test
     * thread, during setup().
     */
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    @Test
    public void authResponseFromWeChatReachesTheEntryHandsOnItsCodeAndFinishes() throws Exception {
        // WeChat answers the app that asked at <its package name>.wxapi.WXEntryActivity
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent().setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Proves the manifest declares the conventional name and that it maps to this class.
        // Without a declaration, entry is null and the next line throws.
        assertEquals(WXEntryActivity.class.getName(), entry.activityInfo.name);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "CODE123";
        Bundle extras = new Bundle();
        // The response's fields are written into the extras the way the SDK serializes them, so
        // the activity decodes a real SendAuth.Resp.
        resp.toBundle(extras);
        int sdkVersion = 638058496;
        // The _mmessage extras form the envelope the SDK checks before passing the response on.
        // The checksum is computed from the same content, version and package values, so a change
        // to any of them must also go into the a.a call.
        intent.putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", "c")
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a("c", sdkVersion, "com.tencent.mm"));
        // Registered before the activity is built because the event arrives during setup().
        // Unregistering in finally keeps this instance off the shared default bus for later tests.
        EventBus.getDefault().register(this);
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // Exactly one event, carrying the WX_CODE: prefix and the code set above.
            assertEquals(List.of("WX_CODE:CODE123"), events);
            assertTrue(activity.isFinishing());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
