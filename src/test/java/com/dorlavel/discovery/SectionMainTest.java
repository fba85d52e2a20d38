/*
 * Opens SectionMain for the installed sample magazine 1601 and checks its header, its optional
 * extra link and its section list. Each row shows a status icon and a progress label taken from
 * TaskRegistry's download and unzip maps, keyed by the magazine id plus "S" plus the section
 * number. Tapping a section either downloads and unpacks it from the local test server or, once
 * its files are present, starts the reader that the section's mode selects. The static task maps
 * are cleared before each test because they outlive each activity.
 */
package com.dorlavel.discovery;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.mgz.cnn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SectionMainTest {
    private File mag;

    @Before
    public void installSample() throws Exception {
        // These maps are static, so keys left over from an earlier test would change row statuses.
        TaskRegistry.downloadTasks.clear();
        TaskRegistry.unzipTasks.clear();
        mag = TestSupport.installSample(RuntimeEnvironment.getApplication());
    }

    private SectionMain start(String extraLink) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SectionMain.class);
        intent.putExtra("magID", "1601");
        intent.putExtra("productID", "mag_1601");
        intent.putExtra("infoTitle", "2016年1月 第1期");
        // The token "Free" is passed as the magazine's token, the same value a free issue carries
        // when opened from the shelf.
        intent.putExtra("token", "Free");
        intent.putExtra("extraLink", extraLink);
        SectionMain activity = Robolectric.buildActivity(SectionMain.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static View row(SectionMain activity, int position) {
        RecyclerView list = activity.findViewById(R.id.section_list);
        // RecyclerView lays out only rows near the viewport; scrolling and idling first makes
        // findViewByPosition return a view rather than null for a far row.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int status(View row) {
        // Compares icons by the resource id each drawable was created from, since the status icon
        // is set from a mipmap resource.
        return shadowOf(((ImageView) row.findViewById(R.id.section_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsSectionsWithTitleLinkAndStatus() {
        // A download entry for S2 and an unzip entry for S3 both show the loading icon; their
        // labels are checked below at 0%.
        TaskRegistry.downloadTasks.put("1601S2", "Download");
        TaskRegistry.unzipTasks.put("1601S3", "Unzip");
        SectionMain activity = start("http://localhost:8089/extra/1601.html");
        assertEquals("2016年1月 第1期 / 內容列表", text(activity.getWindow().getDecorView(), R.id.mag_infomation_title));
        TextView link = activity.findViewById(R.id.extra_link);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals("http://localhost:8089/extra/1601.html",
                ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());

        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.section_list)).getAdapter().getItemCount());
        String[] titles = {"Cover Story", "World News", "Business English", "Daily Talk"};
        // installSample leaves S4 without content (the third test copies it in), so S4 shows the
        // download icon, while S1, which has no task entry, shows read.
        int[] statuses = {R.mipmap.btn_status_read, R.mipmap.btn_status_loading, R.mipmap.btn_status_loading,
                R.mipmap.btn_status_download};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(row(activity, i), R.id.section_title_en));
            assertEquals(statuses[i], status(row(activity, i)));
        }
        assertEquals("世界新聞", text(row(activity, 1), R.id.section_title_tw));
        // Lesson lines are the TW title then the EN title, one line per lesson, joined by
        // newlines.
        assertEquals("氣候會議 Climate Talks\n科技新知 Tech Update", text(row(activity, 1), R.id.section_lessons));
        assertEquals("下載中 0%", text(row(activity, 1), R.id.section_progress));
        assertEquals("解壓縮中 0%", text(row(activity, 2), R.id.section_progress));
    }

    @Test
    public void tappingMissingSectionFetchesAndUnpacksIt() throws Exception {
        TestSupport.startServer();
        SectionMain activity = start("");
        // The tap registers the download task under 1601S4 at once, before any network work is
        // done.
        row(activity, 3).performClick();
        assertTrue(TaskRegistry.downloadTasks.containsKey("1601S4"));
        // Polls the looper until the row turns to read; by then the zip has been fetched, unpacked
        // and deleted, and both registries have dropped their entries.
        TestSupport.idleUntil(() -> status(row(activity, 3)) == R.mipmap.btn_status_read);
        assertTrue(new File(mag, "S4/talk.mp3").isFile());
        assertFalse(new File(mag, "S4/install.zip").exists());
        assertTrue(TaskRegistry.downloadTasks.isEmpty() && TaskRegistry.unzipTasks.isEmpty());
    }

    @Test
    public void tappingDownloadedSectionOpensItsReader() throws Exception {
        // Copies S4's content into place so that all four sections count as downloaded.
        TestSupport.copyTree(new File(TestSupport.CONTENT, "mag1601/S4/install").toPath(), new File(mag, "S4").toPath());
        SectionMain activity = start("");
        // An empty extraLink hides the link view.
        assertEquals(View.GONE, activity.findViewById(R.id.extra_link).getVisibility());
        // The mode selects the reader: MAG and MAG_VIDEO open Interactive, MAG_AUDIO opens
        // PageActivity and AUDIO opens VideoActivity, for sections 1 to 4 in order.
        Class<?>[] readers = {Interactive.class, Interactive.class, PageActivity.class, VideoActivity.class};
        String[] modes = {"MAG", "MAG_VIDEO", "MAG_AUDIO", "AUDIO"};
        for (int i = 0; i < 4; i++) {
            row(activity, i).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(readers[i].getName(), intent.getComponent().getClassName());
            assertEquals(modes[i], intent.getStringExtra("MODETYPE"));
            assertEquals("1601", intent.getStringExtra("magID"));
            assertEquals(String.valueOf(i + 1), intent.getStringExtra("sectionID"));
            assertEquals("0", intent.getStringExtra("lessonIndex"));
            // InternalPath is the section folder under the magazine folder, for example mag1601/S3
            // for section 3.
            assertEquals(mag + "/S" + (i + 1), intent.getStringExtra("InternalPath"));
        }
    }
}
