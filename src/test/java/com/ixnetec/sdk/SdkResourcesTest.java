package com.ixnetec.sdk;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkResourcesTest {

    @Test
    public void dialogLayoutCarriesTheIdsTheSdkHolds() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R$style.ThemeIxnetecDialog);
        View root = LayoutInflater.from(context).inflate(R$layout.activity_ixnetec_custom_dialog, null);
        for (int id : new int[]{R$id.ll_content, R$id.iv_pic, R$id.gif_pic, R$id.text,
                R$id.btn_left, R$id.btn_midline, R$id.btn_right}) {
            assertNotNull(Integer.toHexString(id), root.findViewById(id));
        }
    }
}
