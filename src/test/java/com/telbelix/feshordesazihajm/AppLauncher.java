/*
 * Drives the app in Robolectric from its launcher intent to the screen it settles on, then prints
 * that screen's visible texts, content descriptions and open dialogs to standard output. start
 * grants the requested permissions first. follow then starts activities one after another for as
 * long as each one finishes and has started a next one. With the video property set, start feeds
 * that path to the picker and follows on, polling until the progress dialog closes. print then
 * advances the main looper so late results land before printTexts walks the view tree depth first.
 */
package com.telbelix.feshordesazihajm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvolix.mediapicker.view.activity.MediaPickActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, not a test (the plain test run leaves it out): starts the app as a home screen
 * does and prints the screen it comes to. With -Dvideo=PATH the picker hands that file on, and
 * the compressor screen is printed once its probe is done. See the README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // installed with its permissions granted, as `adb install -g` does
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // follow is needed because the launch activity may finish at once and hand off, for
        // example to the picker; the loop stops at the first activity that stays.
        Activity activity = follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        String video = System.getProperty("video");
        if (video != null) {
            ((MediaPickActivity) activity).onMediaSelected(new File(video).getAbsolutePath());
            activity = follow(shadowOf(activity).getNextStartedActivity());
            // the probe runs ffmpeg off the main thread behind a progress dialog
            for (int i = 0; i < 1500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && ShadowDialog.getLatestDialog().isShowing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        print(activity);
    }

    /** Starts the intent's activity, and each one a finishing activity starts in its place. */
    private static Activity follow(Intent intent) throws ClassNotFoundException {
        Activity activity = start(intent);
        // The assignment in the condition pulls the next started intent only for a finishing
        // activity; a live activity, or a finishing one that started nothing, ends the loop.
        while (activity.isFinishing() && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = start(intent);
        }
        return activity;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's explicit component; an intent with no component gives
        // null here and so a NullPointerException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Started: " + type.getName());
        // setup runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) throws InterruptedException {
        // lets background loads end and their results reach the screen
        Thread.sleep(500);
        // idleFor moves the paused looper's clock on by 1 s, so delayed posts due within it run
        // too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("On screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  Dialog:");
                printTexts(dialog.getWindow().getDecorView(), "    ");
            }
        }
    }

    /** Prints the visible texts, and the description of a view that shows no text. */
    private static void printTexts(View view, String indent) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (!TextUtils.isEmpty(text)) {
            // A text is marked disabled when the view or its direct parent is disabled; higher
            // ancestors are not checked.
            System.out.println(indent + text + (view.isEnabled() && (view.getParent() == null || ((View) view.getParent()).isEnabled()) ? "" : " (disabled)"));
        } else if (!TextUtils.isEmpty(view.getContentDescription())) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
