/*
 * Loads one section of a downloaded magazine from JSON files under the app's files directory and
 * shows it in one activity that swaps among book, video, term and phrase fragments. onCreate reads
 * the section, magazine and lesson ids from the launching intent and calls loadSection, which
 * parses section.js, finds the matching section and turns its pages, lessons and the chosen
 * lesson's terms, phrases and dialogues into item lists held in fields. Those lists, plus file
 * paths built from the magazine and section ids, go to the fragment factories, and the floating
 * buttons then replace the content fragment and update mode. selectLesson sets lessonIndex before
 * reloading, because loadSection reads it.
 */
package com.dorlavel.discovery;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Object.Action;
import com.dorlavel.discovery.Object.Dia;
import com.dorlavel.discovery.Object.Dic;
import com.dorlavel.discovery.Object.Dics;
import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.MTC;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.Object.Phrase;
import com.dorlavel.discovery.Object.Region;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.Object.Sections;
import com.dorlavel.discovery.Object.Term;
import com.dorlavel.discovery.mode.ViewMode;
import com.dorlavel.discovery.fragment.BookFragment;
import com.dorlavel.discovery.fragment.PhraseFragment;
import com.dorlavel.discovery.fragment.TermFragment;
import com.dorlavel.discovery.fragment.VideoFragment;
import com.dorlavel.discovery.item.DiaItem;
import com.dorlavel.discovery.item.LessonItem;
import com.dorlavel.discovery.item.PhraseItem;
import com.dorlavel.discovery.item.TermItem;
import com.dorlavel.mgz.cnn.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class Interactive extends FragmentActivity
{
    /**
     * Rebuilt copies of the section's pages, assigned only when the matching section has a
     * non-null Pages list.
     */
    public ArrayList<Page> pages;
    FloatingActionButton bookButton;
    FloatingActionButton videoButton;
    FloatingActionButton phraseButton;
    FloatingActionButton termButton;
    FloatingActionMenu menu;
    TermFragment termsFragment;
    PhraseFragment phraseFragment;
    BookFragment bookFragment;
    FragmentManager fragmentManager;
    LessonItem currentLesson;
    VideoFragment videoFragment;
    /**
     * Parsed from Dic.js only when modeType is not "MAG"; stays null otherwise, and keeps its old
     * value if parsing throws.
     */
    private Map<String, Dic> dictionary;
    public String termsPath;
    public String phrasePath;
    public String mediaPath;
    public String dicAudioPath;
    public String explAudioPath;
    public String magId;
    public String internalPath;
    /**
     * Taken from the "MODETYPE" intent extra: "MAG" skips lesson content, and "VIDEO" starts in
     * video mode with the book button hidden.
     */
    public String modeType;
    public SharedPreferences prefs;
    public int sectionId;
    /**
     * Index into the section's Lessons, read by buildTerms, buildPhrases and buildDias, so it must
     * be in range before loadSection runs.
     */
    private int lessonIndex;
    /**
     * Records which fragment is showing; showPopup uses it to pick the menu.
     */
    public ViewMode mode;
    public boolean isHamiPass;

    public ArrayList<TermItem> terms;
    public ArrayList<PhraseItem> phrases;
    public ArrayList<LessonItem> lessons;
    public ArrayList<DiaItem> dias;


    /**
     * Builds a new Page for each source page, copying Num, Path, Height and Width by assignment
     * and rebuilding Actions through buildActions.
     */
    private ArrayList<Page> copyPages(Section section)
    {
        ArrayList<Page> pageList = new ArrayList<>();
        for (Page page : section.Pages)
        {
            Page newPage = new Page();
            newPage.Num = page.Num;
            newPage.Actions = buildActions(page);
            newPage.Path = page.Path;
            newPage.Height = page.Height;
            newPage.Width = page.Width;
            pageList.add(newPage);
        }
        return pageList;
    }

    /**
     * Keeps only actions that have ClickRegions, so actions without regions are dropped from the
     * page; an existing MTC object is reused, not copied.
     */
    private ArrayList<Action> buildActions(Page page)
    {
        ArrayList<Action> actionList = new ArrayList<>();
        for (Action act : page.Actions)
        {
            if (act.ClickRegions != null)
            {
                Action action = new Action();
                action.MediaPath = act.MediaPath;
                if (act.MTC == null)
                {
                    // default timing range when none is given
                    action.MTC = new MTC();
                    action.MTC.mtc_begin = 0;
                    action.MTC.mtc_end = 9999;
                }
                else action.MTC = act.MTC;
                action.ClickRegions = buildRegions(act);
                actionList.add(action);
            }
        }
        return actionList;
    }

    /**
     * Wraps each source region in a new Region that shares the same Points object.
     */
    private ArrayList<Region> buildRegions(Action action)
    {
        ArrayList<Region> regionList = new ArrayList<>();
        for (Region reg : action.ClickRegions)
        {
            Region region = new Region();
            region.Points = reg.Points;
            regionList.add(region);

        }
        return regionList;

    }

    /**
     * Reads only the lesson at lessonIndex and maps each dialogue's tw text to the Chinese fields
     * and its en text to the English fields.
     */
    private ArrayList<DiaItem> buildDias(Section section)
    {
        ArrayList<DiaItem> diaList = new ArrayList<>();
        for (Dia dia : section.Lessons.get(lessonIndex).Dias)
        {
            DiaItem item = new DiaItem();
            item.setChineseTitle(dia.Title.tw);
            item.setEnglishTitle(dia.Title.en);
            item.setChineseText(dia.Text.tw);
            item.setEnglishText(dia.Text.en);
            item.setMtc(dia.MTC);
            item.setDiaDics(dia.diadic);
            diaList.add(item);
        }
        return diaList;
    }

    /**
     * Converts every term of the lesson at lessonIndex into a TermItem; the word is logged only
     * when it is non-null.
     */
    private ArrayList<TermItem> buildTerms(Section section)
    {
        ArrayList<TermItem> termList = new ArrayList<>();
        for (Term term : section.Lessons.get(lessonIndex).Terms)
        {
            TermItem item = new TermItem();
            item.setWord(term.Word);
            item.setPronouncing(term.Pronouncing);
            item.setPartOfSpeech(term.PartOfSpeech);
            item.setExpress(term.Express);
            item.setExample(term.Example);
            item.setExampleTranslate(term.ExampleTranslate);
            item.setMtc(term.MTC);
            if(term.Word != null) Log.d("term word", term.Word);
            termList.add(item);

        }
        return termList;
    }

    /**
     * Converts every phrase of the lesson at lessonIndex into a PhraseItem, logging the words when
     * present.
     */
    private ArrayList<PhraseItem> buildPhrases(Section section)
    {
        ArrayList<PhraseItem> phraseList = new ArrayList<>();
        for (Phrase phrase : section.Lessons.get(lessonIndex).Phrases)
        {
            PhraseItem item = new PhraseItem();
            item.setWords(phrase.Words);
            item.setExpress(phrase.Express);
            item.setExample(phrase.Example);
            item.setMtc(phrase.MTC);
            if(phrase.Words != null) Log.d("phrase word", phrase.Words);
            phraseList.add(item);
        }
        return phraseList;
    }

    /**
     * Covers every lesson in the section, not just the current one; the paths it stores are
     * relative and are joined to the section directory in onCreate and selectLesson.
     */
    private ArrayList<LessonItem> buildLessons(Section section)
    {
        ArrayList<LessonItem> lessonList = new ArrayList<>();
        for (Lesson lesson : section.Lessons)
        {
            LessonItem item = new LessonItem();
            item.setId(lesson.Id);
            item.setChineseTitle(lesson.Title.tw);
            item.setEnglishTitle(lesson.Title.en);
            item.dias = lesson.Dias;
            item.mediaPath = lesson.MediaPath;
            item.termsPath = lesson.TermsPath;
            item.phrasePath = lesson.PhrasePath;
            item.explAudio = lesson.ExplAudio;
            lessonList.add(item);
        }
        return lessonList;
    }

    /**
     * Reads <filesDir>/mag<magId>/Dic.js using the magId field, so magId must be set first; an
     * IOException is only printed.
     */
    private void loadDictionary()
    {
        File dict = new File(getFilesDir() + "/mag" + magId + "/Dic.js");
        try
        {
            dictionary = Dics.ParserFromDicJson(dict);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parses section.js on every call and overwrites the lists for each section whose Id matches
     * sectionID. If parsing throws, the exception is printed and the fields keep their earlier
     * values, which are null on the first call.
     */
    public void loadSection(String magID, int sectionID)
    {
        File file = new File(getFilesDir() + "/mag" + magID + "/section.js");
        try
        {
            Sections sections = Sections.ParserFromJson(file);
            for (Section s : sections.Section)
            {
                if (s.Id == sectionID)
                {
                    lessons = buildLessons(s);
                    if (s.Pages != null)
                    {
                        pages = copyPages(s);
                    }
                    // modeType must already be set, since equals is called on it; in "MAG" mode
                    // terms, phrases, dias and dictionary are not built.
                    if (!modeType.equals("MAG"))
                    {
                        terms = buildTerms(s);
                        phrases = buildPhrases(s);
                        dias = buildDias(s);
                        loadDictionary();
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Book mode inflates the menu without a book list and every other mode inflates the menu with
     * a size item; only the two handled ids return true, so any other item is left unconsumed.
     */
    public void showPopup(View v)
    {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        if (mode == ViewMode.Book)
        {
            inflater.inflate(R.menu.menu_no_booklist, popup.getMenu());
        }
        else inflater.inflate(R.menu.menu_with_size, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.btn_set_text_size:
                        showTextSizeDialog();
                        return true;
                    case R.id.btn_explanation:
                        showInstructions();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Sends the same size index to the phrase, term and video fragments; the book fragment is not
     * included.
     */
    private void applyTextSize(int size)
    {
        phraseFragment.setTextSize(size);
        termsFragment.setTextSize(size);
        videoFragment.setTextSize(size);
    }

    /**
     * Reads the saved index "setSize" from the "setting" preferences, defaulting to -1, so no item
     * is preselected until a size has been chosen once.
     */
    private void showTextSizeDialog()
    {
        prefs = getSharedPreferences("setting", MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        int currentSize = prefs.getInt("setSize", -1);

        String[] items = getResources().getStringArray(R.array.text_size_item);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("調整字型大小");
        // Each choice is saved with apply and applied to the fragments at once, so the new size
        // stays in effect even though OK only dismisses the dialog.
        alertDialog.setSingleChoiceItems(items, currentSize, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Indices 0, 1 and 2 follow the order of the text_size_item array; any other index
                // changes nothing.
                switch (which)
                {
                    case 0:
                        editor.putInt("setSize", 0);
                        editor.apply();
                        applyTextSize(0);
                        Log.d("set text", "m");
                        break;
                    case 1:
                        editor.putInt("setSize", 1);
                        editor.apply();
                        applyTextSize(1);
                        Log.d("set text", "l");
                        break;
                    case 2:
                        editor.putInt("setSize", 2);
                        editor.apply();
                        applyTextSize(2);
                        Log.d("set text", "xl");
                        break;
                }
            }
        });

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });


        alertDialog.create().show();
    }

    /**
     * Switches to lesson j by reloading the section with the new index and rebuilding the lesson
     * paths; for example j = 2, magId "12" and sectionId 3 give a mediaPath of
     * <filesDir>/mag12/S3/<lesson 2 mediaPath>.
     */
    public void selectLesson(int j)
    {
        lessonIndex = j;
        loadSection(magId, sectionId);
        currentLesson = lessons.get(j);

        termsPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + lessons.get(j).termsPath;
        phrasePath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + lessons.get(j).phrasePath;
        mediaPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + lessons.get(j).mediaPath;
        explAudioPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + lessons.get(j).explAudio;

        // dicAudioPath is not recomputed here and reuses the value set in onCreate.
        videoFragment = VideoFragment.newInstance(dias, lessons, mediaPath, dictionary, dicAudioPath, explAudioPath, modeType, isHamiPass);
        termsFragment = TermFragment.newInstance(terms, termsPath, isHamiPass);
        phraseFragment = PhraseFragment.newInstance(phrases, phrasePath, isHamiPass);

        // Only the video fragment is shown; the new term and phrase fragments wait until their
        // buttons are tapped.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.interactive_content, videoFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
        mode = ViewMode.Video;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs AuthCS.call on a new thread so it stays off the main thread; nothing waits for it or
     * reads a result.
     */
    public void authenticate()
    {
        Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AuthCS.call();
            }
        });
        th.start();
    }

    public void showInstructions()
    {
        Intent intent = new Intent(this, InstructionActivity.class);
        startActivity(intent);

    }

    /**
     * When isHamiPass is set, starts HamiPassRecord.send and authenticate on two separate threads,
     * with no ordering between them.
     */
    public void recordHamiPass()
    {
        if (isHamiPass)
        {
            Thread th = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    HamiPassRecord.send();
                }
            });

            th.start();
            authenticate();

        }
    }

    /**
     * Reads the ids and mode from the intent, loads the section, builds file paths and all four
     * fragments once, shows the starting fragment and wires the mode buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.interactive_layout);

        // Only the exact string "hamipass" turns the flag on; a missing preference reads as an
        // empty string and leaves it off.
        String ch = getSharedPreferences("setting", MODE_PRIVATE).getString("isHamiPass", "");
        if (ch.equals("hamipass"))
        {
            isHamiPass = true;
        }
        else
        {
            isHamiPass = false;
        }

        bookButton = findViewById(R.id.mode_book);
        videoButton = findViewById(R.id.mode_video);
        phraseButton = findViewById(R.id.mode_phrase);
        termButton = findViewById(R.id.mode_term);
        menu = findViewById(R.id.floating_menu);

        Intent intent = getIntent();
        // The ids arrive as string extras; a missing or non-numeric value makes Integer.parseInt
        // throw.
        this.sectionId = Integer.parseInt(intent.getStringExtra("sectionID"));
        this.magId = intent.getStringExtra("magID");
        this.lessonIndex = Integer.parseInt(intent.getStringExtra("lessonIndex"));
        this.internalPath = intent.getStringExtra("InternalPath");
        this.modeType = intent.getStringExtra("MODETYPE");
        fragmentManager = getSupportFragmentManager();
        // Must follow the modeType assignment, because loadSection reads modeType.
        loadSection(magId, sectionId);
        // Magazine mode has no lesson media, so the video button is hidden and the lesson paths
        // stay null.
        if (modeType.equals("MAG"))
        {
            mode = ViewMode.Book;
            videoButton.setVisibility(View.GONE);
        }
        else
        {
            this.currentLesson = lessons.get(lessonIndex);
            // Example: magId "12", sectionId 3 and a lesson termsPath of "t.js" give
            // <filesDir>/mag12/S3/t.js; the dictionary audio sits at magazine level rather than in
            // the section folder.
            this.termsPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + currentLesson.termsPath;
            this.phrasePath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + currentLesson.phrasePath;
            this.mediaPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + currentLesson.mediaPath;
            this.dicAudioPath = getFilesDir() + "/mag" + magId + "/Dic.mp3";
            this.explAudioPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + currentLesson.explAudio;

            // Book is the default, and only modeType "VIDEO" switches the start mode to video and
            // hides the book button.
            mode = ViewMode.Book;
            if (modeType.equals("VIDEO"))
            {
                mode = ViewMode.Video;
                bookButton.setVisibility(View.GONE);
            }

        }

        // These instances are reused by the button listeners; in "MAG" mode the terms, phrases and
        // paths passed here are null.
        termsFragment = TermFragment.newInstance(terms, termsPath, isHamiPass);
        phraseFragment = PhraseFragment.newInstance(phrases, phrasePath, isHamiPass);
        bookFragment = BookFragment.newInstance(pages, this.magId, this.sectionId, this.internalPath, isHamiPass);
        videoFragment = VideoFragment.newInstance(dias, lessons, mediaPath, dictionary, dicAudioPath, explAudioPath, modeType, isHamiPass);

        // When the app name resource equals this title, the video fragment is always shown first;
        // otherwise the book fragment is shown if the section has pages, and the video fragment if
        // it has none.
        if (getString(R.string.app_name).equals("Discovery互動英語"))
        {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.interactive_content, videoFragment);
            ft.commit();
        }
        else if (pages.size() != 0)
        {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.interactive_content, bookFragment);
            ft.commit();
        }
        else
        {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.interactive_content, videoFragment);
            ft.commit();
        }

        // Each mode button records access, replaces the content fragment, updates mode and closes
        // the floating menu with animation.
        bookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recordHamiPass();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.interactive_content, bookFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                mode = ViewMode.Book;
                menu.close(true);
            }
        });
        videoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recordHamiPass();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.interactive_content, videoFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                mode = ViewMode.Video;
                menu.close(true);
            }
        });
        termButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recordHamiPass();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.interactive_content, termsFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                mode = ViewMode.Term;
                menu.close(true);
            }
        });
        phraseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recordHamiPass();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.interactive_content, phraseFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                mode = ViewMode.Phrase;
                menu.close(true);

            }
        });


        // Hides the term and phrase buttons when there is nothing to show, including "MAG" mode,
        // where these lists are never built.
        if (this.terms == null || this.terms.size() == 0)
        {
            termButton.setVisibility(View.GONE);
        }
        if (this.phrases == null || this.phrases.size() == 0)
        {
            phraseButton.setVisibility(View.GONE);
        }
    }

}
