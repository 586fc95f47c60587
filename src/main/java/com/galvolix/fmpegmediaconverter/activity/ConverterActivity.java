/*
 * Screen that starts a media conversion in ConvertService, or attaches to one already running, and
 * shows its progress and result. Callers build the launch intent with createIntent or
 * createIntentWithOptions. onCreate binds the views and calls handleIntent, which registers this
 * activity as a service listener and, when no conversion is running, starts the service with the
 * intent's extras. The service reports through onProgress, onStatusChanged and onSuccess. Progress
 * and status updates are posted to the UI thread, where they switch between in-progress, failure
 * and success layouts. Banner and interstitial ads are loaded from ad unit ids carried in the
 * intent, and the interstitial is shown after a successful conversion.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvolix.fmpegmediaconverter.AppResources;
import com.galvolix.fmpegmediaconverter.util.Logger;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.media.AdBannerLoader;
import com.galvolix.fmpegmediaconverter.media.FileHelper;
import com.galvolix.fmpegmediaconverter.service.ConvertService;
import com.galvolix.musicplayerdialog.MusicPlayerDialog;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.media.file.util.MediaFileUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import app.analytics.Analytics;
import android.support.v7.app.AlertDialog;

import java.util.Locale;

public class ConverterActivity
        extends BaseActivity
        implements View.OnClickListener, ConvertService.ProgressListener {

    /**
     * During a conversion progressContent and convertOptions are visible. A failure shows
     * closeButton alone, and a success shows successOptions alone.
     */
    private LinearLayout progressContent, convertOptions, successOptions;
    private ProgressBar progressBar;
    /**
     * screenKeptOn makes the keep-screen-on flag change only on a real transition. stopped is true
     * between onStop and onStart, and it blocks showing the interstitial while the screen is
     * hidden.
     */
    private boolean screenKeptOn, stopped = false, pendingFinish = false;
    private Button cancelButton, runInBackgroundButton, closeButton, playButton, shareButton;
    /**
     * Only one alert is tracked: showAlert dismisses the previous one, and onDestroy dismisses the
     * last.
     */
    private AlertDialog dialog;
    private TextView percentText, titleText, timeText;
    private Intent homeIntent;
    /**
     * Set only by onSuccess; play and share read it.
     */
    private String outputPath;
    private InterstitialAd interstitialAd;
    private AdView bannerAd;

    /**
     * Shows the ad only when the activity is visible and the ad has finished loading; otherwise it
     * does nothing, and a loaded ad stays loaded.
     */
    private void showInterstitial() {
        if (!stopped && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set after super.onStop so an ad that finishes loading while the screen is hidden is not
        // shown.
        stopped = true;
    }

    /**
     * Same as createIntentWithOptions with the end beep turned on.
     */
    public static Intent createIntent(Context ctx, Class<?> parentClass, Command command, String outputPath, long outDuration, String processTitle, int notifIconId, String bannerId, String interstitialId) {
        return createIntentWithOptions(ctx, parentClass, command, outputPath, outDuration, processTitle, notifIconId, /*playEndBeep*/ true, bannerId, interstitialId);
    }

    /**
     * The extra keys written here must match the keys read in this class. The whole bundle is also
     * handed to ConvertService by startConversionService.
     */
    public static Intent createIntentWithOptions(Context ctx, Class<?> parentClass, Command command, String outputPath, long outDuration, String processTitle, int notifIconId, boolean playEndBeep, String bannerId, String interstitialId) {
        Intent intent = new Intent(ctx, ConverterActivity.class);
        // Read back with getParcelableExtra in handleIntent; a missing command makes the activity
        // finish.
        intent.putExtra("ARG_COMMAND", command);
        intent.putExtra("ARG_OUT_PATH", outputPath);
        intent.putExtra("ARG_OUT_DURATION", outDuration);
        // Stored as a Serializable Class; finishAndReturn reads it back from the service's last
        // intent.
        intent.putExtra("ARG_PARENT_CLASS", parentClass);
        intent.putExtra("ARG_PROCESS_TITLE", processTitle);
        intent.putExtra("ARG_NOTIF_ICON_ID", notifIconId);
        intent.putExtra("ARG_PLAY_END_BEEP", playEndBeep);
        intent.putExtra("ARG_BANNER_ID", bannerId);
        intent.putExtra("ARG_INTERSTITIAL_ID", interstitialId);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.trackScreen("ConverterActivity");
        // Goes through BaseActivity.setContentView, which binds the toolbar, and must come before
        // the view lookups below.
        setContentView(AppResources.ResLayout.fmc_activity_converter);

        progressBar = (ProgressBar) findViewById(AppResources.ResId.progress_bar);
        percentText = (TextView) findViewById(AppResources.ResId.tv_convert_current);
        timeText = (TextView) findViewById(AppResources.ResId.time_converted);
        titleText = (TextView) findViewById(AppResources.ResId.process_title);
        progressContent = (LinearLayout) findViewById(AppResources.ResId.progress_content);
        cancelButton = (Button) findViewById(AppResources.ResId.btn_cancel);
        runInBackgroundButton = (Button) findViewById(AppResources.ResId.btn_run_in_background);
        closeButton = (Button) findViewById(AppResources.ResId.btn_close);
        playButton = (Button) findViewById(AppResources.ResId.btn_play);
        shareButton = (Button) findViewById(AppResources.ResId.btn_share);
        convertOptions = (LinearLayout) findViewById(AppResources.ResId.convert_options);
        successOptions = (LinearLayout) findViewById(AppResources.ResId.success_options);

        // Every button is handled by onClick, which dispatches on the view id.
        closeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        runInBackgroundButton.setOnClickListener(this);

        // Must run after the views are bound, because handleIntent resets and updates them.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(bannerAd != null){
            bannerAd.destroy();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        // Removes this activity from ConvertService's listeners.
        unregisterListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the intent; handleIntent is not re-run. Later getIntent calls, such as in
        // onRequestPermissionsResult and the success branch, see the new intent.
        setIntent(intent);
    }

    @Override
    public void onStatusChanged(ConvertService.Status status) {
        showConvertResult(status);
    }

    @Override
    public void onTitleChanged(String name) {
        titleText.setText(name);
    }

    /**
     * Ad loads are skipped when there is no active connected network; getActiveNetworkInfo returns
     * null when none exists.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Does nothing for a null intent, a missing or empty ad unit id, or no network. A new ad is
     * created only when none exists or the current one is neither loading nor loaded, so a pending
     * or ready ad is never replaced.
     */
    private void loadInterstitial(final Intent intent, final AdListener listener) {
        if (intent == null) {
            return;
        }
        String interstitialAdUnitId = intent.getStringExtra("ARG_INTERSTITIAL_ID");

        if (TextUtils.isEmpty(interstitialAdUnitId) || !isNetworkAvailable()) {
            return;
        }
        if (interstitialAd == null || (!interstitialAd.isLoading() && !interstitialAd.isLoaded())) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            if (listener == null) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Clearing the field lets the next loadInterstitial call or the success
                        // branch start a fresh ad.
                        interstitialAd = null;
                    }
                });
            } else {
                interstitialAd.setAdListener(listener);
            }

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Maps each status to a UI state on the UI thread. FAIL and NO_LEFT_SPACE_ERROR share the
     * failure layout, and the latter also opens an alert. SUCCESS shows the result options and the
     * interstitial. CANCEL leaves the screen, and any other status is ignored.
     */
    private void showConvertResult(final ConvertService.Status status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == ConvertService.Status.FAIL || status == ConvertService.Status.NO_LEFT_SPACE_ERROR) {
                    titleText.setText(getString(AppResources.ResString.fmc_convert_process_failed));
                    progressContent.setVisibility(View.GONE);
                    convertOptions.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                    successOptions.setVisibility(View.GONE);

                    if (status == ConvertService.Status.NO_LEFT_SPACE_ERROR) {
                        // A negativeId of -1 fails showAlert's positive-id check, so the alert
                        // gets only the OK button.
                        showAlert(ConverterActivity.this,
                                AppResources.ResString.fmc_no_left_space_title,
                                AppResources.ResString.fmc_no_left_space_error_msg,
                                android.R.string.ok, null,
                                -1, null,
                                null);
                    }
                } else if (status == ConvertService.Status.SUCCESS) {
                    // Uses this activity's own intent when it carries an interstitial id extra,
                    // and the service's last intent otherwise. An empty id still selects this
                    // intent, and loadInterstitial then skips the load.
                    Intent data = getIntent().getStringExtra("ARG_INTERSTITIAL_ID") != null ? getIntent() : ConvertService.getLastIntent();
                    // A ready ad is shown now. An ad still loading gets a listener that shows it once
                    // loaded. With no ad, a fresh load is started and shown the same way.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        showInterstitial();
                    } else if (interstitialAd != null && interstitialAd.isLoading()) {
                        // Replaces whatever listener the loading ad had.
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                showInterstitial();
                            }
                        });
                    } else {
                        // When data is null, has no ad id, or the device is offline, no ad is
                        // loaded, but the success layout below is still shown.
                        loadInterstitial(data, new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                showInterstitial();
                            }
                        });
                    }

                    titleText.setText(getString(AppResources.ResString.fmc_convert_process_completed));
                    progressContent.setVisibility(View.GONE);
                    convertOptions.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    successOptions.setVisibility(View.VISIBLE);
                } else if (status == ConvertService.Status.CANCEL) {
                    finishAndReturn();
                }
            }
        });
    }

    /**
     * A negative percent is dropped. Cancel is enabled below 100 and disabled from 100 up.
     * Example: currentTime "00:01:05.20" with percent 42 shows "42%" and "00:01:05.20 / " followed
     * by the duration formatted as HH:mm:ss.SS.
     */
    private void updateProgress(final String currentTime, final int percent, final long duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (percent < 0) {
                    return;
                }
                progressBar.setProgress(percent);
                // Locale.ENGLISH keeps the digits in ASCII whatever the device locale is.
                percentText.setText(String.format(Locale.ENGLISH, "%d%%", percent));
                if (percent < 100) {
                    cancelButton.setEnabled(true);
                } else {
                    cancelButton.setEnabled(false);
                }
                timeText.setText(String.format(Locale.ENGLISH, "%s / %s", currentTime, FileHelper.formatTime("HH:mm:ss.SS", duration)));
            }
        });
    }

    /**
     * Always resets the UI first. If a conversion is already running, the activity attaches to it
     * instead of starting another, and it takes the title and ad ids from the service's last
     * intent. Otherwise it needs a command and a launch that did not come from recents before it
     * starts the service. In every other case it finishes.
     */
    private void handleIntent(Intent intent) {
        resetUi();

        if (intent == null) {
            // An empty intent keeps the extra lookups below from failing; it carries no command,
            // so it leads to finishAndReturn.
            intent = new Intent();
        }

        if (ConvertService.isRunning()) {
            registerListener();
            Intent data = ConvertService.getLastIntent();
            if (data != null) {
                titleText.setText(data.getStringExtra("ARG_PROCESS_TITLE"));
            } else {
                titleText.setText(getString(AppResources.ResString.fmc_converting));
            }

            // The toast saying only one file is processed at a time is skipped when the screen was
            // opened with the fromNotification extra set.
            if (!intent.getBooleanExtra("fromNotification", false)) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(AppResources.ResString.fmc_process_one_file), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            loadBanner(ConvertService.getLastIntent());
            loadInterstitial(ConvertService.getLastIntent(), null);
        } else {
            // Stored first because isLaunchedFromHistory and startConversionService both read
            // getIntent.
            setIntent(intent);
            Command command = intent.getParcelableExtra("ARG_COMMAND");

            // A relaunch from recents carries the old extras, so it finishes instead of converting
            // again.
            if (command != null && !isLaunchedFromHistory()) {
                loadBanner(intent);
                loadInterstitial(intent, null);
                startConversionService();
            } else {
                // The invalid-command toast appears only when another activity of the task sits
                // beneath this one.
                if (!isTaskRoot()) {
                    Toast.makeText(getApplicationContext(), getString(AppResources.ResString.fmc_invalid_command), Toast.LENGTH_LONG).show();
                }

                finishAndReturn();
            }
        }
    }

    /**
     * Uses the same skip conditions as loadInterstitial. Each call creates a new AdView and puts
     * it in the layout's native_parent FrameLayout.
     */
    private void loadBanner(Intent intent) {
        if (intent == null) {
            return;
        }

        String bannerAdUnitId = intent.getStringExtra("ARG_BANNER_ID");

        if (TextUtils.isEmpty(bannerAdUnitId) || !isNetworkAvailable()) {
            return;
        }

        bannerAd = new AdView(this);
        AdView adView = bannerAd;
        AdSize adSize = AdSize.MEDIUM_RECTANGLE;
        bannerAd.setAdUnitId(bannerAdUnitId);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        FrameLayout adContainer = ((FrameLayout) findViewById(AppResources.ResId.native_parent));
        // Clearing the container first keeps repeated handleIntent calls, such as after a
        // permission result, from stacking banners.
        adContainer.removeAllViews();
        adContainer.addView(bannerAd, params);
        requestBannerAd();
    }

    /**
     * Returns the screen to its in-progress state with zeroed counters. Cancel stays disabled
     * until registerListener enables it.
     */
    private void resetUi() {
        initHomeIntent();
        // The run-in-background button is shown only if some home-screen activity can handle
        // homeIntent.
        if (homeIntent.resolveActivity(getPackageManager()) != null) {
            runInBackgroundButton.setVisibility(View.VISIBLE);
        } else {
            runInBackgroundButton.setVisibility(View.GONE);
        }

        titleText.setText("");
        progressContent.setVisibility(View.VISIBLE);
        convertOptions.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        successOptions.setVisibility(View.GONE);

        cancelButton.setEnabled(false);

        progressBar.setProgress(0);
        percentText.setText(String.format(Locale.ENGLISH, "%d%%", 0));

        timeText.setText(String.format(Locale.ENGLISH, "%s / %s", "---", "---"));

    }

    private void initHomeIntent() {
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void requestBannerAd() {
        // Loads into the current bannerAd, so it must run after loadBanner assigns it.
        AdBannerLoader.loadBanner(bannerAd, null);
    }


    /**
     * The system sets this flag when the activity is relaunched from the recent-tasks list.
     */
    private boolean isLaunchedFromHistory() {
        return ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
    }

    private void keepScreenOn() {
        if (!screenKeptOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenKeptOn = true;
        }
    }

    private void allowScreenOff() {
        if (screenKeptOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenKeptOn = false;
        }
    }

    /**
     * The path is stored before the success UI is posted, so play and share can read it.
     */
    @Override
    public void onSuccess(String outPath) {
        outputPath = outPath;
        showConvertResult(ConvertService.Status.SUCCESS);
    }

    /**
     * Sends the user to the home screen without finishing this activity or removing its listener.
     */
    private void runInBackground() {
        initHomeIntent();
        startActivity(homeIntent);
    }

    /**
     * Shows a toast instead of a chooser when FileHelper returns no intent or no app can handle
     * it.
     */
    private void shareOutput() {
        Intent intent = FileHelper.createShareIntent(this, outputPath);

        if (intent == null || intent.resolveActivity(getPackageManager()) == null) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(AppResources.ResString.fmc_unable_share), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        String chooserTitle = getString(AppResources.ResString.fmc_share_using);
        startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Chooses the player from MediaFileUtils.getMediaType; the MIME type is only logged.
     */
    private void playOutput() {
        String mimeType = MediaFileUtils.getMimeType(outputPath);
        Logger.info("MimeType", mimeType);
        switch (MediaFileUtils.getMediaType(outputPath)) {
            case 2: // audio

                MusicPlayerDialog.newInstance(this, outputPath);
                break;

            case 3: // video

                VideoPlayer.start(this,outputPath,outputPath);
                break;

            default:

                // Any other media type goes to an external viewer, when some app can show it.
                Intent defaultIntent = FileHelper.createViewIntent(this, outputPath);
                if (defaultIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(defaultIntent);
                }
                break;
        }
    }


    /**
     * Relaunches the app's launcher activity with CLEAR_TOP, and does nothing if the package has
     * no launch intent.
     */
    private void returnToApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(
            getPackageName());
        if(intent != null && intent.resolveActivity(getPackageManager())!=null){
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }



    @Override
    protected void onPause() {
        // The screen may turn off while paused; onResume sets the flag again.
        allowScreenOff();

        if(bannerAd != null){
            bannerAd.pause();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and an empty result array counts as a denial. A grant
        // re-runs handleIntent with the current intent.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            handleIntent(getIntent());
        } else {
            finishAndReturn();
        }
    }

    @Override
    protected void onResume() {
        keepScreenOn();

        if(bannerAd != null){
            bannerAd.resume();
        }

        super.onResume();
    }

    @Override
    public void onProgress(String currentTime, int percent, long duration) {
        updateProgress(currentTime, percent, duration);
    }

    private void startConversionService() {
        // The listener is added before the start request, so this activity is already registered
        // when the service is asked to start.
        registerListener();
        startService(ConvertService.createStartIntent(this, getIntent().getExtras()));
    }

    private void registerListener() {
        ConvertService.addListener(this);
        // Re-enables cancel, which resetUi disabled.
        cancelButton.setEnabled(true);
    }

    private void unregisterListener() {
        ConvertService.removeListener(this);

        // Null-checked because the button may not have been bound when this runs from onDestroy.
        if (cancelButton != null) {
            cancelButton.setEnabled(false);
        }
    }


    /**
     * Shows an alert only for a live, non-finishing activity and a positive messageId. Any title
     * or button id of zero or less is left out, and a null listener is allowed. The previous
     * dialog is dismissed first.
     */
    public void showAlert(
            Activity activity,
            int titleId,
            int messageId,
            int positiveId,
            DialogInterface.OnClickListener positiveListener,
            int negativeId,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnDismissListener listener) {

        if (activity != null && !activity.isFinishing() && messageId > 0) {

            if (dialog != null) {
                dialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppResources.ResStyle.Theme_AppCompat_Light_Dialog_MinWidth)
                    .setMessage(messageId);
            if (titleId > 0) {
                builder.setTitle(titleId);
            }

            if (positiveId > 0) {
                builder.setPositiveButton(positiveId, positiveListener);
            }

            if (negativeId > 0) {
                builder.setNegativeButton(negativeId, negativeListener);
            }

            dialog = builder.create();
            dialog.setOnDismissListener(listener);

            // This check is on this activity, which may differ from the activity argument.
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishAndReturn();
    }

    /**
     * Reads the parent class from the service's last intent, not from this activity's intent. Only
     * when this is the task root does it start the parent with CLEAR_TOP. It falls back to the
     * app's launcher when there is no parent class or the parent cannot be started. It finishes in
     * every case.
     */
    public void finishAndReturn() {
        Intent data = ConvertService.getLastIntent();
        Class parentClazz = null;

        if (data != null) {
            parentClazz = (Class) data.getSerializableExtra("ARG_PARENT_CLASS");
        }

        if (isTaskRoot()) {
            if (parentClazz != null) {
                try {
                    Intent intent = new Intent(this, parentClazz);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    returnToApp();
                }
            } else {
                returnToApp();
            }
        }

        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == AppResources.ResId.btn_play) {
            playOutput();
        }

        if (id == AppResources.ResId.btn_share) {
            shareOutput();
        } else if (id == AppResources.ResId.btn_close) {
            finishAndReturn();
        } else if (id == AppResources.ResId.btn_cancel) {
            // Disabled at once so repeated taps do not send repeated stop requests; a CANCEL
            // status then reaches showConvertResult, which finishes the screen.
            cancelButton.setEnabled(false);
            startService(ConvertService.createStopIntent(this));
        } else if (id == AppResources.ResId.btn_run_in_background) {
            runInBackground();
        }
    }
}
