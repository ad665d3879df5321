/*
 * Shows one image as a movable overlay window on top of an Activity, driven by the StrategyBean
 * and image file given to setStrategy. show picks a GIF view or a scaled still image and sizes the
 * window. The first time a picture is shown, show places it in a corner chosen by ballPosition and
 * remembers that spot in position. hide removes the window and clears the view state, so a later
 * show builds it again. Touch and click handling is passed to FloatTouchListener and
 * ProtectionClickListener, which receive this manager.
 */
package com.lorvebex.sea;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.entity.StrategyBean;
import com.ixnetec.sdk.ui.CommImageView;
import com.ixnetec.sdk.ui.GifView2;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageDecoder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class FloatViewManager {

    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public FloatView floatView;
    public File imageFile;
    public StrategyBean strategy;
    /**
     * Pixel distance used by isMoved as the tap-versus-drag limit. It is 10 px until show converts
     * it to 10dp for the current display.
     */
    public int edgeMargin = 10;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keys are ballPic values already placed once. A key's presence means the saved position is
     * reused instead of recomputing the corner.
     */
    public Map<String, Boolean> shownStrategies = new HashMap<>();
    /**
     * Last window origin. show copies it into layoutParams before any corner placement happens.
     */
    public Point position = new Point(0, 0);

    // True when the distance between the two points exceeds the threshold on either axis
    public static boolean isMoved(FloatViewManager manager, float downX, float downY, float upX, float upY) {
        float dx = Math.abs(downX - upX);
        float dy = Math.abs(downY - upY);
        // For example, with edgeMargin 30, a press at (100,100) and release at (125,140) counts as
        // moved, because dy is 40 and 40 > 30.
        float threshold = manager.edgeMargin;
        return dx > threshold || dy > threshold;
    }

    public void show(Activity activity) {
        // A strategy without a ballPic, a finishing Activity, or an overlay already showing
        // (floatView non-null) all make this call do nothing.
        if (this.strategy == null || activity == null || activity.isFinishing())
            return;
        if (TextUtils.isEmpty(strategy.ballPic))
            return;
        if (floatView != null) {
            return;
        }
        windowManager = (WindowManager) activity.getSystemService(activity.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = position.x;
        layoutParams.y = position.y;
        layoutParams.windowAnimations = 0;
        // With no imageFile, no view is created or added, although windowManager and layoutParams
        // have already been set.
        if (imageFile != null) {
            boolean isGif = ImageDecoder.isGif(imageFile);
            if (isGif) {
                floatView = new GifView2(activity);
                floatView.setImage(imageFile);
                // A source size of 0 falls back to WRAP_CONTENT, so the window is never given a
                // zero width or height.
                layoutParams.width = floatView.getSrcWidth() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : floatView.getSrcWidth();
                layoutParams.height = floatView.getSrcHeight() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : floatView.getSrcHeight();
            } else {
                floatView = new CommImageView(activity);
                int limitWidth = DensityUtil.getScreenWidth() * 2 / 3;
                int limitHeight = DensityUtil.getScreenHeight() * 2 / 3;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded here, so outWidth and outHeight are read without
                // allocating the bitmap.
                options.inJustDecodeBounds = true;
                //根据options参数，减少所需要的内存
                options.inPurgeable = true;
                options.inInputShareable = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                int outWidth = options.outWidth;
                int outHeight = options.outHeight;
                float scale = 1;
                // The image is scaled down only when it exceeds two thirds of the screen, and one
                // factor keeps the aspect ratio. Example: a 1080x1920 screen gives limits of
                // 720x1280. A 1440x960 image gives scaleX 0.5 and scaleY 1.33, so the scale is 0.5
                // and the window is 720x480.
                if (outWidth > limitWidth || outHeight > limitHeight) {
                    float scaleX = limitWidth * 1.f / outWidth;
                    float scaleY = limitHeight * 1.f / outHeight;
                    scale = Math.min(scaleX, scaleY);
                }
                // A failed decode leaves the bounds at 0, so the window falls back to
                // WRAP_CONTENT.
                if (outWidth != 0 && outHeight != 0) {
                    layoutParams.width = (int) (outWidth * scale);
                    layoutParams.height = (int) (outHeight * scale);
                } else {
                    layoutParams.width = layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                floatView.setImage(imageFile);
            }
            edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
            if (!shownStrategies.containsKey(strategy.ballPic)) {
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                int x = 0;
                int y = 0;
                // Case 1 is the left edge and case 2 the right edge, both at 20% of the screen
                // height. Case 3 and every other value sit at 80% of the height, on the left and
                // right edges respectively. The right-side cases subtract the window width so the
                // image stays on screen.
                switch (strategy.ballPosition) {
                    case 1:
                        x = 0;
                        y = (int) (screenHeight * 0.2);
                        break;
                    case 2:
                        x = screenWidth - layoutParams.width;
                        y = (int) (screenHeight * 0.2);
                        break;
                    case 3:
                        x = 0;
                        y = (int) (screenHeight * 0.8);
                        // Keeps the bottom inside the screen. Example: with a screen height of
                        // 2000, y is 1600. A window 500 high would end at 2100, so y becomes 1500.
                        // A window 300 high keeps y at 1600.
                        y = y + layoutParams.height > screenHeight ? screenHeight - layoutParams.height : y;
                        break;
                    default:
                        x = screenWidth - layoutParams.width;
                        y = (int) (screenHeight * 0.8);
                        y = y + layoutParams.height > screenHeight ? screenHeight - layoutParams.height : y;
                        break;
                }
                layoutParams.x = x;
                layoutParams.y = y;
                // Recording the picture here makes later show calls skip corner placement and keep
                // the current position.
                shownStrategies.put(strategy.ballPic, true);
                position.x = layoutParams.x;
                position.y = layoutParams.y;
            }
            // The listeners are set only after the view is attached to the window.
            windowManager.addView(floatView.getView(), layoutParams);
            floatView.attach();
            floatView.setOnTouchListener(new FloatTouchListener(this));
            floatView.setOnClickListener(new ProtectionClickListener(this));
        }
    }

    public void hide() {
        // Runs only while an overlay is showing. Nulling floatView is what lets the next show call
        // build a new view.
        if (windowManager != null && floatView != null) {
            floatView.destroy();
            handler.removeCallbacks(null);
            windowManager.removeView(floatView.getView());
            windowManager = null;
            floatView = null;
            layoutParams = null;
        }
    }

    /**
     * Passing the same ballPic as the current strategy changes nothing, including imageFile. A
     * different picture removes the old one from shownStrategies, so it gets corner placement
     * again if it comes back. The new strategy must be non-null whenever a strategy is already
     * set.
     */
    public void setStrategy(StrategyBean strategy, File imageFile) {
        if (this.strategy != null) {
            if (TextUtils.equals(this.strategy.ballPic, strategy.ballPic)) {
                return;
            } else {
                shownStrategies.remove(this.strategy.ballPic);
            }
        }
        this.imageFile = imageFile;
        this.strategy = strategy;
    }

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class InstanceHolder {
        /**
         * Shared manager instance, created when the holder class is first used.
         */
        public static final FloatViewManager INSTANCE = new FloatViewManager();
    }
}
