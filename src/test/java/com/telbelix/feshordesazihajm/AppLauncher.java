package com.telbelix.feshordesazihajm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvolix.mediapicker.view.activity.MediaPickActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        Context context = ApplicationProvider.getApplicationContext();
        Activity activity = follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        String video = System.getProperty("video");
        if (video != null) {
            ((MediaPickActivity) activity).onPicked(new File(video).getAbsolutePath());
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
        Activity activity = (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        while (activity.isFinishing() && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        }
        return activity;
    }

    private static void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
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
        if (!view.isShown()) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (!TextUtils.isEmpty(text)) {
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
