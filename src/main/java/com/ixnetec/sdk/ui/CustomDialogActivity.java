package com.ixnetec.sdk.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnetec.sdk.R$id;
import com.ixnetec.sdk.R$layout;
import com.ixnetec.sdk.entity.Incident;
import com.ixnetec.sdk.entity.StrategyBean;
import com.lorvebex.sea.ProtectionState;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.xutils.image.ImageDecoder;

import java.io.File;

/**
 * 以对话框形式展示服务端下发的策略
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CustomDialogActivity extends Activity {
    public static final String EXTRA_STRATEGY = "StrategyBean";
    public static final String EXTRA_IMAGE = "imageFile";

    private GifView2 gifView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.activity_ixnetec_custom_dialog);
        StrategyBean strategy = getIntent().getParcelableExtra(EXTRA_STRATEGY);
        if (strategy == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R$id.text)).setText(strategy.msgContent);

        ImageView imageView = findViewById(R$id.iv_pic);
        gifView = findViewById(R$id.gif_pic);
        String path = getIntent().getStringExtra(EXTRA_IMAGE);
        File image = path == null ? null : new File(path);
        imageView.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        if (image != null && image.exists()) {
            if (ImageDecoder.isGif(image)) {
                gifView.setImage(image);
                gifView.attach();
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
                imageView.setVisibility(View.VISIBLE);
            }
        }

        boolean left = bindButton(R$id.btn_left, strategy.leftButton);
        boolean right = bindButton(R$id.btn_right, strategy.rightButton);
        findViewById(R$id.btn_midline).setVisibility(left && right ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (gifView != null) {
            gifView.destroy();
        }
        super.onDestroy();
    }

    // 绑定按钮文字与点击动作，返回按钮是否显示
    private boolean bindButton(int id, final Incident incident) {
        TextView button = findViewById(id);
        if (incident == null) {
            button.setVisibility(View.GONE);
            return false;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(incident.buttonName);
        button.setOnClickListener(v -> {
            ProtectionState.Holder.INSTANCE.handleClickInfo(incident.clickInfo);
            finish();
        });
        return true;
    }
}
