/*
 * Drives VideoActivity and PageActivity under Robolectric against the sample magazine installed
 * into the app's files. Every MediaPlayer is given a fake 10-second duration and is collected as
 * it is created. Helpers build the launch intent, start an activity and advance the paused main
 * looper by fixed spans, so the tests can assert the playback position, subtitle and row highlight
 * at chosen times. Because player() always takes the most recently created player, each check on
 * it must come right after the action that opened the expected source.
 */
package com.dorlavel.discovery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorlavel.mgz.cnn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** VideoActivity and PageActivity on the installed sample, media registered as the host's part. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The create listener set in setUp fills this list in creation order, so its last element is
     * the player the activity opened most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.installSample(app);
        // Every data source reports a 10000 ms duration, which is why the duration label reads
        // 00:10 and why a position near 9100 can be reached.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * The extras match what SectionMain sends; InternalPath is the section folder, for example
     * section "2" gives files/mag1601/S2, where news.mp4 and the lesson files are found.
     */
    private Intent intent(Class<?> cls, String mode, String section) {
        return new Intent(app, cls).putExtra("MODETYPE", mode).putExtra("magID", "1601")
                .putExtra("sectionID", section).putExtra("lessonIndex", "0")
                .putExtra("InternalPath", app.getFilesDir() + "/mag1601/S" + section);
    }

    private <T extends Activity> T start(Class<T> cls, Intent in) {
        // setup() runs create, start, resume and visible; idle(0) then drains the tasks posted to
        // the main looper, such as list and player setup, before the test reads any views.
        T a = Robolectric.buildActivity(cls, in).setup().get();
        idle(0);
        return a;
    }

    private static void idle(long ms) {
        // The main looper does not run posted work on its own here; idleFor advances its clock,
        // and that is what moves playback position and posted progress updates forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlayer player(String path) {
        // Asserts that the newest player was given exactly this file under mag1601; if a later
        // player had been created, the assert would fail.
        MediaPlayer mp = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(app.getFilesDir() + "/mag1601/" + path), shadowOf(mp).getDataSource());
        return mp;
    }

    private static String row(RecyclerView list, int i) {
        // Each row is a bare TextView; getChildAt counts only laid-out children, so this reaches
        // only rows that are currently on screen.
        return ((TextView) list.getChildAt(i)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    private static void openGuide(Activity a) {
        ArrayList<View> menu = new ArrayList<>();
        // The menu button is found by its visible text rather than by an id, and the first match
        // is used.
        a.getWindow().getDecorView().findViewsWithText(menu, "Menu", View.FIND_VIEWS_WITH_TEXT);
        menu.get(0).performClick();
        idle(0);
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Item 1 of the popup menu opens the guide overlay; getView supplies a real row view for
        // the click.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        idle(0);
        assertEquals(View.VISIBLE, shown(a, R.id.explanation_layout));
    }

    @Test
    public void videoPlaysTheDialoguesAndFollowsPlayback() {
        VideoActivity v = start(VideoActivity.class, intent(VideoActivity.class, "MAG_VIDEO", "2"));
        RecyclerView list = v.findViewById(R.id.video_content);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Anchor: World leaders meet today.", row(list, 0));
        assertEquals("Climate Talks", ((TextView) v.findViewById(R.id.VideoTitle)).getText().toString());
        MediaPlayer mp = player("S2/news.mp4");
        assertEquals("00:10", ((TextView) v.findViewById(R.id.txt_during)).getText().toString());

        // a row tap plays its segment; playback marks the row, shows its subtitle and stops at its end
        list.getChildAt(1).performClick();
        // 600 ms after the tap, the segment of row 1 is playing; it begins at its MTC start of
        // 4000 ms, which is why the progress label below reads 00:04.
        idle(600);
        assertTrue(mp.isPlaying());
        assertEquals(View.VISIBLE, shown(v, R.id.btn_video_pause));
        assertTrue(v.findViewById(R.id.txt_progress).getLeft() >= v.findViewById(R.id.btn_video_pause).getRight());
        assertEquals(1, v.diaAdapter.getCurrentPosition());
        assertEquals(0xFFFFE082, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals("They hope to look up a deal.", ((TextView) v.findViewById(R.id.subTitle)).getText().toString());
        assertEquals("00:04", ((TextView) v.findViewById(R.id.txt_progress)).getText().toString());
        // The next 5000 ms pass the segment's 9000 ms end, so playback has stopped; the 250 ms
        // tolerance absorbs the last progress tick, which lands the position near 9100.
        idle(5000);
        assertFalse(mp.isPlaying());
        assertEquals(9100, mp.getCurrentPosition(), 250);
        assertEquals(View.VISIBLE, shown(v, R.id.btn_video_play));

        // the seek bar seeks; play goes on from there
        SeekBar seekBar = v.findViewById(R.id.playerSeekBar);
        // Calls the listener directly with fromUser true, as a drag would, to seek to 2000 ms;
        // that is before row 1's 4000 ms start, so the current row goes back to 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        click(v, R.id.btn_video_play);
        idle(400);
        assertEquals(0, v.diaAdapter.getCurrentPosition());
        // The expected position is the 2000 ms seek plus the 400 ms idled after play.
        assertEquals(2400, mp.getCurrentPosition(), 250);

        // translation: EN -> TW -> both -> EN
        click(v, R.id.btn_translation);
        assertEquals("主播：各國領袖今天齊聚一堂。", row(list, 0));
        // The cc button, not the translation button, gives the two-language row, with the EN line
        // above the TW line and joined by a newline; one more translation click then returns to
        // EN.
        click(v, R.id.btn_cc);
        assertEquals("Anchor: World leaders meet today.\n主播：各國領袖今天齊聚一堂。", row(list, 0));
        click(v, R.id.btn_translation);
        assertEquals("EN", v.diaAdapter.getLanguage());

        // full screen shows only the video and its subtitle, and back
        click(v, R.id.btn_full_screen);
        // Full screen shows the subtitle, hides the list and tool bar, and forces landscape.
        assertEquals(View.VISIBLE, shown(v, R.id.subTitle));
        assertEquals(View.GONE, shown(v, R.id.video_content));
        assertEquals(View.GONE, shown(v, R.id.tool_bar));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, v.getRequestedOrientation());
        click(v, R.id.btn_full_screen);
        // On the way back the subtitle becomes INVISIBLE rather than GONE, so it still takes
        // layout space.
        assertEquals(View.INVISIBLE, shown(v, R.id.subTitle));
        assertEquals(View.VISIBLE, shown(v, R.id.video_content));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, v.getRequestedOrientation());
    }

    @Test
    public void videoSwitchesListsAndLooksUpWords() {
        VideoActivity v = start(VideoActivity.class, intent(VideoActivity.class, "MAG_VIDEO", "2"));
        RecyclerView list = v.findViewById(R.id.video_content);
        MediaPlayer news = player("S2/news.mp4");
        click(v, R.id.btn_phrase);
        // Switching to phrases moves the video player to END before phrase.mp3 is opened in a new
        // player, so only one player is live at a time.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(news).getState());
        assertSame(v.phraseAdapter, list.getAdapter());
        assertTrue(row(list, 0).startsWith("reach a deal\n"));
        assertEquals(View.GONE, shown(v, R.id.video_control_bar));
        MediaPlayer phrase = player("S2/phrase.mp3");
        list.getChildAt(0).performClick();
        idle(300);
        assertTrue(phrase.isPlaying());

        click(v, R.id.btn_word);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(phrase).getState());
        assertSame(v.termAdapter, list.getAdapter());
        // A term row is the word, its phonetics and its part of speech joined by two spaces,
        // followed by a newline.
        assertTrue(row(list, 1).startsWith("pledge  plɛdʒ  v.\n"));
        player("S2/terms.mp3");

        // Going back restores the dialogue adapter and the control bar, hides the back button
        // again, and creates a fresh news.mp4 player.
        click(v, R.id.btn_back_video);
        assertSame(v.diaAdapter, list.getAdapter());
        assertEquals(View.VISIBLE, shown(v, R.id.video_control_bar));
        assertEquals(View.GONE, shown(v, R.id.btn_back_video));
        player("S2/news.mp4");

        // dictionary mode: a word of a row opens its entry and the entry it refers to, and plays it
        click(v, R.id.btn_dictionary);
        // Dictionary mode opens Dic.mp3 at the magazine root rather than a file in the section
        // folder.
        MediaPlayer dic = player("Dic.mp3");
        idle(100);
        TextView text = (TextView) list.getChildAt(1);
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf("look up");
        // Fires the clickable span that covers the first character of "look up" in row 1, as a tap
        // on that word would.
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        LinearLayout card = (LinearLayout) popup.getContentView();
        assertEquals("look up", ((TextView) card.findViewById(R.id.txtWord)).getText().toString());
        assertEquals("lʊk ʌp", ((TextView) card.findViewById(R.id.txtPhon)).getText().toString());
        assertEquals("phr. 查閱\n\n", ((TextView) card.findViewById(R.id.txtExpl)).getText().toString());
        // Child 3 of the card is the nested card for the entry that the Expl of "look up" refers
        // to; its own Expl ends with one newline, while the top entry's ends with two.
        ViewGroup child = (ViewGroup) card.getChildAt(3);
        assertEquals("look into", ((TextView) child.findViewById(R.id.txtWord)).getText().toString());
        assertEquals("phr. 調查\n", ((TextView) child.findViewById(R.id.txtExpl)).getText().toString());
        idle(300);
        assertTrue(dic.isPlaying());
        // The entry plays from its own MTC: about 1300 ms after 300 ms of idling puts its start
        // near 1000 ms.
        assertEquals(1300, dic.getCurrentPosition(), 250);
    }

    @Test
    public void videoOpensLessonsPagesAndTheGuide() {
        VideoActivity v = start(VideoActivity.class, intent(VideoActivity.class, "MAG_VIDEO", "2"));
        click(v, R.id.btn_lesson);
        assertEquals(View.VISIBLE, shown(v, R.id.lesson_list_panel));
        ViewGroup lessons = v.findViewById(R.id.lesson_list_layout);
        assertEquals("Tech Update", ((TextView) lessons.getChildAt(1)).getText().toString());
        // Choosing another lesson starts a new VideoActivity with that index and finishes this
        // one, rather than swapping content in place.
        lessons.getChildAt(1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("lessonIndex"));
        assertTrue(v.isFinishing());

        VideoActivity second = start(VideoActivity.class, next);
        assertEquals("Anchor: A new phone goes on sale.", row(second.findViewById(R.id.video_content), 0));
        assertEquals(View.GONE, shown(second, R.id.btn_phrase));
        click(second, R.id.btn_page_mode);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        // Page mode passes on the same section and mode, which PageActivity needs so that its back
        // button can return to the video.
        assertEquals("2", next.getStringExtra("sectionID"));
        assertEquals("MAG_VIDEO", next.getStringExtra("MODETYPE"));

        // an audio section has no pages, so no Pages button
        VideoActivity audio = start(VideoActivity.class, intent(VideoActivity.class, "AUDIO", "4"));
        // assertNotEquals accepts either GONE or INVISIBLE for the hidden button.
        assertNotEquals(View.VISIBLE, shown(audio, R.id.btn_page_mode));

        VideoActivity third = start(VideoActivity.class, intent(VideoActivity.class, "MAG_VIDEO", "2"));
        openGuide(third);
        // Four Next clicks reach the last guide step, where Next becomes INVISIBLE; one Prev click
        // makes it visible again.
        for (int i = 0; i < 4; i++)
            click(third, R.id.btn_next_explan);
        assertEquals(View.INVISIBLE, shown(third, R.id.btn_next_explan));
        click(third, R.id.btn_prev_explan);
        assertEquals(View.VISIBLE, shown(third, R.id.btn_next_explan));
        click(third, R.id.btn_next_explan);
        click(third, R.id.btn_close_explanation);
        assertEquals(View.GONE, shown(third, R.id.explanation_layout));
        // opened again, the guide can go on from its first step
        openGuide(third);
        assertEquals(View.VISIBLE, shown(third, R.id.btn_next_explan));
    }

    private static void turn(ActivityController<?> c) {
        // "+land" adds landscape to the current qualifiers; configurationChange then either
        // recreates the activity or delivers the change to it, and the test below shows both
        // cases.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        idle(0);
    }

    @Test
    public void readersKeepTheirPageAndSubtitleWhenTurned() {
        // PageActivity is rebuilt: the restored pages still show and play, the number follows
        ActivityController<PageActivity> c = Robolectric.buildActivity(PageActivity.class, intent(PageActivity.class, "MAG", "1")).setup();
        ((ViewPager) c.get().findViewById(R.id.page_panel)).setCurrentItem(1);
        // Page 2 is selected before the turn so that the restored position can be checked
        // afterwards.
        idle(0);
        turn(c);
        c.visible(); // the rebuilt activity's window is laid out once shown
        idle(0);
        PageActivity p = c.get();
        ViewPager pager = p.findViewById(R.id.page_panel);
        assertEquals("2/2", ((TextView) p.findViewById(R.id.page_num)).getText().toString());
        // smoothScroll false jumps straight to page 1, so one idle is enough.
        pager.setCurrentItem(0, false);
        idle(0);
        assertEquals("1/2", ((TextView) p.findViewById(R.id.page_num)).getText().toString());
        // The point (150, 100) in the page's 600x800 space lies inside a click region on page 1.
        tap(shownPage(pager), 150, 100);
        assertTrue(player("S1/page1.mp3").isPlaying());

        // full screen, turned: the playing line is inside the window
        RuntimeEnvironment.setQualifiers("port");
        ActivityController<VideoActivity> vc = Robolectric.buildActivity(VideoActivity.class, intent(VideoActivity.class, "MAG_VIDEO", "2")).setup();
        VideoActivity v = vc.get();
        click(v, R.id.btn_full_screen);
        turn(vc);
        // The same VideoActivity instance survives the turn, so it handles the change itself
        // instead of being rebuilt.
        assertSame(v, vc.get());
        click(v, R.id.btn_video_play);
        idle(300);
        TextView sub = v.findViewById(R.id.subTitle);
        // The subtitle drops the "Anchor: " speaker prefix that the list row shows.
        assertEquals("World leaders meet today.", sub.getText().toString());
        int[] at = new int[2];
        sub.getLocationInWindow(at);
        // The subtitle's bottom must lie within the decor view's height, so after the turn it is
        // not pushed below the window.
        assertTrue(at[1] + sub.getHeight() <= v.getWindow().getDecorView().getHeight());
        assertTrue(sub.getWidth() > 0 && at[1] >= 0);
    }

    private static View shownPage(ViewPager pager) {
        // After paging, child order need not match item order; the child whose left edge equals
        // the scroll offset is the one on screen, and only the first two children are considered.
        return pager.getChildAt(pager.getChildAt(0).getLeft() == pager.getScrollX() ? 0 : 1);
    }

    private static void tap(View page, int x, int y) {
        // Maps a point in the 600x800 page space to view pixels, with the image fitted and
        // centred: s is the smaller ratio and the spare space is split evenly. For a 1200x1200
        // view, s = 1.5, giving 150 px margins left and right, so (150, 100) becomes (375, 150).
        float s = Math.min(page.getWidth() / 600f, page.getHeight() / 800f);
        float vx = (page.getWidth() - 600 * s) / 2 + x * s, vy = (page.getHeight() - 800 * s) / 2 + y * s;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap with no movement; the following
        // idle lets the player start.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, vx, vy, 0));
        idle(300);
    }

    @Test
    public void pageShowsPagesPlaysRegionsAndGoesBack() {
        PageActivity p = start(PageActivity.class, intent(PageActivity.class, "MAG", "1"));
        TextView num = p.findViewById(R.id.page_num);
        assertEquals("1/2", num.getText().toString());
        assertEquals(View.INVISIBLE, shown(p, R.id.btn_back_video));
        ViewPager pager = p.findViewById(R.id.page_panel);
        pager.setCurrentItem(1);
        idle(0);
        assertEquals("2/2", num.getText().toString());
        pager.setCurrentItem(0);
        idle(0);

        View page = shownPage(pager);
        tap(page, 150, 100);
        MediaPlayer mp = player("S1/page1.mp3");
        assertTrue(mp.isPlaying());
        // The tap already idled 300 ms, so a position near 1300 means this region's segment starts
        // near 1000 ms.
        assertEquals(1300, mp.getCurrentPosition(), 250);
        idle(2000);
        // 2000 ms later the segment has ended and the player has stopped.
        assertFalse(mp.isPlaying());
        // outside every region nothing plays; a region without MTC plays 0 to 9999
        tap(page, 300, 300);
        // No new player was created, so the tap outside every region started nothing.
        assertSame(mp, players.get(players.size() - 1));
        tap(page, 300, 600);
        MediaPlayer whole = player("S1/page1.mp3");
        assertNotSame(mp, whole);
        // A fresh player about 300 ms into playback means the region with no MTC started at 0.
        assertEquals(300, whole.getCurrentPosition(), 250);

        PageActivity video = start(PageActivity.class, intent(PageActivity.class, "MAG_VIDEO", "2"));
        // Section 2 in MAG_VIDEO mode has one page.
        assertEquals("1/1", ((TextView) video.findViewById(R.id.page_num)).getText().toString());
        click(video, R.id.btn_back_video);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        // Here the back button reopens the video at lesson index "0".
        assertEquals("0", next.getStringExtra("lessonIndex"));
        assertTrue(video.isFinishing());
        // The guide still opens and resets on this finishing activity, just as it does in the
        // video screen.
        openGuide(video);
        for (int i = 0; i < 4; i++)
            click(video, R.id.btn_next_explan);
        click(video, R.id.btn_close_explanation);
        openGuide(video);
        assertEquals(View.VISIBLE, shown(video, R.id.btn_next_explan));
    }
}
