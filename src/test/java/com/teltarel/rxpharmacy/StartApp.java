/*
 * Reports connected Wi-Fi, resolves the launcher activity from the package manager and brings it
 * up. If that activity starts another screen at once, that screen is brought up in its place; only
 * one such hop is followed. The visible texts of the screen the user sees are printed depth-first.
 * Its decor view is then drawn at a fixed 1080 by 1920 pixels into a PNG file.
 */
package com.teltarel.rxpharmacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import pharmacy.PharmacyServer;

/**
 * The app's start in its host, Robolectric (README: "Start"): starts the pharmacy web service stand-in, launches the
 * manifest's launcher activity, prints what the first screen shows and saves a screenshot under target/.
 * Run with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        PharmacyServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The host's network, as a device has one (Snowplow reads its type name).
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so it is set on the field directly; without it,
        // getTypeName would not return WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // A package without a launcher activity gives null here, and the next line fails with a
        // NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = show(launcher, launch);
        // A screen the launcher opens at once (e.g. the pharmacy search when none is chosen) is what the user sees.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // The started intent is passed on, so the second screen gets the extras that the
            // launcher gave it.
            shown = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("First screen: " + shown.getClass().getName());
        printTexts(root);
        // A view tree that has not been measured and laid out has no size, so drawing it would
        // leave the bitmap blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static Activity show(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // 60 rounds of 50 ms give about three seconds of real time, running queued main-thread
        // work each round. Results that other threads post, such as server replies, can then reach
        // the screen before it is read.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped along with all its children, so only text the user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped, which keeps blank labels out of the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
