/*
 * Launches the app under Robolectric the way the home screen would and saves a picture of each
 * screen. It starts the content server, resolves the package's launcher activity, and drives
 * Splash until its loading completes. It then follows the intent Splash started into MainActivity.
 * Each screen's text and the magazine list are printed, and each decor view is rendered to a PNG
 * under target.
 */
package com.dorlavel.discovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dorlavel.discovery.model.MagEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

/** The start command (start.sh): launches the app as the launcher does, on the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If the manifest declares no launcher activity this returns null, and the next line
        // throws a NullPointerException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Requiring totalCount > 0 keeps the initial state from passing as done: before loading
        // starts both counts are 0, and 0 == 0 alone would end the wait at once.
        TestSupport.idleUntil(() -> splash.totalCount > 0 && splash.loadedCount == splash.totalCount);
        System.out.println("graphics: " + System.getProperty("robolectric.graphicsMode", "LEGACY"));
        System.out.println("Splash: " + splash.statusText.getText() + ", version " + splash.versionText.getText());
        save(splash, "splash");
        // Advancing the main looper's clock by two seconds runs any messages due within that time,
        // so a delayed hand-off from Splash can happen before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Background work runs on real threads, so the test sleeps in real time and then idles the
        // looper to run whatever those threads posted back.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity: header " + main.currentMagId + ", grid shows "
                + main.magAdapter.getItemCount() + " of " + MainActivity.magList.size() + " (the latest year):");
        for (MagEntry e : MainActivity.magList)
            System.out.println("  " + e.magId + "  " + e.year + "年" + e.month + "月 第" + e.num + "期  " + e.title
                    + " / " + e.titleEn + "  " + e.price + "  status " + e.status + (e.token == null ? "" : ", token " + e.token));
        save(main, "main");
    }

    /**
     * Draws the decor view at its laid-out size into target/NAME.png. A zero width or height makes
     * createBitmap throw, and a missing target folder makes the stream open fail. The quality
     * argument does not change a PNG, which is lossless.
     */
    static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name + ".png");
    }
}
