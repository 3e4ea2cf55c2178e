/*
 * Shows a theme preview screen: a keyboard screenshot loaded with Glide, a blurred copy of it as
 * the background, a logo, an optional description, call-to-action text, an install button and a
 * set-as-wallpaper button. Child views are looked up in onFinishInflate, so setters that touch
 * them need to run after inflation. The keyboard preview sits in a ViewStub and is absent until
 * inflatePreview is called; the preview control methods do nothing while it is null. The attached
 * flag, kept by the window attach and detach callbacks, gates blur results and the wallpaper
 * launch.
 */
package com.bralerix.plugin.view;

import common.core.analytics.AnalyticsAgent;
import common.kit.support.util.BlurUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.green.horror.devil.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewInstallView extends RelativeLayout {
    private ImageView blurBackground;
    private ImageView keyboardScreenshot;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private ImageView logoIcon;
    private TextView ctaButton;
    private View installContainer;
    private TextView description;
    private RippleTextView wallpaperButton;
    private KeyboardPreview keyboardPreview;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; it is read on the blur worker
     * thread as well as on the UI thread.
     */
    private boolean attached;
    /**
     * Lets onLayout run refreshPreview only on the first layout pass.
     */
    private boolean layoutDone;
    /**
     * Sent as the source extra to WallpaperActivity; null if setSource was never called.
     */
    private String source;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call creates a new single-thread executor, shut down once the blur is queued so its
     * thread ends after it. The blur runs off the UI thread and the result is posted back to it.
     */
    private void blurScreenshot(final Bitmap screenshot) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from BlurUtils is swallowed, which leaves the background as it
                    // was.
                    final Bitmap bitmap = BlurUtils.blur(screenshot, 25);
                    // Checked on the worker to skip a pointless post, then again on the UI thread
                    // because the view can detach between the post and its run.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        });
        executor.shutdown();
    }

    private void onWallpaperClicked(View v) {
        // The click is tracked before the checks, so it is counted even when no activity is
        // started.
        AnalyticsAgent.trackEvent(App.getAppContext(), "set_wallpaper_button", "set_click");
        // Ignores clicks while the view is detached or while it or an ancestor is not visible.
        if (!attached || !isShown()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void adjustPreviewMargin() {
        MarginLayoutParams params = (MarginLayoutParams) previewLayout.getLayoutParams();
        // Centres the preview in the height left below the install container: a view 1800 px high
        // with the container bottom at 1400 gives remain 400 and a top margin of 200.
        int remain = getHeight() - installContainer.getBottom();
        int marginTop = remain / 2;
        // When the content overflows, for example height 1200 and bottom 1500, remain is -300 and
        // the margin is -150; the margin is clamped to 0 and the scroll view is scrolled down by
        // the 300 px overflow.
        if (marginTop < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            marginTop = 0;
        }
        params.topMargin = marginTop;
        previewLayout.setLayoutParams(params);
    }

    /**
     * Only stops the animation, unlike releasePreview, which also resets the preview.
     */
    public void pausePreview() {
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
        }
    }

    /**
     * Stops and resets the preview but keeps the object, so refreshPreview or resumePreview can
     * reuse it later.
     */
    public void releasePreview() {
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
            keyboardPreview.reset();
        }
    }

    /**
     * The stub inflates at most once because an inflated ViewStub leaves the hierarchy and a
     * second findViewById would return null; the null check on keyboardPreview prevents that.
     */
    public void inflatePreview() {
        if (keyboardPreview == null) {
            ViewStub stub = findViewById(R.id.theme_preview);
            View stubInflated = stub.inflate();
            keyboardPreview = new KeyboardPreview(stubInflated);
        }
    }

    /**
     * The preview is prepared before the margin is computed and the animation is started; onLayout
     * calls this on the first layout, when heights and child bottoms are measured.
     */
    public void refreshPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.prepare();
        }
        adjustPreviewMargin();
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    public void startPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.activate();
        }
    }

    public void stopPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.deactivate();
        }
    }

    public void resumePreview() {
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared first so that pending blur callbacks stop touching the view; the preview is then
        // stopped and released but the object is kept.
        attached = false;
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
            keyboardPreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        logoIcon = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        View blockView = findViewById(R.id.blockView);
        // An empty listener makes blockView clickable, so it consumes taps and keeps them from
        // reaching views under it.
        blockView.setOnClickListener(v -> {
        });

        wallpaperButton = findViewById(R.id.setAsWallpaperTV);
        wallpaperButton.setOnClickListener(v -> onWallpaperClicked(v));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!layoutDone) {
            refreshPreview();
            layoutDone = true;
        }
    }

    public void setCta(int ctaTextRes) {
        if (ctaButton != null) {
            ctaButton.setText(ctaTextRes);
        }
    }

    public void setInstallDescription(CharSequence desc) {
        if (description == null) {
            return;
        }
        // Null or empty text leaves the description unchanged; this class only ever makes it
        // visible and never hides it.
        if (!TextUtils.isEmpty(desc)) {
            description.setText(desc);
            description.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        // Both listener methods return false so Glide still sets the bitmap on keyboardScreenshot;
        // on success, an attached view also gets a blurred copy for the background.
        Glide.with(getContext()).load(url).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurScreenshot(resource);
                }
                return false;
            }
        }).into(keyboardScreenshot);
    }

    public void setKeyboardScreenshotRes(int screenshotRes) {
        // Same flow as the URL variant, loaded from a resource id.
        Glide.with(getContext()).load(screenshotRes).asBitmap().listener(new RequestListener<Integer, Bitmap>() {
            @Override
            public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurScreenshot(resource);
                }
                return false;
            }
        }).into(keyboardScreenshot);
    }

    public void setLogo(int iconRes) {
        logoIcon.setImageResource(iconRes);
    }

    /**
     * A null listener is ignored rather than clearing one that was set earlier.
     */
    public void setOnInstallListener(View.OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onInstallListener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String logoUrl) {
        // Only URL logos get the push_icon_padding inset; setLogo(int) does not reset padding, so
        // padding set here stays.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        logoIcon.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(logoUrl).into(logoIcon);
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }
}
