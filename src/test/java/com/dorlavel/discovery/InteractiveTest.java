/*
 * Robolectric tests that drive the Interactive activity over a sample magazine that TestSupport
 * installs before each test, with MediaPlayer faked to report 10 s of media. controller builds the
 * activity from intent extras; tap clicks a button and runs the main looper, then returns the
 * fragment in the content area; player reads a fragment's private player by reflection; popup
 * opens the menu and checks its items. Together they check mode switching and hidden buttons,
 * rotation, the menu, text size, lesson changes and HamiPass records, and the positions that taps
 * leave the player at.
 */
package com.dorlavel.discovery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.Object.Sections;
import com.dorlavel.discovery.fragment.BookFragment;
import com.dorlavel.discovery.fragment.PhraseFragment;
import com.dorlavel.discovery.fragment.TermFragment;
import com.dorlavel.discovery.fragment.VideoFragment;
import com.dorlavel.discovery.mode.ViewMode;
import com.dorlavel.mgz.cnn.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InteractiveTest {
    private Context context;
    private File mag;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Reinstalling before each test undoes changes an earlier test made to the sample files.
        mag = TestSupport.installSample(context);
        // Every data source reports a 10000 ms duration and no preparation delay, so the expected
        // positions below fall inside the media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private Interactive start(String modeType, int sectionId, int lesson) {
        return controller(modeType, sectionId, lesson).get();
    }

    private ActivityController<Interactive> controller(String modeType, int sectionId, int lesson) {
        // The activity reads section and lesson as strings, hence the "" + int; InternalPath
        // points into the installed sample for the given section.
        Intent in = new Intent(context, Interactive.class)
                .putExtra("MODETYPE", modeType).putExtra("magID", "1601")
                .putExtra("sectionID", "" + sectionId).putExtra("lessonIndex", "" + lesson)
                .putExtra("InternalPath", "files/mag1601/S" + sectionId);
        // setup() moves the activity through create, start, resume and visible, so its first
        // fragment is already requested.
        return Robolectric.buildActivity(Interactive.class, in).setup();
    }

    private static Fragment tap(Interactive a, int button) {
        // Passing 0 skips the click and only runs posted work, which reads the current fragment
        // after another action.
        if (button != 0) a.findViewById(button).performClick();
        // Fragment transactions and click effects are posted to the main looper, so idling is
        // needed before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.interactive_content);
    }

    /** Hidden by the code (the closed menu only makes its buttons INVISIBLE). */
    private static boolean gone(Interactive a, int button) {
        return a.findViewById(button).getVisibility() == View.GONE;
    }

    /** The fragment's player (TermFragment's is in its superclass). */
    private static VideoPlayer player(Fragment o, Class<?> owner) throws Exception {
        // getDeclaredField searches only the given class, so the caller passes the class that
        // declares player.
        Field f = owner.getDeclaredField("player");
        f.setAccessible(true);
        return (VideoPlayer) f.get(o);
    }

    /** The popup's ListView after showPopup; checks which items it offers. */
    private static ListView popup(Interactive a, int... ids) {
        // popup checks both the number of items and their order by id.
        a.showPopup(a.findViewById(R.id.btn_menu));
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) w.getContentView();
        assertEquals(ids.length, list.getAdapter().getCount());
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i], ((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId());
        return list;
    }

    @Test
    public void modesOpenTheirFragmentAndHideButtons() throws Exception {
        // A MAG start opens book mode and removes the other three mode buttons entirely.
        Interactive a = start("MAG", 1, 0);
        assertTrue(tap(a, 0) instanceof BookFragment);
        assertEquals(ViewMode.Book, a.mode);
        assertTrue(gone(a, R.id.mode_video));
        assertTrue(gone(a, R.id.mode_term));
        assertTrue(gone(a, R.id.mode_phrase));

        // a VIDEO section has no pages
        File js = new File(mag, "section.js");
        // Empties the pages of the list's second section and writes the file back, so the VIDEO
        // start that follows has no pages for book mode.
        Sections sections = Sections.ParserFromJson(js);
        sections.Section.get(1).Pages = new ArrayList<>();
        Files.writeString(js.toPath(), new Gson().toJson(sections));
        a = start("VIDEO", 2, 0);
        assertTrue(tap(a, 0) instanceof VideoFragment);
        assertEquals(ViewMode.Video, a.mode);
        assertTrue(gone(a, R.id.mode_book));
        // Restores the sample so the later starts see the original pages.
        TestSupport.installSample(context);

        // MAG_VIDEO keeps all four mode buttons, and each tap both swaps the fragment and sets
        // a.mode.
        a = start("MAG_VIDEO", 2, 0);
        assertTrue(tap(a, 0) instanceof BookFragment);
        assertFalse(gone(a, R.id.mode_book) || gone(a, R.id.mode_video) || gone(a, R.id.mode_term) || gone(a, R.id.mode_phrase));
        assertTrue(tap(a, R.id.mode_video) instanceof VideoFragment);
        assertEquals(ViewMode.Video, a.mode);
        assertTrue(tap(a, R.id.mode_term) instanceof TermFragment);
        assertEquals(ViewMode.Term, a.mode);
        assertTrue(tap(a, R.id.mode_phrase) instanceof PhraseFragment);
        assertEquals(ViewMode.Phrase, a.mode);
        assertTrue(tap(a, R.id.mode_book) instanceof BookFragment);
        assertEquals(ViewMode.Book, a.mode);

        // the second lesson has no terms or phrases
        a = start("MAG_VIDEO", 2, 1);
        assertFalse(gone(a, R.id.mode_video));
        assertTrue(gone(a, R.id.mode_term));
        assertTrue(gone(a, R.id.mode_phrase));
    }

    @Test
    public void turningKeepsTheReaderAndItsVideo() throws Exception {
        ActivityController<Interactive> c = controller("MAG_VIDEO", 2, 0);
        Fragment video = tap(c.get(), R.id.mode_video);
        // The landscape qualifier together with configurationChange rotates the activity; c.get()
        // is read again afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        // The same VideoFragment object must be the content after rotation.
        assertSame(video, tap(c.get(), 0));
        video.getView().findViewById(R.id.btn_play).performClick();
        tap(c.get(), 0);
        // Play pressed after rotation must still reach a live player in that fragment.
        assertTrue(player(video, VideoFragment.class).isPlaying());
    }

    @Test
    public void menuFollowsModeSizesListsAndOpensInstructions() throws Exception {
        Interactive a = start("MAG_VIDEO", 2, 0);
        // In book mode the menu offers only the explanation item, which opens InstructionActivity.
        ListView list = popup(a, R.id.btn_explanation);
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), next.getComponent().getClassName());
        ViewGroup images = (ViewGroup) ((ViewGroup) Robolectric
                .buildActivity(InstructionActivity.class, next).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        // The instruction screen's image container must hold five children.
        assertEquals(5, ((ViewGroup) images.getChildAt(0)).getChildCount());

        Fragment video = tap(a, R.id.mode_video);
        // In video mode text size comes first in the menu; its first item opens the size dialog.
        popup(a, R.id.btn_set_text_size, R.id.btn_explanation).performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the third size, index 2, must store setSize 2 and resize the rows.
        dialog.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.getSharedPreferences("setting", 0).getInt("setSize", -1));
        // Index 2 is 24 sp; at a scaledDensity of 2 that would be 48 px.
        float px = 24 * a.getResources().getDisplayMetrics().scaledDensity;
        RecyclerView rows = video.getView().findViewById(R.id.dia_list);
        // Row 1 is already on screen, so this checks the resize of attached rows.
        assertEquals(px, ((TextView) rows.getChildAt(1)).getTextSize(), 0.1);
        // The term list is built after the change, so it must take the saved size when created.
        rows = (RecyclerView) tap(a, R.id.mode_term).getView();
        assertEquals(px, ((TextView) rows.getChildAt(0)).getTextSize(), 0.1);
    }

    @Test
    public void selectLessonReloadsAndHamiPassRecordsOnlyForHamiPass() throws Exception {
        // The first activity runs with "notHamiPass" and should send no record when video mode
        // opens.
        context.getSharedPreferences("setting", 0).edit().putString("isHamiPass", "notHamiPass").commit();
        tap(start("MAG_VIDEO", 2, 0), R.id.mode_video);
        context.getSharedPreferences("setting", 0).edit().putString("isHamiPass", "hamipass").commit();
        Interactive a = start("MAG_VIDEO", 2, 0);
        Fragment first = tap(a, R.id.mode_video);
        // The first lesson of section 2 has two terms in the sample.
        assertEquals(2, a.terms.size());
        LinearLayout lessons = first.getView().findViewById(R.id.lesson_list);
        assertEquals("Tech Update", ((TextView) lessons.getChildAt(1)).getText().toString());
        // The second lesson's button calls selectLesson(1), which must reload the lesson data and
        // replace the fragment.
        lessons.getChildAt(1).performClick();
        Fragment second = tap(a, 0);
        assertNotSame(first, second);
        assertTrue(a.terms.isEmpty() && a.phrases.isEmpty());
        assertEquals("A new phone goes on sale.", a.dias.get(0).englishText);
        assertTrue(a.mediaPath.endsWith("/mag1601/S2/tech.mp4"));
        // The new lesson's dialogue list holds one line, matching a.dias.
        assertEquals(1, ((RecyclerView) second.getView().findViewById(R.id.dia_list)).getAdapter().getItemCount());

        // send() fails quietly here (no network); only the "hamipass" activity's tap sent one
        TestSupport.idleUntil(() -> !ShadowLog.getLogsForTag("HamiPassRecord").isEmpty());
        Thread.sleep(1000);
        assertEquals(1, ShadowLog.getLogsForTag("HamiPassRecord").size());
    }

    @Test
    public void tapsPlayTheirSegmentAndWordsShowTheirEntry() throws Exception {
        Interactive a = start("MAG_VIDEO", 2, 0);
        Fragment video = tap(a, R.id.mode_video);
        RecyclerView rows = video.getView().findViewById(R.id.dia_list);
        // The second dialogue row starts at 4000 ms in the sample.
        rows.getChildAt(1).performClick();
        tap(a, 0);
        VideoPlayer player = player(video, VideoFragment.class);
        assertTrue(player.isPlaying());
        assertEquals(4000, player.getCurrentPosition());

        // Switching on dictionary mode replaces the player, so the field is read again below.
        video.getView().findViewById(R.id.btn_dictionary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        player = player(video, VideoFragment.class);
        TextView row = (TextView) rows.getChildAt(1);
        // Words are ClickableSpans inside the row text; index 1 is the second word of that line.
        ClickableSpan[] words = ((Spanned) row.getText()).getSpans(0, row.length(), ClickableSpan.class);
        words[1].onClick(row);
        tap(a, 0);
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the entry's phonetic text and explanation joined by a newline.
        assertEquals("diːl\nn. 協議", ((TextView) entry.findViewById(android.R.id.message)).getText().toString());
        // The word's entry starts at 3000 ms in the dictionary audio.
        assertEquals(3000, player.getCurrentPosition());
        assertTrue(player.isPlaying());

        Fragment terms = tap(a, R.id.mode_term);
        ((RecyclerView) terms.getView()).getChildAt(1).performClick();
        tap(a, 0);
        // player is declared in AudioListFragment, so the lookup uses TermFragment's superclass.
        player = player(terms, TermFragment.class.getSuperclass());
        // The second term's range starts at 2000 ms in the terms audio.
        assertEquals(2000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }
}
