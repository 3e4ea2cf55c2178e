/*
 * Picks one of two preview screens when the launcher opens, based on whether the keyboard app
 * named by the keyboard_package resource reports a version above zero. When the keyboard is
 * present, the theme view's button launches the keyboard app with this package's name as the
 * theme_package extra and records apply_kb. Otherwise the install view's button opens the store
 * page for that package. onResume and onPause then drive whichever view onCreate built, because
 * that branch sets exactly one of the two fields.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ikeyboard.theme.green.horror.devil.R;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

import common.core.util.AppInfoUtils;
import data.local.prefs.util.PrefUtils;

/**
 * The launcher: the theme preview when the keyboard app is installed, else the install screen.
 */
public class MainActivity extends Activity {
    private PreviewThemeView themeView;
    private PreviewInstallView installView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String keyboardPackage = AppInfoUtils.getKeyboardPackageName(this);
        String source = getIntent().getStringExtra("source");
        // A version of 0 means getPackageVersion caught NameNotFoundException, so the keyboard is
        // treated as absent and the install screen is built.
        if (AppInfoUtils.getPackageVersion(this, keyboardPackage) > 0) {
            themeView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.preview_theme, null);
            setContentView(themeView);
            themeView.setSource(source);
            themeView.inflatePreview();
            themeView.setLogo(R.drawable.ic_launcher);
            themeView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            themeView.setCta(R.string.apply_theme);
            themeView.setOnInstallListener(v -> {
                Intent intent = getPackageManager().getLaunchIntentForPackage(keyboardPackage);
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, so the tap then does nothing and apply_kb stays unset.
                if (intent == null) {
                    return;
                }
                intent.putExtra("theme_package", getPackageName());
                startActivity(intent);
                // The flag is written only after startActivity was reached; ScreensTest reads it
                // right after the tap.
                PrefUtils.putBoolean(this, "apply_kb", true);
            });
        } else {
            installView = (PreviewInstallView) getLayoutInflater().inflate(R.layout.preview_install, null);
            setContentView(installView);
            installView.setSource(source);
            installView.inflatePreview();
            installView.setLogo(R.drawable.ic_launcher);
            installView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            installView.setCta(R.string.install_keyboard);
            installView.setOnInstallListener(v -> startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + keyboardPackage))));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // themeView is null exactly when onCreate took the install branch, so the else branch
        // relies on installView having been set there.
        if (themeView != null) {
            themeView.restartAnimation();
        } else {
            installView.resumePreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (themeView != null) {
            themeView.releasePreview();
        } else {
            installView.pausePreview();
        }
    }
}
