package com.bralerix.plugin.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.green.horror.devil.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import common.core.analytics.AnalyticsAgent;
import data.local.prefs.util.PrefUtils;

/**
 * Shows the theme's wallpaper and sets it as the device wallpaper on the button or a tap on the
 * preview.
 */
public class WallpaperActivity extends Activity {
    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.wallpaper_install, null);
        setContentView(wallpaperView);
        // The button and a tap on the preview do the same thing.
        wallpaperView.setOnInstallListener(this::setWallpaper);
        wallpaperView.setOnPreviewInstallListener(this::setWallpaper);
    }

    /**
     * Sets the picture the view saved as the wallpaper, then marks it for the theme screen.
     */
    private void setWallpaper(View v) {
        // The picture the view saved in the app's external files directory. It may not exist yet.
        File file = new File(getExternalFilesDir(null), "wallpaper.jpg");
        try (InputStream in = new FileInputStream(file)) {
            WallpaperManager.getInstance(this).setStream(in);
        } catch (IOException e) {
            // On a missing file or a failed set, the screen stays open and nothing is reported or
            // marked.
            return;
        }
        AnalyticsAgent.trackEvent(this, "set_wallpaper", getIntent().getStringExtra("source"));
        // The theme screen reads this flag once both steps are done.
        PrefUtils.putBoolean(this, "apply_wallpaper", true);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resumeAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.pauseAnimation();
    }
}
