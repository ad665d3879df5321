/*
 * Signs the user in with a user name and password typed into two fields. Tapping the login view
 * packs both texts into an ordered map and sends it through the application's API with the shared
 * default transformer. On success it stores the returned token and user id on the BaseApplication
 * singleton, shows a toast and closes the screen. On failure it only shows the server's message.
 */
package com.lorromex.aijiyuan._activity._login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garveto.news.shangcai.R;
import com.lorromex.aijiyuan.AjyApplication;
import com.veldazo.library.observer.BaseObserver;
import com.veldazo.library.base.BaseApplication;
import com.veldazo.library.net.response.BaseResponse;
import com.veldazo.library.net.transformer.Transformers;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.LinkedHashMap;

/**
 * 用户名密码登录
 */
@ModuleAnnotation("APP")
public class LoginActivity extends AppCompatActivity {

    /**
     * Launches the screen from any context; no extras are needed.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EditText userName = findViewById(R.id.et_username);
        EditText password = findViewById(R.id.et_password);
        // Both fields are read when the login view is tapped, not in onCreate, so the latest text
        // is sent; empty fields go out as empty strings.
        findViewById(R.id.tv_login).setOnClickListener(v -> {
            LinkedHashMap<String, Object> params = new LinkedHashMap<>();
            params.put("userName", userName.getText().toString());
            params.put("password", password.getText().toString());
            AjyApplication.getApi().login(params)
                    .compose(Transformers.defaultTransformer())
                    .subscribe(new BaseObserver<BaseResponse<LoginResult>>(this) {
                        @Override
                        protected void onSuccess(BaseResponse<LoginResult> data) {
                            // Both values are written before finish(), so they are already in
                            // place when the calling screen resumes.
                            BaseApplication.getInstance().setToken(data.getData().token);
                            BaseApplication.getInstance().setUserId(data.getData().userId);
                            Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        protected void onFailure(int code, String msg) {
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        });
    }

    /**
     * Response payload; the enclosing activity's observer reads its private fields directly, which
     * Java allows for a nested class.
     */
    @ModuleAnnotation("APP")
    public static class LoginResult {
        private String token;
        private String userId;
    }
}
