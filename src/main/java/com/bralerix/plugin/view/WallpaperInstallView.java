/*
 * Shows the app's wallpaper drawable as a preview with a blurred copy behind it, plus a finger
 * image that slides up and left over an install button and starts a ripple on it each cycle. Once
 * inflated, it finds its child views and starts loading the background. The wallpaper is saved as
 * a JPEG, Glide decodes it into the screenshot view, and a worker thread blurs it for the
 * backdrop. The first layout positions the preview and starts the finger animation. The attached
 * flag gates results from async work, and detaching drops the listener and cancels the animator.
 */
package com.bralerix.plugin.view;

import base.graphics.common.utils.BitmapFileUtils;
import common.kit.support.util.BlurUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.green.horror.devil.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    private ValueAnimator fingerAnimator;
    private FingerFollowListener fingerListener;
    private ImageView blurView;
    private TextView descriptionView;
    /**
     * Written by the attach and detach callbacks, and read from the blur thread and the Glide
     * callback so that late results are dropped once the view has left the window.
     */
    private boolean attached;
    /**
     * Limits onLayout to a single initPreview call, so later layout passes keep the margins and
     * animator already set.
     */
    private boolean layoutDone;
    private ImageView screenshotView;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private ImageView fingerView;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reuses an existing listener by swapping its button, which stops the old button's ripple.
     * Otherwise it creates and registers a new one. Callers must have created fingerAnimator
     * first.
     */
    private void attachFingerListener(RippleTextView rippleTextView) {
        if (fingerListener != null) {
            fingerListener.setRipple(rippleTextView);
        } else {
            fingerListener = new FingerFollowListener(rippleTextView, fingerView);
            // Only a new listener is added, so each repeat calls it once.
            fingerAnimator.addListener(fingerListener);
        }
    }

    /**
     * The attached flag is checked both before posting and again on the UI thread, because a
     * detach can happen between the two. An exception from the blur is swallowed and leaves
     * blurView unchanged.
     */
    private void applyBlur(final Bitmap sourceBitmap) {
        // Each call makes a new single-thread executor, shut down once the blur is queued so its
        // thread ends after it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    final Bitmap blurred = BlurUtils.blur(sourceBitmap, 25);
                    if (attached) {
                        post(new Runnable() {

                            @Override
                            public void run() {
                                if (attached) {
                                    blurView.setImageBitmap(blurred);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Both axes go from 0 to -maxTransitionX, so the finger moves diagonally up and to the left by
     * equal amounts.
     */
    private ValueAnimator createFingerAnimator(View fingerView, int maxTransitionX, int duration) {
        ValueAnimator fingerAnimator = ObjectAnimator
                .ofPropertyValuesHolder(fingerView, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, -maxTransitionX),
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, -maxTransitionX));
        fingerAnimator.setDuration(duration);
        // It repeats forever and restarts from the start each cycle, so onAnimationRepeat fires
        // once per second when the duration is 1000.
        fingerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        fingerAnimator.setRepeatMode(ValueAnimator.RESTART);
        return fingerAnimator;
    }

    /**
     * Looks up a drawable named "wallpaper" in the given package. A result of 0 means none was
     * found, and the bundled keyboard_background is used instead.
     */
    private int getWallpaperResId(Resources resources, String packageName) {
        int resId;
        try {
            resId = resources.getIdentifier("wallpaper", "drawable", packageName);
        } catch (Exception ignored) {
            resId = 0;
        }
        return resId == 0 ? R.drawable.keyboard_background : resId;
    }

    /**
     * Decodes the wallpaper and writes it to wallpaper.jpg in the app's external files directory,
     * replacing any earlier copy. It returns null when that directory is unavailable, when saving
     * fails, or when anything throws.
     */
    private File saveWallpaperFile(Context context) {
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                return null;
            }
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            Bitmap wallpaper = BitmapFactory
                    .decodeResource(resources, getWallpaperResId(resources, packageName));
            File file = new File(externalFilesDir, "wallpaper.jpg");
            if (BitmapFileUtils.save(wallpaper, file)) {
                return file;
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void startFingerAnimation() {
        // The finger is placed below the description. Its left margin is three quarters of this
        // view's width, and its top is half the button's layout height plus the button's top
        // margin. For example, a width of 1080, a height of 120 and a margin of 40 give a left of
        // 810 and a top of 100.
        LayoutParams layoutParams = (LayoutParams) this.fingerView.getLayoutParams();
        layoutParams.addRule(BELOW, R.id.description);
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) this.installButton
                .getLayoutParams();
        layoutParams.setMargins(getWidth() * 3 / 4, (marginLayoutParams.height / 2) + marginLayoutParams.topMargin, 0,
                0);
        this.fingerView.setLayoutParams(layoutParams);
        this.fingerView.setVisibility(View.VISIBLE);
        // Only the first call builds and starts the animator. Later calls just rebind the
        // listener, and restartFingerAnimation takes care of restarting.
        if (this.fingerAnimator == null) {

            this.fingerAnimator = createFingerAnimator(this.fingerView,
                    (getResources().getDisplayMetrics().heightPixels * 8) / 1080, 1000);
            attachFingerListener(this.installButton);
            this.fingerAnimator.start();

        } else {
            attachFingerListener(this.installButton);
        }
    }

    private void updatePreviewMargin() {
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) this.previewLayout
                .getLayoutParams();
        // Centres the preview in the space below the button. For example, a height of 1600 and a
        // button bottom of 1200 give a top margin of 200. With a button bottom of 1800 the result
        // is -100, so the scroll view moves by 200 and the margin becomes 0.
        int marginTop = (getHeight() - this.installButton.getBottom()) / 2;
        if (marginTop < 0) {
            // Content is taller than the view: scroll so the install button is visible
            findViewById(R.id.scrollView).scrollTo(0, this.installButton.getBottom() - getHeight());
            marginTop = 0;
        }
        marginLayoutParams.topMargin = marginTop;
        this.previewLayout.setLayoutParams(marginLayoutParams);
    }

    /**
     * Cancels but keeps the animator, so restartFingerAnimation can start it again.
     */
    public void cancelAnimation() {
        if (this.fingerAnimator != null) {
            this.fingerAnimator.cancel();
        }
    }

    /**
     * Both steps need measured sizes, which is why onLayout calls this rather than
     * onFinishInflate.
     */
    public void initPreview() {
        updatePreviewMargin();
        startFingerAnimation();
    }

    public void pauseAnimation() {
        cancelAnimation();
    }

    public void resumeAnimation() {
        restartFingerAnimation();
    }

    /**
     * Both callbacks return false, so Glide still sets the bitmap into screenshotView itself. Only
     * a successful load, delivered while attached, also produces the blurred copy.
     */
    public void loadBackground() {
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            applyBlur(resource);
                        }
                        return false;
                    }
                })
                .into(screenshotView);
    }

    /**
     * The start step reapplies the finger's layout and adds a fresh listener if a detach removed
     * it. Cancel then start runs the motion again from translation 0.
     */
    public void restartFingerAnimation() {
        startFingerAnimation();
        if (this.fingerAnimator != null) {
            this.fingerAnimator.cancel();
            this.fingerAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        if (this.fingerListener != null) {
            // The listener comes off the animator, so a later restart adds a new one. Clearing the
            // finger and ripple lets it hold no views after detach; setRipple(null) also stops any
            // ripple still running.
            this.fingerAnimator.removeListener(this.fingerListener);
            this.fingerListener.setFinger(null);
            this.fingerListener.setRipple(null);
            this.fingerListener = null;
        }
        // clearAnimation affects view animations only; the property animator is stopped by the
        // cancel below.
        if (this.fingerView != null) {
            this.fingerView.clearAnimation();
        }
        if (this.fingerAnimator != null) {
            this.fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.blurView = findViewById(R.id.iv_bg_blur);
        this.descriptionView = findViewById(R.id.description);
        this.screenshotView = findViewById(R.id.keyboard_screenshot);
        this.installButton = findViewById(R.id.install);
        this.previewLayout = findViewById(R.id.rlPreview);
        this.fingerView = findViewById(R.id.finger);
        // Loading begins as soon as the children are found, before any layout or attach.
        loadBackground();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!this.layoutDone) {
            initPreview();
            this.layoutDone = true;
        }
    }

    /**
     * Null or empty text is ignored, so the description keeps the visibility set in the layout.
     */
    public void setInstallDescription(CharSequence text) {
        if (this.descriptionView != null && !TextUtils.isEmpty(text)) {
            this.descriptionView.setText(text);
            this.descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null listener is ignored rather than clearing the one already set. The same holds for the
     * preview listener below.
     */
    public void setOnInstallListener(OnClickListener onClickListener) {
        if (onClickListener == null) {
            return;
        }
        if (this.installButton != null) {
            this.installButton.setOnClickListener(onClickListener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener onClickListener) {
        if (onClickListener == null) {
            return;
        }
        if (this.previewLayout != null) {
            this.previewLayout.setOnClickListener(onClickListener);
        }
    }

    /**
     * Holds its views in fields that can be set to null, so the detach step can release them.
     */
    public static class FingerFollowListener extends AnimatorListenerAdapter {
        ImageView finger;
        RippleTextView ripple;

        public FingerFollowListener(RippleTextView rippleTextView, ImageView finger) {
            this.ripple = rippleTextView;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setRipple(RippleTextView rippleTextView) {
            if (this.ripple != null) {
                this.ripple.stopRipple();
            }
            this.ripple = rippleTextView;
        }

        // Starts a ripple on the button at the finger's position relative to it
        @Override
        public void onAnimationRepeat(Animator animator) {
            // Subtracting the button's left and top puts the finger's position in the button's own
            // frame. For example, a finger left of 810 and a button left of 60 give 750. These
            // positions come from getLeft and getTop, which do not include the animated
            // translation. Both fields must be non-null here; the detach step removes the listener
            // before setting them to null.
            this.ripple.startRipple(this.finger.getLeft() - this.ripple.getLeft(), this.finger.getTop() - this.ripple.getTop());
        }
    }
}
