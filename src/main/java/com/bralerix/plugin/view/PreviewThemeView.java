/*
 * Adds to the preview screen an animated finger image that points at the button the user should
 * tap next and starts a ripple on that button each time its animation loop restarts. startPreview
 * runs on the first layout: it prepares the keyboard preview, centres it, places the finger and
 * starts the animation, and restartAnimation places the finger again and restarts both animations.
 * The finger's target depends on whether a description is shown, on the source string and on the
 * apply_kb and apply_wallpaper preferences. One FingerAnimatorListener is shared across target
 * changes and is torn down on detach, while the animator itself is kept.
 */
package com.bralerix.plugin.view;

import common.core.analytics.AnalyticsAgent;
import common.kit.support.util.BlurUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

import data.local.prefs.util.PrefUtils;

public class PreviewThemeView extends RelativeLayout {
    /**
     * Built on the first updateFingerPosition and reused afterwards; detach cancels it but keeps
     * the object.
     */
    private ValueAnimator fingerAnimator;
    private boolean attached;
    private ImageView blurBackground;
    private ImageView keyboardScreenshot;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private ImageView logoIcon;
    private TextView ctaButton;
    private View installContainer;
    private TextView description;
    private RippleTextView wallpaperButton;
    private ImageView fingerView;
    private KeyboardPreview keyboardPreview;
    /**
     * Listener on fingerAnimator; null until the first attachRipple and again after detach.
     */
    private FingerAnimatorListener fingerListener;
    private String source;
    /**
     * Lets onLayout call startPreview only on the first layout pass.
     */
    private boolean layoutDone;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reuses one listener and only swaps its target. A new listener is added to the animator once.
     */
    private void attachRipple(RippleTextView rippleTextView) {
        if (fingerListener != null) {
            fingerListener.setRipple(rippleTextView);
        } else {
            fingerListener = new FingerAnimatorListener(rippleTextView, fingerView);
            // Needs fingerAnimator to exist already; updateFingerPosition builds it before its
            // first call here.
            fingerAnimator.addListener(fingerListener);
        }
    }

    /**
     * Runs the blur on a new executor per call, shut down once the blur is queued so its thread
     * ends after it. The double attached check keeps a late result off a detached view.
     */
    private void blurScreenshot(final Bitmap screenshot) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the blur is swallowed and the background stays as it was.
                    final Bitmap bitmap = BlurUtils.blur(screenshot, 25);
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

    // Moves the finger diagonally up-left by the given distance, restarting endlessly
    private ValueAnimator createFingerAnimator(View fingerView, int maxTransitionX, int duration) {
        ValueAnimator fingerAnimator = ObjectAnimator.ofPropertyValuesHolder(fingerView,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -maxTransitionX),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -maxTransitionX)
        );
        fingerAnimator.setDuration(duration);
        fingerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // RESTART jumps back to the start each cycle, and each restart fires onAnimationRepeat on
        // the listener.
        fingerAnimator.setRepeatMode(ValueAnimator.RESTART);
        return fingerAnimator;
    }

    private void onWallpaperClicked(View v) {
        // Tracked before the checks, so a click counts even when no activity is started.
        AnalyticsAgent.trackEvent(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (!attached || !isShown()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception ignored) {
        }
        // Runs even when starting the activity threw, so the finger is placed again from the
        // current preferences.
        updateFingerPosition();
    }

    // Places the finger next to the button the user should tap next
    private void updateFingerPosition() {
        // The target defaults to the install button; only the wallpaper branch changes it, and
        // params always belongs to the chosen target.
        RippleTextView target = installButton;
        MarginLayoutParams params = (MarginLayoutParams) target.getLayoutParams();
        LayoutParams fingerParams = (LayoutParams) fingerView.getLayoutParams();
        // Branches in priority order: a visible description puts the finger below it; a splash
        // source or an unset apply_kb puts it below the icon; apply_kb set with apply_wallpaper
        // unset moves it to the wallpaper button; with both set, apply_wallpaper is reset and the
        // finger goes back to the install button.
        if (this.description.getVisibility() == View.VISIBLE) {
            // RelativeLayout's addRule replaces any earlier BELOW anchor, so repeated calls do not
            // stack rules.
            fingerParams.addRule(BELOW, R.id.description);
        } else if ("splash".equals(source)) {
            fingerParams.addRule(BELOW, R.id.ic_icon);
            target = installButton;
            params = (MarginLayoutParams) installButton.getLayoutParams();
        } else if (!PrefUtils.getBoolean(App.getAppContext(), "apply_kb")) {
            fingerParams.addRule(BELOW, R.id.ic_icon);
            target = installButton;
            params = (MarginLayoutParams) installButton.getLayoutParams();
        } else if (!PrefUtils.getBoolean(App.getAppContext(), "apply_wallpaper")) {
            target = wallpaperButton;
            params = (MarginLayoutParams) target.getLayoutParams();
            fingerParams.addRule(BELOW, R.id.install_container);
        } else {
            // Because the flag is reset, the next call, with apply_kb still set, points at the
            // wallpaper button again.
            PrefUtils.putBoolean(App.getAppContext(), "apply_wallpaper", false);
            fingerParams.addRule(BELOW, R.id.ic_icon);
            target = installButton;
            params = (MarginLayoutParams) installButton.getLayoutParams();
        }
        // The left margin is three quarters of the width, so 1080 px gives 810; the top margin is
        // half the target's height plus its top margin, so height 120 with margin 40 gives 100.
        int leftMargin = getWidth() * 3 / 4;
        fingerParams.setMargins(leftMargin, params.height / 2 + params.topMargin, 0, 0);
        fingerView.setLayoutParams(fingerParams);
        fingerView.setVisibility(VISIBLE);

        // Travel scales with screen height at 8 px per 1080 px, so 2160 px gives 16 and 1920 px
        // gives 14 after integer division, over a 1000 ms cycle; the listener is added before
        // start so the first repeat already has a target.
        if (fingerAnimator == null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            fingerAnimator = createFingerAnimator(fingerView, 8 * metrics.heightPixels / 1080, 1000);
            attachRipple(target);
            fingerAnimator.start();
        } else {
            // Later calls only retarget the listener, which stops the ripple on the old target;
            // the animator is not restarted here.
            attachRipple(target);
        }
    }

    private void adjustPreviewMargin() {
        MarginLayoutParams params = (MarginLayoutParams) previewLayout.getLayoutParams();
        // Splits the leftover height evenly above the preview; a negative remainder means
        // overflow, so the margin is clamped to 0 and the scroll view moves down by the overflow,
        // for example 300 px for remain -300.
        int remain = getHeight() - installContainer.getBottom();
        int marginTop = remain / 2;
        if (marginTop < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            marginTop = 0;
        }
        params.topMargin = marginTop;
        previewLayout.setLayoutParams(params);
    }

    /**
     * The listener goes on the whole preview area, not the install button; null is ignored.
     */
    public void setOnPreviewInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    /**
     * Cancels the finger loop and stops the keyboard animation without releasing either, so
     * restartAnimation can run them again.
     */
    public void releasePreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
        }
    }

    public void inflatePreview() {
        if (keyboardPreview == null) {
            ViewStub stub = findViewById(R.id.theme_preview);
            View stubInflated = stub.inflate();
            keyboardPreview = new KeyboardPreview(stubInflated);
        }
    }

    /**
     * Preparation comes before the margin and finger placement, which both read laid-out sizes;
     * onLayout calls this on its first pass.
     */
    public void startPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.prepare();
        }
        adjustPreviewMargin();
        updateFingerPosition();
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    /**
     * Deactivates the preview instead of stopping its animation, and resumePreview reverses this
     * with activate.
     */
    public void pausePreview() {
        if (keyboardPreview != null) {
            keyboardPreview.deactivate();
        }
    }

    public void resumePreview() {
        if (keyboardPreview != null) {
            keyboardPreview.activate();
        }
    }

    /**
     * updateFingerPosition runs first so the listener already points at the current target; cancel
     * then start replays the finger loop from its first frame.
     */
    public void restartAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Takes the listener off the animator, detaches its views and drops it. A later attachRipple
     * then builds and adds a new listener.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared first so that blur results still queued are dropped.
        attached = false;

        if (fingerListener != null) {
            // fingerAnimator exists whenever fingerListener does, because the listener is only
            // made after the animator.
            fingerAnimator.removeListener(fingerListener);
            fingerListener.setFinger(null);
            fingerListener.setRipple(null);
            fingerListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            // The animator is kept, so after reattachment updateFingerPosition adds a new listener
            // without starting it, and restartAnimation is what starts it again.
            fingerAnimator.cancel();
        }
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
        fingerView = findViewById(R.id.finger);
        View blockView = findViewById(R.id.blockView);
        // The empty listener makes blockView consume taps that would otherwise reach views under
        // it.
        blockView.setOnClickListener(v -> {
        });

        wallpaperButton = findViewById(R.id.setAsWallpaperTV);
        wallpaperButton.setOnClickListener(v -> onWallpaperClicked(v));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!layoutDone) {
            startPreview();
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
        // A visible description also decides the finger's place: the next updateFingerPosition
        // puts it below the description.
        if (!TextUtils.isEmpty(desc)) {
            description.setText(desc);
            description.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        // Returning false lets Glide fill keyboardScreenshot; a ready bitmap on an attached view
        // is also blurred for the background.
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
     * A null listener is ignored rather than clearing an earlier one.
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
        // Only URL logos get the push_icon_padding inset, and setLogo(int) leaves that padding in
        // place.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        logoIcon.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(logoUrl).into(logoIcon);
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    /**
     * Holds the current ripple target and the finger view; both are swapped in place so one
     * listener serves every target change.
     */
    public static class FingerAnimatorListener extends AnimatorListenerAdapter {
        RippleTextView ripple;
        ImageView finger;

        public FingerAnimatorListener(RippleTextView ripple, ImageView finger) {
            this.ripple = ripple;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Stops the ripple on the previous target before the swap, so only one button ripples;
         * passing null just stops the old one.
         */
        public void setRipple(RippleTextView ripple) {
            if (this.ripple != null) {
                this.ripple.stopRipple();
            }
            this.ripple = ripple;
        }

        // Starts a ripple on the target at the finger's position, relative to the target
        @Override
        public void onAnimationRepeat(Animator animation) {
            // getLeft and getTop exclude the animator's translation, so the ripple point is the
            // finger's resting offset from the target: finger left 810 and target left 60 give x
            // 750.
            ripple.startRipple(finger.getLeft() - ripple.getLeft(), finger.getTop() - ripple.getTop());
        }
    }
}
