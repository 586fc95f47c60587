/*
 * Screen that lets the user pick video or audio files and hands the chosen paths back.
 * createIntentWithOptions packs the options as extras. onCreate sets a cancelled result, adds a
 * banner ad when an ad unit id is given and a network is up, and builds the tab pager only once
 * read-storage permission is held; otherwise it requests the permission and
 * onRequestPermissionsResult builds the pager later. Fragments report picks through
 * onMediaSelected, which either starts the target activity or returns the paths as this activity's
 * result. startSupportActionMode and restoreToolbarColors animate the tab strip between the normal
 * and action-mode colours.
 */
package com.galvolix.mediapicker.view.activity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;

import com.galvolix.fmpegmediaconverter.media.AdBannerLoader;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.util.ActivityUtils;
import com.galvolix.mediapicker.util.PermissionUtils;
import com.galvolix.mediapicker.view.fragment.AudioFragment;
import com.galvolix.mediapicker.view.fragment.BaseMediaFragment;
import com.galvolix.mediapicker.view.fragment.FileBrowseFragment;
import com.galvolix.mediapicker.view.fragment.RecordFragment;
import com.galvolix.mediapicker.view.fragment.VideosFragment;
import com.galvolix.mediapicker.view.widget.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaPickActivity extends BaseToolbarActivity implements BaseMediaFragment.OnMediaClickListener {
    /**
     * Checked, explained and requested as one group; the request always uses request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private PagerSlidingTabStrip tabStrip;
    private AdView adView;
    /**
     * Set only at the end of a complete setupPager run; onStart re-checks the permission only
     * after that, so the first start does not repeat the request already made from onCreate.
     */
    private boolean pagerReady = false;

    /**
     * Creates {@link Intent} to launch {@link MediaPickActivity}
     *
     * @param context         context to create intent
     * @param mediaType       data type to pick: 0 for video, 1 for audio
     * @param placeHolder     drawable res - custom placeholder, passed to the audio fragment
     * @param targetActivity  activity class which will get result from {@link MediaPickActivity} if target activity not set - result will be passed to calling activity
     * @param bannerAdUnitId  pass banner ID for the picker
     * @return generated {@link Intent} to launch  {@link MediaPickActivity}
     */
    public static Intent createIntent(Context context, int mediaType, int placeHolder, Class<?> targetActivity, String bannerAdUnitId) {
        // Delegates with multiSelectMode false, so a pick comes back as a single data Uri rather
        // than a list extra.
        return createIntentWithOptions(context, mediaType, placeHolder, targetActivity, false, bannerAdUnitId);
    }

    /**
     * Creates {@link Intent} to launch {@link MediaPickActivity}
     *
     * @param context          in which the {@link Intent} will be started
     * @param mediaType        data type to pick: 0 for video, 1 for audio
     * @param placeHolder      drawable res - custom placeholder, passed to the audio fragment
     * @param targetActivity   activity class which will get result from {@link MediaPickActivity} if target activity not set - result will be passed to calling activity
     * @param multiSelectMode  select mode: true if selection should be multiple, false otherwise
     * @param bannerAdUnitId   pass banner ID for the picker
     * @return generated {@link Intent} to launch  {@link MediaPickActivity}
     */
    public static Intent createIntentWithOptions(Context context, int mediaType, int placeHolder, Class<?> targetActivity, boolean multiSelectMode, String bannerAdUnitId) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        Intent intent = new Intent(context, MediaPickActivity.class);
        // These extra keys must match the strings read back in setupPager, setupBannerAd,
        // onMediaSelected and checkStoragePermission.
        intent.putExtra("ARG_MEDIA_TYPE", mediaType);
        // A Class is Serializable, so it travels as an extra. onMediaSelected reads it back with
        // getSerializableExtra.
        intent.putExtra("ARG_TARGET_CLASS", targetActivity);
        intent.putExtra("ARG_BANNER_ID", bannerAdUnitId);
        intent.putExtra("ARG_MULTI_SELECT", multiSelectMode);
        intent.putExtra("ARG_PLACE_HOLDER", placeHolder);
        return intent;
    }

    /**
     * Shows a dialog only while the activity is not finishing and the message is non-null; a
     * button text id of 0 or less leaves that button out, and a null listener gives a button that
     * only closes the dialog.
     */
    private void showAlert(String message, int positiveButtonText, DialogInterface.OnClickListener positiveListener, int negativeButtonText, DialogInterface.OnClickListener negativeListener) {
        if (!isFinishing() && message != null) {
            AlertDialog.Builder builder = new AlertDialog
                    .Builder(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                    .setMessage(message);
            if (positiveButtonText > 0) {
                builder.setPositiveButton(positiveButtonText, positiveListener);
            }
            if (negativeButtonText > 0) {
                builder.setNegativeButton(negativeButtonText, negativeListener);
            }
            builder.create().show();
        }
    }

    /**
     * Builds the tabs, in order: one media-list page for the requested type, a file-browse page,
     * and a record page when a recorder is available. It returns without building anything while
     * permission is missing, leaving pagerReady false.
     */
    private void setupPager(boolean requestPermission) {
        if (!checkStoragePermission(requestPermission)) {
            return;
        }
        // A missing extra gives -1, which falls to the default branch and throws.
        final int mediaType = getIntent().getIntExtra("ARG_MEDIA_TYPE", -1);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);

        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        Bundle fragmentArgs = new Bundle();
        // Only the video or audio list page receives these arguments; the other pages are built by
        // their own newInstance factories.
        fragmentArgs.putBoolean("ARG_MULTI_SELECT", getIntent().getBooleanExtra("ARG_MULTI_SELECT", false));
        switch (mediaType) {
            case 0: {
                VideosFragment videoFragment = new VideosFragment();
                videoFragment.setArguments(fragmentArgs);
                adapter.addFragment(videoFragment, getString(R.string.mpick_videos));
                break;
            }
            case 1: {
                AudioFragment audioFragment = new AudioFragment();
                // The placeholder is forwarded only to the audio page; the video branch ignores
                // it.
                fragmentArgs.putInt("ARG_PLACE_HOLDER", getIntent().getIntExtra("ARG_PLACE_HOLDER", 0));
                audioFragment.setArguments(fragmentArgs);
                adapter.addFragment(audioFragment, getString(R.string.mpick_audio));
                break;
            }
            default: {
                throw new IllegalArgumentException(mediaType + " is unknown data type");
            }
        }

        adapter.addFragment(FileBrowseFragment.newInstance(mediaType), getString(R.string.mpick_other));

        // For example, a video pick on a device with a camera and an app that handles video
        // capture gets three tabs, Videos, Other and Record; without those it gets two.
        if (mediaType == 0 && canRecordVideo()) {
            adapter.addFragment(RecordFragment.newInstance(0), getString(R.string.mpick_record));
        } else if (mediaType == 1 && canRecordAudio()) {
            adapter.addFragment(RecordFragment.newInstance(1), getString(R.string.mpick_record));
        }

        // The limit equals the page count, so every page stays alive and the clearSearch loop
        // below reaches all of them.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);

        tabStrip.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On every page change the keyboard is hidden and clearSearch runs on all pages,
                // not just the one left.
                ActivityUtils.hideKeyboard(MediaPickActivity.this);
                // Every added fragment must be a BaseMediaFragment, or this cast throws.
                for (Object fragment : adapter.getFragments()) {
                    ((BaseMediaFragment) fragment).clearSearch();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabStrip.setOnTabClickListener(new PagerSlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                // Only a tap on the tab of the page already showing scrolls that page to the top.
                if (pager.getCurrentItem() == position) {
                    ((BaseMediaFragment) adapter.getItem(position)).scrollToTop();
                }
            }
        });

        pagerReady = true;
    }

    private void setupBannerAd() {
        // No banner is created when the extra is null or empty, or when no network is connected at
        // that moment; adView then stays null and the lifecycle methods skip it.
        String adUnitId = getIntent().getStringExtra("ARG_BANNER_ID");
        if (!TextUtils.isEmpty(adUnitId)) {
            if (isNetworkConnected()) {
                adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(adUnitId);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.banner_container);
                // Cleared first so the container holds only this one banner.
                frameLayout.removeAllViews();
                frameLayout.addView(adView, params);
                AdBannerLoader.loadBanner(adView, null);
            }
        }
    }

    /**
     * Needs both an app that handles the video-capture intent and a device reporting a camera; the
     * audio check only needs a handler.
     */
    private boolean canRecordVideo() {
        Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        return recordVideoIntent.resolveActivity(getPackageManager()) != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private boolean canRecordAudio() {
        Intent recordAudioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        return recordAudioIntent.resolveActivity(getPackageManager()) != null;
    }

    /**
     * Null paths means nothing was picked: the activity finishes and the caller gets the
     * RESULT_CANCELED set in onCreate. Otherwise single-select sends paths[0] as the intent data,
     * while multi-select sends every path in a string list under the "data" extra.
     */
    @Override
    public void onMediaSelected(String... paths) {
        ActivityUtils.hideKeyboard(this);

        if (paths == null) {
            finish();
        } else {
            // Null when no target class was given, which selects the set-result branch below.
            Class<?> clazz = (Class<?>) getIntent().getSerializableExtra("ARG_TARGET_CLASS");
            if (clazz != null) {
                Intent intent = new Intent(this, clazz);
                if (!getIntent().getBooleanExtra("ARG_MULTI_SELECT", false)) {
                    intent.setData(Uri.parse(paths[0]));
                } else {
                    intent.putStringArrayListExtra("data", new ArrayList<String>(Arrays.asList(paths)));
                }
                // This branch starts the target but does not call finish, so the picker stays on
                // the back stack under it.
                intent.putExtra("ARG_RETURN_DATA", true);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                if (!getIntent().getBooleanExtra("ARG_MULTI_SELECT", false)) {
                    intent.setData(Uri.parse(paths[0]));
                } else {
                    intent.putStringArrayListExtra("data", new ArrayList<String>(Arrays.asList(paths)));
                }

                // Overwrites the cancelled result from onCreate just before finishing.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }

    }

    /**
     * When an action mode really starts, fades the tab strip from the primary to the action-mode
     * colour over 300 ms and, from Lollipop on, sets the status bar to the action-mode dark colour
     * at once; restoreToolbarColors plays the reverse.
     */
    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        ActionMode actionMode = super.startSupportActionMode(callback);

        if (actionMode != null) {
            final int fromColor = ContextCompat.getColor(this, R.color.mpick_colorPrimary);
            final int toColor = ContextCompat.getColor(this, R.color.mpick_actionModeColorPrimary);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            colorAnimation.setDuration(300);

            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // ArgbEvaluator hands out each in-between colour as a boxed Integer.
                    tabStrip.setBackgroundColor((Integer) animator.getAnimatedValue());
                }

            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                if (window != null) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.mpick_actionModeColorPrimaryDark));
                }
            }

            colorAnimation.start();
        }

        return actionMode;
    }

    /**
     * Returns true only when the permission is already held. Otherwise it asks: with
     * requestPermission true and a rationale due, a dialog explains first and Grant makes the
     * request; in every other case the request goes out at once. Either way it returns false and
     * the pager waits for onRequestPermissionsResult.
     */
    boolean checkStoragePermission(boolean requestPermission) {
        boolean hasStoragePermission = true;
        if (!PermissionUtils.hasPermissions(this, STORAGE_PERMISSIONS)) {
            if (requestPermission &&
                    PermissionUtils.shouldShowRationale(this, STORAGE_PERMISSIONS)) {

                showAlert(
                        getString(
                                R.string.mpick_permission_storage_rationale,
                                getString(
                                        1 == getIntent().getIntExtra("ARG_MEDIA_TYPE", -1) ?
                                                R.string.mpick_your_audio :
                                                R.string.mpick_your_video
                                )
                        ),
                        R.string.mpick_grant,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermission();
                            }
                        },
                        R.string.mpick_cancel,
                        null
                );
            } else {
                requestStoragePermission();
            }

            hasStoragePermission = false;
        }

        return hasStoragePermission;
    }

    private void requestStoragePermission() {
        // Request code 1 is the value matched in onRequestPermissionsResult.
        PermissionUtils.requestPermissions(
                MediaPickActivity.this,
                STORAGE_PERMISSIONS,
                1
        );
    }

    @Override
    public void finish() {
        // Done here so that every way of finishing, including onMediaSelected and the Cancel
        // dialog button, hides the keyboard first.
        ActivityUtils.hideKeyboard(this);
        super.finish();
    }

    private boolean isNetworkConnected() {
        // No active network gives null, which counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Reverse of the startSupportActionMode animation: the tab strip fades back to the primary
     * colour over 300 ms and the status bar returns to the primary dark colour.
     */
    public void restoreToolbarColors() {
        final int fromColor = ContextCompat.getColor(this, R.color.mpick_actionModeColorPrimary);
        final int toColor = ContextCompat.getColor(this, R.color.mpick_colorPrimary);

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnimation.setDuration(300);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                tabStrip.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.mpick_colorPrimaryDark));
            }
        }
        colorAnimation.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mpick_activity_media);
        // Set before anything else, so leaving with back or a null pick reports RESULT_CANCELED
        // with no data unless onMediaSelected overwrites it.
        setResult(Activity.RESULT_CANCELED, null);
        // Runs before the pager so the banner is added even while the pager is held back waiting
        // for permission.
        setupBannerAd();
        // True lets the first check show the rationale dialog before requesting.
        setupPager(true);
    }

    @Override
    protected void onDestroy() {
        // The ad lifecycle calls are forwarded only when a banner was created.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // On a grant the pager is built now that the check passes. On a denial, Try again
                // calls setupPager(false), which skips the rationale and requests again, and
                // Cancel finishes the picker.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    setupPager(true);
                } else {
                    showAlert(
                            getString(R.string.mpick_storage_permission_not_granted),
                            R.string.mpick_try_again,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setupPager(false);
                                }
                            },
                            R.string.mpick_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    );
                }
                break;
            }
            default: {
                // Any other request code goes to the framework.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each return to the foreground after the pager exists, requesting the permission
        // again if it was revoked meanwhile.
        if (pagerReady) {
            checkStoragePermission(true);
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists filled by addFragment, so index i of each
     * belongs to page i; all pages are created up front in setupPager, and getItem only looks them
     * up.
     */
    private class TabPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {
        private final List<T> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private List<T> getFragments() {
            return fragments;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells ViewPager that every page has moved, so after a data change it
            // drops and re-adds them all.
            return POSITION_NONE;
        }

        @Override
        public T getItem(int position) {
            // Past the last page it returns null instead of throwing.
            return position >= fragments.size() ? null : fragments.get(position);
        }

        void addFragment(T fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
