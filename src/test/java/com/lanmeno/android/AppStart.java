package com.lanmeno.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Starts the app (README: the start command): the backend stand-in on this machine, then the manifest's
 * LAUNCHER activity (TasteBudMainActivity, or the one named by -Dstart.activity=AzulMainActivity), prints the texts its
 * screen shows and writes target/screen.png. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Jobs.startBackend();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        String wanted = System.getProperty("start.activity", "TasteBudMainActivity");
        String name = launchers.get(0).activityInfo.name;
        for (ResolveInfo info : launchers) {
            if (!wanted.isEmpty() && info.activityInfo.name.endsWith("." + wanted)) {
                name = info.activityInfo.name;
            }
        }
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().get();
        Jobs.settle(Long.getLong("start.settle", 4000));
        System.out.println("== " + name + " shows:");
        for (String text : Jobs.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Jobs.screenshot(activity, "target/screen.png");
        System.out.println("== screenshot: target/screen.png");
    }
}
