/*
 * Countdown that drives a TextView. It disables the view, shows the remaining whole seconds on
 * each tick, and on finish restores the retry text and makes the view clickable again.
 */
package com.veldazo.library.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("library")
public class CountdownButtonTimer extends CountDownTimer {

    private TextView button;

    public CountdownButtonTimer(long secondsInFuture, long intervalSeconds, TextView button) {
        // Arguments are in seconds: (60, 1, view) becomes 60000 ms in total with a tick every 1000
        // ms.
        super(secondsInFuture*1000, intervalSeconds*1000);
        this.button = button;
    }

    public void startWithBackground(int resource){
        button.setClickable(false);
        if (resource != 0){
            button.setBackgroundResource(resource);
        }
        start();
    }

    @Override
    public void onFinish() {
        button.setText("重新获取");
        button.setClickable(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division rounds down, so 59400 ms shows "59s".
        button.setText(millisUntilFinished / 1000 +"s");
    }


}
