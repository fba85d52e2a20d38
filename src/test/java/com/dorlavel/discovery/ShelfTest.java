/*
 * Exercises the launch flow from Splash to MainActivity's magazine shelf and MyMagListActivity
 * against the local test server, with magazines.js copied into the app files before each test.
 * Splash fetches the list and the covers, counting them in totalCount and loadedCount, and removes
 * a downloaded magazine folder whose fetched version differs from the one on disk. The shelf marks
 * each MagEntry as None, Purchased, Downloading or Installed, filters entries by year through a
 * spinner, and downloads, unpacks and opens a magazine's SectionMain. Purchases arrive through
 * onPurchasesUpdated, and a shared preference flag sets tokens on some issues.
 */
package com.dorlavel.discovery;

import static com.dorlavel.discovery.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.dorlavel.discovery.model.MagEntry;
import com.dorlavel.mgz.cnn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    Application app = RuntimeEnvironment.getApplication();
    File files = app.getFilesDir();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The task map is static, so entries left over from an earlier test would make the shelf
        // report a download in progress.
        TaskRegistry.tasks.clear();
        // Files.copy throws if the target already exists, so this relies on each test starting
        // with no magazines.js in the files directory.
        Files.copy(new File(TestSupport.CONTENT, "magazines.js").toPath(), new File(files, "magazines.js").toPath());
    }

    MainActivity shelf() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MagEntry entry(String magId) {
        // magList is static and reflects the shelf built most recently; returns null when no entry
        // has the id.
        for (MagEntry e : MainActivity.magList)
            if (e.magId.equals(magId)) return e;
        return null;
    }

    /** Shows the 2016 entries (1601, 1612) and taps the one at pos. */
    static void tap2016(MainActivity a, int pos) {
        ((Spinner) a.findViewById(R.id.mag_list_spinner)).setSelection(1);
        // The spinner selection takes effect on the main looper, which tap idles before it lays
        // out the list.
        tap(a.findViewById(R.id.mag_list), pos);
    }

    static void tap(RecyclerView list, int pos) {
        shadowOf(Looper.getMainLooper()).idle();
        // Lays the list out by hand so that the holder for pos exists without a laid-out window;
        // the raw ints 1000 and 2000 have no mode bits, so they act as UNSPECIFIED measure specs.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the latest dialog's positive button (its handler runs on the main looper). */
    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    void opensSectionMain(android.app.Activity a, String magId) throws Exception {
        // The download and install run off the main thread, so this polls until an activity start
        // has been queued.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SectionMain.class.getName(), i.getComponent().getClassName());
        assertEquals(magId, i.getStringExtra("magID"));
        // A finished install leaves section.js in the magazine folder and removes the downloaded
        // zip.
        assertTrue(new File(files, "mag" + magId + "/section.js").exists());
        assertFalse(new File(files, "mag" + magId + "/install.zip").exists());
    }

    @Test
    public void splashLoadsListAndCoversThenDropsUpdatedMagazine() throws Exception {
        // With no list on disk, the splash must fetch it from the server.
        new File(files, "magazines.js").delete();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Splash.class);
        Splash s = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Both counters reach 3 once the list's three entries and their covers have loaded.
        idleUntil(() -> s.totalCount == 3 && s.loadedCount == 3);
        assertTrue(new File(files, "magazines.js").exists());
        for (String id : new String[]{"1601", "1612", "1701"})
            assertTrue(new File(files, "cover/mag_" + id + ".jpg").length() > 0);
        assertEquals(100, s.progressBar.getProgress());
        // Advancing the clock 2 s lets the splash's posted move to the shelf run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // a later run: 1601's version went up since the list on disk, 1612's did not
        String list = new String(Files.readAllBytes(new File(files, "magazines.js").toPath()));
        // replaceFirst changes only the first "version":1, which belongs to 1601 as the asserts
        // below show, so the disk copy is now older than the server's list.
        Files.write(new File(files, "magazines.js").toPath(), list.replaceFirst("\"version\":1", "\"version\":0").getBytes());
        // These folders stand for downloaded content; only 1601's is removed, because only its
        // version changed.
        new File(files, "mag1601/S1").mkdirs();
        new File(files, "mag1612").mkdirs();
        Splash later = Robolectric.buildActivity(Splash.class, launch).setup().get();
        idleUntil(() -> later.loadedCount == 3);
        assertFalse(new File(files, "mag1601").exists());
        assertTrue(new File(files, "mag1612").exists());
    }

    /** Answers /magazines.js with the body (404 for null) while the splash runs on to the shelf. */
    Splash splashWithList(String body) throws Exception {
        TestSupport.server.createContext("/magazines.js", ex -> {
            // Both an empty body and a missing one send a length of -1, which tells HttpServer
            // there is no body; only the status differs, 404 against 200.
            byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        try {
            Splash s = Robolectric.buildActivity(Splash.class).setup().get();
            Intent[] next = new Intent[1];
            // Each poll advances the clock 100 ms, enough to pass the splash's delay, until it has
            // started its next activity.
            idleUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return (next[0] = shadowOf(s).getNextStartedActivity()) != null;
            });
            assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
            return s;
        } finally {
            // HttpServer will not create a second context on the same path, so the handler is
            // removed in finally, leaving the next call free to add its own.
            TestSupport.server.removeContext("/magazines.js");
        }
    }

    @Test
    public void splashKeepsItsListDropsCutCoversAndGoesOnWithoutAList() throws Exception {
        File list = new File(files, "magazines.js");
        String given = new String(Files.readAllBytes(list.toPath()));
        // An empty 200 body leaves the file already on disk unchanged, and the splash still counts
        // three entries from it.
        Splash empty = splashWithList("");
        assertEquals(3, empty.totalCount);
        assertEquals(given, new String(Files.readAllBytes(list.toPath())));

        // a list that names no version for 1601 keeps its files; a cover cut off is not kept
        java.net.ServerSocket drop = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket c = drop.accept()) {
                c.getInputStream().read(new byte[1024]);
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
            } catch (Exception closed) {
            }
        }).start();
        new File(files, "cover/mag_1612.jpg").delete();
        new File(files, "mag1601").mkdirs();
        // Removes 1601's version field, the first one in the list, and points 1612's cover at the
        // socket above.
        splashWithList(given.replaceFirst("\"version\":1,", "")
                .replace("localhost:8089/cover/1612.jpg", "localhost:" + drop.getLocalPort() + "/cover/1612.jpg"));
        drop.close();
        assertTrue(new File(files, "mag1601").exists());
        assertFalse(new File(files, "cover/mag_1612.jpg").exists());

        // no list at all: the splash still goes on, to an empty shelf
        list.delete();
        // A 404 with no list left on disk still leads to the shelf.
        splashWithList(null);
        assertEquals(0, ((RecyclerView) shelf().findViewById(R.id.mag_list)).getAdapter().getItemCount());
    }

    @Test
    public void shelfStatusesHeaderYearsPopupNewsAndBack() throws Exception {
        TestSupport.installSample(app);
        MainActivity a = shelf();
        // installSample puts 1601's content in place, so its entry is Installed while 1612 stays
        // None.
        assertEquals("Installed", entry("1601").status);
        assertEquals("None", entry("1612").status);
        // The header shows the EN title of the magazine it features.
        assertEquals("Travel and Trade", ((TextView) a.findViewById(R.id.new_mag_title_en)).getText());
        RecyclerView list = a.findViewById(R.id.mag_list);
        shadowOf(Looper.getMainLooper()).idle();
        // The default spinner selection lists a single entry.
        assertEquals(1, list.getAdapter().getItemCount());
        tap2016(a, 1);
        // Position 1 in the 2016 view is 1612, which is not installed, so tapping it opens the
        // info popup instead of starting a download.
        assertEquals(2, list.getAdapter().getItemCount());
        ImageView status = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mag_status);
        assertEquals(R.mipmap.btn_status_read, shadowOf(status.getDrawable()).getCreatedFromResId());
        View popup = a.findViewById(R.id.mag_pop_information);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("年度回顧", ((TextView) a.findViewById(R.id.mag_pop_title)).getText());
        a.findViewById(R.id.btn_close_pop).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        a.findViewById(R.id.btn_about_new).performClick();
        // The header's about button reuses the same popup for the featured magazine.
        assertEquals("旅行與貿易", ((TextView) a.findViewById(R.id.mag_pop_title)).getText());

        // The first dialog shown is the one the shelf opens at start; ticking its checkbox stops
        // it from appearing again, which the count comparison at the end checks.
        AlertDialog news = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        ((CheckBox) news.findViewById(R.id.check_box_dont_show)).performClick();
        // Back asks for confirmation first; only the OK button finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("確定要離開？", message(dialog()));
        ok();
        assertTrue(a.isFinishing());
        int shown = ShadowDialog.getShownDialogs().size();
        shelf();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void freeEntryDownloadsInstallsAndOpens() throws Exception {
        MainActivity a = shelf();
        tap2016(a, 0);
        // The status becomes Downloading as soon as the tap is handled, before any network work is
        // done.
        assertEquals("Downloading", entry("1601").status);
        opensSectionMain(a, "1601");
        assertEquals("Installed", entry("1601").status);
    }

    @Test
    public void halfInstalledEntryAsksToDownloadAgain() throws Exception {
        TestSupport.installSample(app);
        // An install.zip left in an installed folder makes the tap ask for a fresh download; OK
        // starts it, and the magazine then opens.
        new File(files, "mag1601/install.zip").createNewFile();
        MainActivity a = shelf();
        tap2016(a, 0);
        assertEquals("下載安裝程序失敗，請您重新下載安裝。", message(dialog()));
        ok();
        opensSectionMain(a, "1601");
    }

    @Test
    public void paidEntryNeedsPurchaseThenDownloadsAndRetries() throws Exception {
        MainActivity a = shelf();
        tap2016(a, 1);
        // On a paid entry with no purchase, the status button leaves the status at None and sets
        // no token.
        a.findViewById(R.id.btn_pop_status).performClick();
        assertEquals("None", entry("1612").status);
        assertNull(entry("1612").token);
        // The purchase's productId mag_1612 maps to entry 1612, which becomes Purchased and takes
        // its purchaseToken as the token.
        a.onPurchasesUpdated(Collections.singletonList(new Purchase("{\"productId\":\"mag_1612\",\"purchaseToken\":\"t1\"}", "")));
        assertEquals("Purchased", entry("1612").status);
        assertEquals("t1", entry("1612").token);
        tap(a.findViewById(R.id.mag_list), 1);
        assertEquals("Downloading", entry("1612").status);
        // the stand-in has no content for 1612: the download fails
        idleUntil(() -> TaskRegistry.tasks.isEmpty());
        assertEquals("請先確認您的網路連線正常，再重新下載安裝。", message(dialog()));
        ok();
        assertEquals("Purchased", entry("1612").status);
        tap(a.findViewById(R.id.mag_list), 1);
        assertEquals("Downloading", entry("1612").status);
        idleUntil(() -> TaskRegistry.tasks.isEmpty());
    }

    @Test
    public void hamiPassOfferFreeIssuesAndWaitDialog() throws Exception {
        // With this flag value the shelf shows an offer dialog and sets no token; with "hamipass"
        // below, entries 1612 and 1701 get the token "hamipass".
        app.getSharedPreferences("setting", 0).edit().putString("isHamiPass", "notHamiPass").commit();
        shelf();
        assertTrue(message(dialog()).startsWith("中華電信用戶HamiPass專屬優惠6期免費"));
        assertNull(entry("1701").token);
        app.getSharedPreferences("setting", 0).edit().putString("isHamiPass", "hamipass").commit();
        MainActivity a = shelf();
        assertEquals("hamipass", entry("1612").token);
        assertEquals("hamipass", entry("1701").token);
        java.util.List<String> bought = new java.util.ArrayList<>();
        // Replaces launchPurchase so that any purchase attempt is recorded instead of going to the
        // billing library.
        a.billingHelper = new BillingHelper(a, a) {
            @Override
            public void launchPurchase(String productId, String skuType) {
                bought.add(productId);
            }
        };
        tap2016(a, 0);
        // While 1601 is downloading, the header's status button shows only a wait dialog and
        // starts no purchase.
        a.findViewById(R.id.btn_new_status).performClick();
        assertEquals("已有雜誌正在下載當中，請稍後。", message(dialog()));
        assertTrue(bought.isEmpty());
        opensSectionMain(a, "1601");
    }

    @Test
    public void menuOpensMyMagazinesAndInstructions() throws Exception {
        MainActivity a = shelf();
        // After buying 1701, the My magazines list holds two entries with 1701 first; position 1
        // then opens 1601.
        a.onPurchasesUpdated(Collections.singletonList(new Purchase("{\"productId\":\"mag_1701\",\"purchaseToken\":\"t2\"}", "")));
        Intent my = menu(a, 0);
        assertEquals(MyMagListActivity.class.getName(), my.getComponent().getClassName());
        MyMagListActivity m = Robolectric.buildActivity(MyMagListActivity.class, my).setup().get();
        assertEquals(2, m.magList.size());
        assertEquals("1701", m.magList.get(0).magId);
        m.showMagPopup("1701");
        assertEquals("旅行與貿易", ((TextView) m.findViewById(R.id.mag_pop_title)).getText());
        m.findViewById(R.id.btn_close_pop).performClick();
        assertEquals(View.GONE, m.findViewById(R.id.mag_pop_information).getVisibility());
        tap(m.findViewById(R.id.my_mag_list), 1);
        opensSectionMain(m, "1601");
        // The same screen sits at different menu positions: item 1 on the shelf and item 0 in My
        // magazines.
        assertEquals(InstructionActivity.class.getName(), menu(a, 1).getComponent().getClassName());
        assertEquals(InstructionActivity.class.getName(), menu(m, 0).getComponent().getClassName());
    }

    /** Clicks the item at pos of the screen's menu and returns the activity it starts. */
    static Intent menu(android.app.Activity a, int pos) {
        a.findViewById(R.id.btn_menu).performClick();
        ListView items = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, pos, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }
}
