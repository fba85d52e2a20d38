/*
 * Plays one lesson's video or audio from the app's files directory beside a scrolling list of its
 * dialogue lines, with phrase, term and dictionary views that each swap the list adapter and the
 * media file. onCreate reads the magazine, section and lesson from the launching Intent, parses
 * the section JSON into lessons, dialogues, terms and phrases, and builds the first player through
 * initPlayer. The shared mode string decides what clicks and player progress do: in "Video" mode
 * PlayerListener.onProgress highlights and subtitles the dialogue whose time range holds the
 * playback position. A view switch drops the current player (releasing it, or also stopping it in
 * the phrase and term views) before initPlayer builds a new one, and the SurfaceHolder callbacks
 * decide when a player may attach to the display. Picking another lesson, or page mode, starts a
 * new activity and finishes this one.
 */
package com.dorlavel.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.Object.Dia;
import com.dorlavel.discovery.Object.DiaDic;
import com.dorlavel.discovery.Object.Dic;
import com.dorlavel.discovery.Object.Dics;
import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.MTC;
import com.dorlavel.discovery.Object.Phrase;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.Object.Sections;
import com.dorlavel.discovery.Object.Term;
import com.dorlavel.discovery.adapter.DiaAdapter;
import com.dorlavel.discovery.adapter.PhraseAdapter;
import com.dorlavel.discovery.adapter.TermAdapter;
import com.dorlavel.discovery.item.DiaItem;
import com.dorlavel.discovery.item.LessonItem;
import com.dorlavel.discovery.item.PhraseItem;
import com.dorlavel.discovery.item.TermItem;
import com.dorlavel.mgz.cnn.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoActivity extends Activity implements SurfaceHolder.Callback{
    /**
     * Name of the section JSON that loadDias, loadTerms and loadPhrases read under
     * files/mag<magId>/; loadLessons builds its own "section.js" path, so changing this field does
     * not reach it.
     */
    public String sectionFileName= "section.js";
    /**
     * Word-to-entry map parsed from Dic.js by loadDictionary; it stays null if that file fails to
     * load, and bindDictionaryEntry then fills nothing.
     */
    private Map<String, Dic> dictionary;
    public ArrayList<DiaItem> dias;
    public ArrayList<TermItem> terms;
    public ArrayList<PhraseItem> phrases;
    public DiaAdapter diaAdapter;
    public TermAdapter termAdapter;
    public PhraseAdapter phraseAdapter;
    /**
     * Current screen: "Video", "Phrase", "Term" or "Dictionary". onProgress tracks dialogues only
     * in "Video", and getModePath picks its audio folder from this value.
     */
    public String mode = "Video";
    public RecyclerView contentList;

    private VideoPlayer player;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private TextView progressText;
    private TextView durationText;
    private SeekBar seekBar;
    /**
     * True while the user drags the seek bar; onProgress and onPause then leave the bar's progress
     * alone so the thumb is not pulled back under the finger.
     */
    private boolean seeking;
    /**
     * Whether the SurfaceView's surface exists. initPlayer attaches a new player to the display
     * only when this is true; otherwise surfaceCreated does it later.
     */
    private boolean surfaceReady = false;
    private RelativeLayout explanationLayout;

    public Context context;
    public String magId;
    /**
     * Parsed from the "sectionID" extra; it selects the Section read from the JSON, the
     * S<sectionId> media folder and the cover image.
     */
    public int sectionId;
    private String modeType;
    private String internalPath;
    /**
     * Page of the help overlay, 1 to 5, reset by showExplanation and moved by its next and
     * previous buttons.
     */
    private int explanationStep=1;
    LinearLayoutManager layoutManager;
    private int translationMode=0;
    //0 is EN, TWandEN is 2, TW is 1
    private ImageButton playButton;
    private ImageView ccButton;
    private ImageButton pauseButton;
    private ImageButton fullScreenButton;

    ImageButton translationButton;
    ImageButton phraseButton;
    ImageButton termButton;
    ImageButton backButton;
    ImageButton dictionaryButton;
    ImageButton pageModeButton;
    ImageButton lessonButton;
    private LinearLayout controlPanel;
    private LinearLayout lessonListLayout;
    private RelativeLayout lessonListPanel;

    TextView titleText;
    private TextView subtitleText;

    Toolbar toolBar;
    RelativeLayout controlBar;
    RelativeLayout videoPanel;


    /**
     * File names taken from the selected lesson in onCreate; getSectionFilePath turns each into a
     * path under the section's S folder.
     */
    String mediaPath;
    String termsPath;
    String phrasePath;
    /**
     * Path loaded by the last phrase, term or dictionary switch.
     */
    public String currentMediaPath;
    /**
     * The lesson's main media path; the back button reloads it after the other views have replaced
     * the player.
     */
    public String initialMediaPath;

    public ArrayList<LessonItem> lessons;
    private String lessonTitle;
    /**
     * Index of the dialogue onProgress last matched; scrollToCurrent brings the list back to it.
     */
    private int currentIndex=0;
    /**
     * Position in lessons of the lesson on screen, from the "lessonIndex" extra; loadDias,
     * loadTerms and loadPhrases read the same lesson through it.
     */
    private int lessonIndex=0;
    private int lessonCount;

    /**
     * These two only set the 16:9 ratio that adjustVideoSize uses for the surface height.
     */
    private int videoBaseWidth=1280;
    private int videoBaseHeight=720;
    /**
     * Physical screen diagonal in inches from getScreenDiagonal; 7.0 or more picks the large icon
     * set, anything smaller the "_sm" icons.
     */
    private double screenSize = 0.0;
    /**
     * "Normal" or "Full"; toggleFullScreen flips it and fullScreenButton reads it to choose the
     * orientation to request.
     */
    public String screenMode = "Normal";   // for flag of the full screen mode

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout and get resource
        setContentView(R.layout.video_main);
        //載入files
        //------------------------------------------------
        Intent in = getIntent();
        modeType= in.getStringExtra("MODETYPE");
        magId= in.getStringExtra("magID");
        // "sectionID" and "lessonIndex" arrive as strings and go through Integer.parseInt, so a
        // missing or non-numeric extra throws here.
        sectionId= Integer.parseInt(in.getStringExtra("sectionID"));
        internalPath=in.getStringExtra("InternalPath");
        lessonIndex=Integer.parseInt(in.getStringExtra("lessonIndex"));
        context = getBaseContext();
        //------------------------------------------------
        lessons = loadLessons();
        this.dias = loadDias();
        loadDictionary();
        this.terms =loadTerms();
        this.phrases =loadPhrases();
        // The diagonal is computed before any click handler runs, since every icon choice below
        // compares it with 7.0.
        screenSize=getScreenDiagonal();

        lessonCount =lessons.size();
        // lessonIndex must lie in 0..lessonCount-1, or get throws before any view is set up.
        mediaPath = lessons.get(lessonIndex).mediaPath;
        termsPath = lessons.get(lessonIndex).termsPath;
        phrasePath = lessons.get(lessonIndex).phrasePath;
        lessonTitle = lessons.get(lessonIndex).getTitle();
        diaAdapter = new DiaAdapter(this.dias,context);
        phraseAdapter = new PhraseAdapter(this.phrases,context);
        termAdapter = new TermAdapter(this.terms,context);
        contentList = findViewById(R.id.video_content);
        contentList.setItemAnimator(null);
        subtitleText = findViewById(R.id.subTitle);
        titleText = findViewById(R.id.VideoTitle);
        surfaceView = findViewById(R.id.surface_view);
        translationButton = findViewById(R.id.btn_translation);
        phraseButton = findViewById(R.id.btn_phrase);
        termButton = findViewById(R.id.btn_word);
        backButton = findViewById(R.id.btn_back_video);
        dictionaryButton = findViewById(R.id.btn_dictionary);
        pageModeButton = findViewById(R.id.btn_page_mode);
        lessonButton = findViewById(R.id.btn_lesson);
        // Phrase and term buttons are hidden when the lesson has no entries of that kind, so their
        // handlers never open an empty list.
        if(phraseAdapter.getItemCount()==0){phraseButton.setVisibility(View.GONE);}
        if(termAdapter.getItemCount()==0){termButton.setVisibility(View.GONE);}
        controlPanel = findViewById(R.id.control_panel);
        toolBar = findViewById(R.id.tool_bar);
        // Page mode is offered only for other mode types; INVISIBLE rather than GONE keeps the
        // button's space in the layout.
        if(modeType.contentEquals("VIDEO") || modeType.contentEquals("AUDIO")){
            pageModeButton.setVisibility(View.INVISIBLE);
        }

        layoutManager = new LinearLayoutManager(this);

        playButton = findViewById(R.id.btn_video_play);
        pauseButton = findViewById(R.id.btn_video_pause);
        fullScreenButton = findViewById(R.id.btn_full_screen);
        ccButton = findViewById(R.id.btn_cc);
        progressText = findViewById(R.id.txt_progress);
        durationText = findViewById(R.id.txt_during);
        seekBar = findViewById(R.id.playerSeekBar);
        controlBar = findViewById(R.id.video_control_bar);
        videoPanel = findViewById(R.id.video_panel);
        lessonListLayout = findViewById(R.id.lesson_list_layout);
        lessonListPanel = findViewById(R.id.lesson_list_panel);


        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contentList.setLayoutManager(layoutManager);
        contentList.setAdapter(diaAdapter);
        // A single lesson needs no picker; with more, buildLessonButtons can still hide the button
        // when at most one lesson has dialogues.
        if(lessonCount ==1){lessonButton.setVisibility(View.GONE);}
        else{
            //Generate Lesson List Button to panel
            buildLessonButtons();
        }
        //set the title
        titleText.setText(lessonTitle);

        // surfaceCreated may fire after initPlayer below; initPlayer checks surfaceReady and
        // surfaceCreated attaches whatever player exists by then, so either order works.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        initialMediaPath = getSectionFilePath(mediaPath);
        //初始化媒體播放器
        initPlayer(initialMediaPath);

        seekBar.setOnSeekBarChangeListener(new SeekListener());

        // Tapping a dialogue row plays just that row's time range, starting at its begin; in
        // Dictionary mode the row tap does nothing.
        diaAdapter.setItemClickListener(new DiaAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, int mtc_begin, int mtc_end) {
                if(mode=="Dictionary"){ }
                else{
                player.playSegment(mtc_begin, mtc_end, mtc_begin);}
            }
        });

        // The tapped word's key goes to showDictionaryPopup; bindDictionaryEntry then plays the
        // entry's range on whatever media the player holds, which is Dic.mp3 after the dictionary
        // button.
        diaAdapter.setWordClickListener(new DiaAdapter.WordClickListener() {
            @Override
            public void onWordClick(View view, DiaDic diaDic, float x, float y) {
                showDictionaryPopup(view, diaDic.Word, x, y);
            }
        });

        // Phrase and term taps play their ranges from the phrase or term audio that the matching
        // button loaded.
        phraseAdapter.setPhraseClickListener(new PhraseAdapter.PhraseClickListener() {
            @Override
            public void onPhraseClick(int position, int mtc_begin, int mtc_end) {
                player.playSegment(mtc_begin, mtc_end, mtc_begin);
            }
        });

        termAdapter.setTermClickListener(new TermAdapter.TermClickListener() {
            @Override
            public void onTermClick(int position, int mtc_begin, int mtc_end) {
                player.playSegment(mtc_begin, mtc_end, mtc_begin);
            }
        });

        lessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLessonList();
            }
        });

        // The panel is clickable only while shown, so a tap on it closes the lesson list again.
        lessonListPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLessonList();
            }
        });

        // The translation button and the cc button share cycleTranslation, so both step the same
        // language cycle.
        translationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cycleTranslation();

            }
        });

        // Phrase view: stops and releases the player, puts phraseAdapter in the list, hides the
        // video surface and controls, then builds a new player on the lesson's phrase audio;
        // initPlayer overwrites the released reference.
        phraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(player!=null){
                    player.stop();
                    player.release();}
                contentList.setAdapter(phraseAdapter);
                surfaceView.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                translationButton.setVisibility(View.GONE);
                dictionaryButton.setVisibility(View.GONE);
                mode = "Phrase";

                diaAdapter.setMode(mode);
                currentMediaPath = getSectionFilePath(phrasePath);
                initPlayer(currentMediaPath);

                // Icon set by screen diagonal: the phrase icon turns on and the term icon off.
                if(screenSize >= 7.0) {
                    termButton.setImageResource(R.mipmap.btn_term_off);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_on);
                }
                else{
                    termButton.setImageResource(R.mipmap.btn_term_off_sm);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_on_sm);
                }
            }
        });

        // Term view mirrors the phrase view, using termAdapter and the lesson's terms audio.
        termButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(player!=null){
                    player.stop();
                    player.release();}
                contentList.setAdapter(termAdapter);
                surfaceView.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);

                dictionaryButton.setVisibility(View.GONE);
                translationButton.setVisibility(View.GONE);
                mode = "Term";

                diaAdapter.setMode(mode);
                currentMediaPath = getSectionFilePath(termsPath);
                initPlayer(currentMediaPath);
                if(screenSize >= 7.0) {
                    termButton.setImageResource(R.mipmap.btn_term_on);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off);
                }
                else{
                    termButton.setImageResource(R.mipmap.btn_term_on_sm);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off_sm);
                }
            }
        });

        // Back to Video: rebuilds the player on initialMediaPath and restores the surface, control
        // bar and buttons the other views hid. A surface destroyed while hidden is recreated when
        // the view becomes visible, and surfaceCreated then attaches the new player.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // back button onclick method
                if(player!=null){
                    player.release();
                    player = null;
                }
                initPlayer(initialMediaPath);
                contentList.setAdapter(diaAdapter);
                surfaceView.setVisibility(View.VISIBLE);
                controlBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                dictionaryButton.setVisibility(View.VISIBLE);
                translationButton.setVisibility(View.VISIBLE);
                mode = "Video";
                diaAdapter.setMode(mode);
                if(screenSize >= 7.0) {
                    termButton.setImageResource(R.mipmap.btn_term_off);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off);
                    dictionaryButton.setImageResource(R.mipmap.btn_dic_off);
                }
                else{
                    termButton.setImageResource(R.mipmap.btn_term_off_sm);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off_sm);
                    dictionaryButton.setImageResource(R.mipmap.btn_dic_off_sm);
                }
            }
        });

        // Page mode passes the same mode type, path, magazine and section to PageActivity with
        // MODE "Page"; the lesson index is not passed.
        pageModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // switch to page mode
                String sectionIDStr= Integer.toString(sectionId);
                Intent in = new Intent(VideoActivity.this,PageActivity.class);
                in.putExtra("MODETYPE", modeType);
                in.putExtra("InternalPath",internalPath);
                in.putExtra("magID", magId);
                in.putExtra("sectionID", sectionIDStr);
                in.putExtra("MODE","Page");
                startActivity(in);
                // finish only schedules teardown, so releasing the player afterwards still runs
                // before onDestroy, which then finds it null.
                VideoActivity.this.finish();
                if(player!=null) {
                    player.release();
                    player=null;
                }
            }
        });

        // Dictionary view keeps the dialogue list and the surface but hides the control bar, and
        // loads the magazine's dictionary audio so word taps can play their clips from it.
        dictionaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(player!=null) {
                    player.release();
                    player=null;
                }
                mode = "Dictionary";
                // INVISIBLE keeps the control bar's space, so the list does not shift while in
                // this view.
                controlBar.setVisibility(View.INVISIBLE);
                diaAdapter.setMode(mode);
                translationButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                if(screenSize >= 7.0) {
                    termButton.setImageResource(R.mipmap.btn_term_off);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off);
                    backButton.setImageResource(R.mipmap.btn_movie_off);
                    dictionaryButton.setImageResource(R.mipmap.btn_dic_on);
                }
                else{
                    termButton.setImageResource(R.mipmap.btn_term_off_sm);
                    phraseButton.setImageResource(R.mipmap.btn_phrase_off_sm);
                    backButton.setImageResource(R.mipmap.btn_video_off_sm);
                    dictionaryButton.setImageResource(R.mipmap.btn_dic_on_sm);
                }
                // mode must already be "Dictionary" here: getModePath then falls to its last
                // branch, giving <filesDir>/mag<magId>/Dic.mp3.
                currentMediaPath = getModePath("Dic.mp3");
                initPlayer(currentMediaPath);

            }
        });

        // Play is ignored in Dictionary mode; otherwise it resumes the player if one exists and
        // logs either way.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(mode=="Dictionary"){}else {
                    if (player != null) {
                        player.play();
                        Log.d("MPlayer", "Media Player not null");
                    } else {
                        Log.d("MPlayer", "MediaPlayer null");
                    }
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(player !=null){
                    player.pause();
                }
            }
        });

        ccButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                cycleTranslation();
            }
        });


        // Full screen works only in Video mode; the orientation request goes out first and
        // toggleFullScreen then relays out the views for the new state.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode.equals("Video")) {
                    if (screenMode.equals("Normal")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        toggleFullScreen();
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        toggleFullScreen();
                    }
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player may already be null, for example after page mode released it.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Only pauses; the player is kept, so the play button can resume it when the activity
        // comes back.
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Steps the dialogue language from "TW" to "TWandEN" to "EN" and back, keeping
     * translationMode's codes, and shows the matching icon. Only diaAdapter's language changes;
     * setSubtitle reads it the next time onProgress picks a new dialogue. Ends with
     * scrollToCurrent so the list shows the dialogue last matched.
     */
    private void cycleTranslation(){
        if(this.translationMode ==0){
            this.diaAdapter.setLanguage("TW");
            this.translationMode =1;
            if(screenSize >= 7.0) {
                this.translationButton.setImageResource(R.mipmap.btn_trans_cht_off);
            }
            else{
                this.translationButton.setImageResource(R.mipmap.icon_cht_off);
            }

        }else if(this.translationMode ==1){
            this.diaAdapter.setLanguage("TWandEN");
            this.translationMode =2;
            if(screenSize >= 7.0) {
                this.translationButton.setImageResource(R.mipmap.btn_trans_cande_off);
            }
            else{
                this.translationButton.setImageResource(R.mipmap.icon_cande_off);
            }
        }
        else if(this.translationMode ==2){
            this.diaAdapter.setLanguage("EN");
            this.translationMode =0;
            if(screenSize >= 7.0) {
                this.translationButton.setImageResource(R.mipmap.btn_trans_en_off);
            }
            else{
                this.translationButton.setImageResource(R.mipmap.icon_en_off);
            }
        }
        scrollToCurrent();

    }

    /**
     * Opens the toolbar menu anchored on v; only the explanation item is handled, and other items
     * return false. The listener is set after show, which still works because it is only consulted
     * when an item is clicked.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.toolbar_menu, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if(id== R.id.btn_explanation){
                    showExplanation();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set even with no player yet, since initPlayer reads it to attach the display
        // itself.
        surfaceReady = true;
        if(player == null){
            Log.d("media", "MediaPlayer was not created");
            return;
        }

        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later initPlayer does not attach to a surface that no longer exists.
        surfaceReady = false;
    }

    /**
     * Parses section.js and turns each lesson of every section whose Id equals sectionId into a
     * LessonItem with both titles, its dialogues and its three media file names. Several sections
     * with that Id have their lessons appended in order; none gives an empty list. On IOException
     * the trace is printed and null is returned.
     */
    private ArrayList loadLessons(){
        File file = new File(getFilesDir()+"/mag"+magId+"/section.js");
        try {
            Sections result = Sections.ParserFromJson(file);
            ArrayList<LessonItem> lessons = new ArrayList<>();
            for(Section section: result.Section) {
                if(section.Id==sectionId) {
                    for (Lesson lesson : section.Lessons) {

                        LessonItem item = new LessonItem();
                        item.setId(lesson.Id);
                        item.setChineseTitle(lesson.Title.tw);
                        item.setEnglishTitle(lesson.Title.en);
                        item.dias = lesson.Dias;
                        item.mediaPath=lesson.MediaPath;
                        item.termsPath=lesson.TermsPath;
                        item.phrasePath=lesson.PhrasePath;
                        lessons.add(item);

                    }
                }
            }
            return lessons;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new VideoPlayer for mediaPath; dropping any previous player is left to the callers.
     * The section cover is shown on the surface until onProgress clears it during playback, and a
     * failed setDataSource is only printed. The display is attached now only if the surface
     * exists, otherwise surfaceCreated does it, and the surface is then sized by adjustVideoSize.
     */
    private void initPlayer(String mediaPath){
        player = new VideoPlayer(this);
        // Cover path follows <filesDir>/mag<magId>/Cover/S<sectionId>.jpg, so section 3 of
        // magazine 12 uses mag12/Cover/S3.jpg.
        surfaceView.setBackground(new BitmapDrawable(getFilesDir()+"/mag"+magId+"/Cover/S"+sectionId+".jpg"));
        player.setCallback( new PlayerListener() );

        try {
            player.setDataSource(mediaPath, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (surfaceReady ) {
            player.setDisplay( surfaceHolder );
        }
        adjustVideoSize();

    }


    /**
     * Relies on the layout manager that onCreate sets before any caller can run.
     */
    private void scrollToCurrent(){
        contentList.getLayoutManager().scrollToPosition(currentIndex);
    }

    /**
     * Keeps the controls in step with player events: the play and pause buttons swap, the time
     * labels and seek bar follow the position, and in Video mode the highlighted dialogue and
     * subtitle follow it too.
     */
    private class PlayerListener implements VideoPlayer.PlayerCallback {
        @Override
        public void onStart(VideoPlayer h ){
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        }

        @Override
        public void onPause( VideoPlayer h ){
            if(!seeking){
                seekBar.setProgress(h.getCurrentPosition() );}
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }

        /**
         * Rewinds after the end: bar and player go to 1 ms, the list back to its first row and the
         * label to 00:00, leaving the play button showing.
         */
        @Override
        public void onComplete( VideoPlayer h ){
            seekBar.setProgress(1);
            contentList.getLayoutManager().scrollToPosition(0);
            player.seekTo(1);
            progressText.setText(String.format("%02d:%02d", 0, 0));
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }

        /**
         * The seek bar's max becomes the duration in milliseconds, so its progress values are
         * positions; 125000 ms gives 125 s, shown as "02:05".
         */
        @Override
        public void onPrepared(VideoPlayer h ){
            int duration = player.getDuration();

            int min = (duration/1000) / 60;
            int sec = (duration/1000) % 60;
            durationText.setText(String.format("%02d:%02d", min, sec));
            seekBar.setMax(duration);
        }

        /**
         * Runs on each progress tick. While playing in Video mode it clears the cover and scans
         * dias from the start for the first whole-millisecond range holding the position.
         */
        @Override
        public void onProgress(VideoPlayer h ){
            int p = h.getCurrentPosition();
            if(mode == "Video"){
                if(h.isPlaying()){
                    surfaceView.setBackground(null);
                    for(int i = 0 ; i < dias.size(); i ++){
                        DiaItem item = dias.get(i);

                        // Ranges are half-open: with dialogue 0 at [0, 4000) and dialogue 1 at
                        // [4000, 9000), p = 4000 or 4500 both select dialogue 1.
                        if((p >= item.mtc.mtc_begin)
                                && p  < item.mtc.mtc_end){

                            // check the dialogue is been repeated
                            if(diaAdapter.getCurrentPosition() == i){
                                break;
                            }

                            diaAdapter.setCurrentPosition(i);
                            String englishText = item.englishText;
                            String chineseText = item.chineseText;
                            setSubtitle(englishText, chineseText);
                            contentList.getLayoutManager().scrollToPosition(i);
                            currentIndex = i;
                            break;
                        }
                    }
                }
            }

            // A negative position is shown as 0 so the label and bar never go below zero.
            if(p < 0){
                p = 0;
            }

            // Example: p = 75300 gives 75 s, so min 1 and sec 15, shown as "01:15".
            int min = (p/1000) / 60;
            int sec = (p/1000) % 60;

            progressText.setText(String.format("%02d:%02d", min, sec));

            if(!seeking)
                seekBar.setProgress(p);
        }
    }

    /**
     * Lets the user drag to a new position: touching pauses playback and sets seeking, each
     * user-made change seeks the player, and release only clears the flag, so playback stays
     * paused until play is pressed.
     */
    private class SeekListener implements  SeekBar.OnSeekBarChangeListener{
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            if(fromUser) {
                int duration = player.getDuration();
                // Float division keeps the fraction before the cast; since onPrepared sets max to
                // the duration, progress maps to itself: 30000 of max 60000 with duration 60000
                // gives 30000.
                int position = (int) ( (float)progress / seekBar.getMax() * duration );

                if (player != null) {
                    player.seekTo(position);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar){
            seeking = true;

            if(player.isPlaying()){
                player.pause();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar){
            seeking = false;

        }
    }

    /**
     * Parses files/mag<magId>/Dic.js into the dictionary map; on IOException the trace is printed
     * and the map stays as it was, null at first.
     */
    private void loadDictionary(){
        File file = new File(getFilesDir()+"/mag"+magId+"/Dic.js");
        try {
            this.dictionary = Dics.ParserFromDicJson(file);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the section file again and turns every dialogue of lesson lessonIndex in each
     * matching section into a DiaItem with both titles, both texts, its time range and its
     * dictionary keys. No matching section gives an empty list; an IOException prints and returns
     * null.
     */
    private ArrayList loadDias(){
        File file = new File(getFilesDir()+"/mag"+magId+"/"+sectionFileName);
        try {
            Sections result = Sections.ParserFromJson(file);
            ArrayList<DiaItem> dias= new ArrayList<>();
            for(Section section: result.Section) {
                if(section.Id==sectionId) {
                    for (Dia dia : section.Lessons.get(lessonIndex).Dias) {
                        DiaItem item = new DiaItem();
                        item.setChineseTitle(dia.Title.tw);
                        item.setEnglishTitle(dia.Title.en);
                        item.setChineseText(dia.Text.tw);
                        item.setEnglishText(dia.Text.en);
                        item.setMtc(dia.MTC);
                        item.setDiaDics(dia.diadic);
                        dias.add(item);
                    }
                }
            }
            return dias;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same walk as loadDias, turning the lesson's terms into TermItems with word, pronunciation,
     * part of speech, meaning, example, its translation and time range.
     */
    private ArrayList loadTerms(){
        File file = new File(getFilesDir()+"/mag"+magId+"/"+sectionFileName);
        try {
            Sections result = Sections.ParserFromJson(file);
            ArrayList<TermItem> terms= new ArrayList<>();
            for(Section section: result.Section) {
                if(section.Id==sectionId) {
                    for (Term term : section.Lessons.get(lessonIndex).Terms) {
                        TermItem item = new TermItem();

                        item.setWord(term.Word);
                        item.setPronouncing(term.Pronouncing);
                        item.setPartOfSpeech(term.PartOfSpeech);
                        item.setExpress(term.Express);
                        item.setExample(term.Example);
                        item.setExampleTranslate(term.ExampleTranslate);
                        item.setMtc(term.MTC);
                        terms.add(item);
                    }
                }
            }
            return terms;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same walk again, turning the lesson's phrases into PhraseItems with words, meaning, example
     * and time range.
     */
    private ArrayList loadPhrases(){
        File file = new File(getFilesDir()+"/mag"+magId+"/"+sectionFileName);
        try {
            Sections result = Sections.ParserFromJson(file);
            ArrayList<PhraseItem> phrases= new ArrayList<>();
            for(Section section: result.Section) {
                if(section.Id==sectionId) {
                    for (Phrase phrase : section.Lessons.get(lessonIndex).Phrases) {
                        PhraseItem item = new PhraseItem();
                        item.setWords(phrase.Words);
                        item.setExpress(phrase.Express);
                        item.setExample(phrase.Example);
                        item.setMtc(phrase.MTC);
                        phrases.add(item);
                    }
                }
            }
            return phrases;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds one borderless white text button per lesson that has dialogues, and hides the lesson
     * button when at most one was made. A click relaunches this activity on that lesson with the
     * same extras and finishes the current one.
     */
    private void buildLessonButtons(){
        int number=0;
        for (int i=0;i< lessonCount;i++){
            if(lessons.get(i).dias.size()!=0){
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                Button btn=new Button(this);
                btn.setLayoutParams(buttonLayoutParams);
                btn.setText(lessons.get(i).getTitle());
                btn.setTextSize(25);
                btn.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                btn.setTextColor(Color.parseColor("#FFFFFF"));
                btn.setBackground(null);

                // The tag is the index in lessons, not the button's position, so skipped lessons
                // keep the two aligned: with lessons 0 and 2 shown, the second button carries 2.
                btn.setTag(i);
                lessonListLayout.addView(btn);
                number++;

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setTag boxed the index as an Integer; the cast unboxes it and
                        // String.valueOf gives the string form that onCreate parses back.
                        String index=String.valueOf((int)v.getTag());
                        Intent in = new Intent(VideoActivity.this,VideoActivity.class);
                        in.putExtra("MODETYPE", modeType);
                        in.putExtra("InternalPath",internalPath);
                        in.putExtra("magID", magId);
                        in.putExtra("sectionID", String.valueOf(sectionId));
                        in.putExtra("lessonIndex",index);
                        startActivity(in);
                        VideoActivity.this.finish();
                    }
                });

            }
        }

        if(number<=1){
            lessonButton.setVisibility(View.GONE);
        }

    }

    /**
     * Flips screenMode between "Normal" and "Full" and shows or hides the title, toolbar, control
     * panel, list and subtitle overlay to match; the caller has already requested the orientation
     * for the new state.
     */
    private void toggleFullScreen(){

        // hide the status bar (leaving full screen shows it again below)
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // The turn requested with this call comes later, so the display's size now is the old
        // orientation's: the panel and the surface fill the window instead.
        ViewGroup.LayoutParams params = videoPanel.getLayoutParams();

        // Entering full screen stretches the surface to the window and shows the subtitle
        // overlay. Leaving it restores the 16:9 height via adjustVideoSize.
        if(screenMode.equals("Normal")) {
            subtitleText.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            toolBar.setVisibility(View.GONE);
            controlPanel.setVisibility(View.GONE);
            contentList.setVisibility(View.GONE);
            screenMode="Full";
            params.height=ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceView.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceView.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else{
            subtitleText.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.VISIBLE);
            toolBar.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);
            contentList.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            adjustVideoSize();
            screenMode="Normal";
        }
    }

    /**
     * Returns the diagonal in inches from pixel counts and dpi: 1080 px at 420 dpi gives 2.57 in,
     * 1920 px gives 4.57 in, and the diagonal is about 5.24, so the small icons are used.
     */
    private double getScreenDiagonal(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi,2);
        return Math.sqrt(x + y);
    }

    /**
     * Builds a path under the section's Audio folder for the Term, Phrase and Audio modes, else
     * under the magazine root: in "Phrase" mode "x.mp3" becomes
     * <filesDir>/mag<magId>/S<sectionId>/Audio/phrase/x.mp3, in "Dictionary" mode
     * <filesDir>/mag<magId>/x.mp3.
     */
    public String getModePath(String path){
        if(mode=="Term"){
            return  getFilesDir()+"/mag"+magId+"/S"+sectionId+"/Audio/terms/"+path;
        }
        else if(mode=="Phrase"){
            return  getFilesDir()+"/mag"+magId+"/S"+sectionId+"/Audio/phrase/"+path;
        }
        else if(mode=="Audio"){
            return  getFilesDir()+"/mag"+magId+"/S"+sectionId+"/Audio/fast/"+path;
        }
        else{
            return getFilesDir()+"/mag"+magId+"/"+path;
        }

    }

    /**
     * Example: magId "12", sectionId 3 and "L1.mp4" give <filesDir>/mag12/S3/L1.mp4.
     */
    public String getSectionFilePath(String fileName){
        return getFilesDir()+"/mag"+magId+"/S"+sectionId+"/"+fileName;
    }


    /**
     * Fits the surface to the display width at 16:9: a 1080 px wide display gives 720 / 1280 ×
     * 1080 = 607.5, cast to 607 px.
     */
    private void adjustVideoSize(){
        int displayWidth =
                getWindowManager().getDefaultDisplay().getWidth();

        ViewGroup.LayoutParams params = this.surfaceView.getLayoutParams();
        params.width = displayWidth;
        // For audio mode types the surface shrinks to 1 px high, leaving the list most of the
        // screen.
        if (modeType.equals("AUDIO") || modeType.equals("MAG_AUDIO")) {
            params.height = 1;
        } else {
            params.height=(int) ((float) videoBaseHeight / videoBaseWidth * displayWidth);
        }

        this.surfaceView.setLayoutParams(params);
    }

    /**
     * Only GONE counts as hidden; VISIBLE or INVISIBLE are both treated as shown and set to GONE.
     */
    private void toggleLessonList(){
        if( lessonListPanel.getVisibility() == View.GONE ){
            lessonListPanel.setVisibility(View.VISIBLE);
        }else{
            lessonListPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a dark popup with the entry for key near the tapped word; a null or empty key shows
     * nothing. Content is bound before measuring, so the measured height includes any nested
     * entries bindDictionaryEntry adds.
     */
    private void showDictionaryPopup( View slabel , String key , float x , float y ) {

        if( key == null || key.isEmpty() )
            return;

        View v = LayoutInflater.from(this)
                .inflate(R.layout.pop_activity_video_dic, null);

        PopupWindow popup = new PopupWindow(v);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A touch outside the popup dismisses it.
        popup.setClippingEnabled(true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);

        bindDictionaryEntry(v, key , "Main" );

        ColorDrawable colorDrawable = new ColorDrawable();
        // The top byte is the alpha, so the background is black and nearly opaque.
        colorDrawable.setColor(0xEE000000);

        popup.setBackgroundDrawable( colorDrawable );


        // measure(0, 0) passes unspecified specs so the wrap-content view reports its natural
        // height before it is shown. With anchor height 60, y 20 and popup height 200, the y
        // offset below is -(20 + 200 + 60) = -280.
        popup.getContentView().measure(0, 0);
        int popupHeight = popup.getContentView().getMeasuredHeight();

        // show the popup above the touched point
        popup.showAsDropDown(slabel, (int) x, -((int) y + popupHeight + slabel.getHeight()));

    }

    /**
     * Fills view with the entry under key: word, phonetics and explanation. With state "Main" it
     * also plays the entry's time range on the current player; "Child" entries, made for reference
     * lines, play nothing. A missing dictionary or unknown key leaves view unfilled.
     */
    private void bindDictionaryEntry( View view , String key ,String state ){
        if( dictionary == null )
            return;

        Dic vocabulary = dictionary.get(key);

        if( vocabulary == null )
            return;

        TextView txtWord = view.findViewById(R.id.txtWord);
        TextView txtPhon = view.findViewById(R.id.txtPhon);
        TextView txtExpl = view.findViewById(R.id.txtExpl);

        txtWord.setText(vocabulary.Word);
        txtPhon.setText(vocabulary.Phon);

        String source = vocabulary.Expl;

        // a line such as "<word>" refers to another dictionary entry
        Pattern p = Pattern.compile("^<[\\w\\s-]+>$" , Pattern.MULTILINE);
        Matcher m = p.matcher(source);
        String result = source;

        // Plays from mtcBegin to mtcEnd, starting at mtcBegin.
        if(state=="Main"){
            MTC mtc = vocabulary.MTC;
            int mtcBegin = mtc.mtc_begin;
            int mtcEnd = mtc.mtc_end;
            player.playSegment(mtcBegin,mtcEnd,mtcBegin);
        }

        if (m.find()) {
            int i = 0;
            // The loop runs once per reference line, on group 0, the whole "<word>" line. The
            // substring drops the angle brackets, so "<run-up>" becomes the key "run-up".
            do {

                String subKey = m.group(i).substring(1, m.group(i).length()-1 );

                // Each reference gets its own card appended to view, which must therefore be a
                // LinearLayout; the referenced entry's own references nest inside its card.
                View subViewCard = LayoutInflater.from(this).inflate(R.layout.pop_activity_video_dic, null);
                subViewCard.setPadding( 0 , 0 , 0 , 0 );
                bindDictionaryEntry(subViewCard, subKey , "Child" );
                LinearLayout l = (LinearLayout) view;
                l.addView(subViewCard);

            } while (m.find());
            // replaceAll resets the matcher and removes the text of every reference line, leaving
            // its line break, so the explanation keeps only its other lines.
            result = m.replaceAll("");
        }

        // A trailing line break is added after the explanation text.
        txtExpl.setText(result + "\n");
    }


    /**
     * Writes the overlay subtitle in the adapter's language; the local mode holds that language,
     * not the activity's mode field. "EN" gives English, "TW" Chinese, anything else both lines
     * with English first.
     */
    private void setSubtitle(String english, String chinese){

        String mode = this.diaAdapter.getLanguage();
        if(mode.equals("EN")){
            this.subtitleText.setText(english);
        }
        else if(mode.equals("TW")){
            this.subtitleText.setText(chinese);
        }
        else{
            this.subtitleText.setText(
                    english
                            + "\n"
                            + chinese );
        }
    }

    /**
     * Shows the five-page help overlay from page 1 and wires its close, next and previous buttons.
     * Calling it again resets the page and replaces the earlier listeners.
     */
    public void showExplanation(){
        final Button prevBtn = findViewById(R.id.btn_prev_explan);
        final Button nextBtn = findViewById(R.id.btn_next_explan);
        final ImageView explanImgView = findViewById(R.id.explanation_img);

        explanationLayout = findViewById(R.id.explanation_layout);
        explanationStep=1;
        //initial the explanation
        explanImgView.setImageResource(R.mipmap.explan_01);
        prevBtn.setVisibility(View.INVISIBLE);
        nextBtn.setVisibility(View.VISIBLE);
        explanationLayout.setVisibility(View.VISIBLE);

        ImageView closeBtn = findViewById(R.id.btn_close_explanation);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                explanationLayout.setVisibility(View.GONE);
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next is hidden on page 5 and previous on page 1, so the step stays within 1..5;
                // any other value falls to default and changes nothing.
                explanationStep++;
                switch (explanationStep){
                    case 1:
                        explanImgView.setImageResource(R.mipmap.explan_01);
                        prevBtn.setVisibility(View.INVISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        explanImgView.setImageResource(R.mipmap.explan_02);
                        prevBtn.setVisibility(View.VISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        explanImgView.setImageResource(R.mipmap.explan_03);
                        prevBtn.setVisibility(View.VISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        explanImgView.setImageResource(R.mipmap.explan_04);
                        prevBtn.setVisibility(View.VISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        explanImgView.setImageResource(R.mipmap.explan_05);
                        nextBtn.setVisibility(View.INVISIBLE);
                        prevBtn.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;

                }
            }
        });

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Previous mirrors next: hiding it on page 1 keeps the step from reaching 0.
                explanationStep--;
                switch (explanationStep){
                    case 1:
                        explanImgView.setImageResource(R.mipmap.explan_01);
                        prevBtn.setVisibility(View.INVISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        explanImgView.setImageResource(R.mipmap.explan_02);
                        prevBtn.setVisibility(View.VISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        explanImgView.setImageResource(R.mipmap.explan_03);
                        prevBtn.setVisibility(View.VISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        explanImgView.setImageResource(R.mipmap.explan_04);
                        prevBtn.setVisibility(View.VISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        explanImgView.setImageResource(R.mipmap.explan_05);
                        nextBtn.setVisibility(View.INVISIBLE);
                        prevBtn.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;

                }
            }
        });
    }

}
