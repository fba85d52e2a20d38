/*
 * Builds the list of sections for one downloaded magazine. onCreate reads the magazine id, title,
 * token, product id and extra link from the launching Intent and the isHamiPass flag from the
 * "setting" preferences, then loadSections parses section.js from the magazine's folder into
 * SectionItem rows. Each row carries copied lessons whose dia items keep only the Chinese title, a
 * cover image path, and a download status from getDownloadStatus, which checks the shared
 * TaskRegistry task maps before the disk. The rows go to a SectionAdapter, together with the id,
 * token, files directory, product id and flag, and are shown in a vertical RecyclerView.
 */
package com.dorlavel.discovery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.Object.Dia;
import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.Object.Sections;
import com.dorlavel.discovery.adapter.SectionAdapter;
import com.dorlavel.discovery.item.DiaItem;
import com.dorlavel.discovery.item.SectionItem;
import com.dorlavel.mgz.cnn.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SectionMain extends AppCompatActivity {

    /**
     * Parsed contents of section.js, set by loadSections; it stays null when parsing throws
     * IOException.
     */
    public Sections sections;
    /**
     * Internal files directory as a string; each magazine lives under it as "mag<magId>", for
     * example filesDir + "/mag12".
     */
    public String filesDir;
    public String magId;
    public String productId;
    String magTitle;
    /**
     * Rows handed to the adapter; null when loadSections returned null or threw before assigning.
     */
    ArrayList<SectionItem> sectionItems;
    public String extraLink;
    public String token;
    /**
     * True only when the stored preference is exactly "hamipass"; a missing key reads as "" and
     * gives false.
     */
    private Boolean isHamiPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_main);

        filesDir = getFilesDir().toString();
        SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        if(prefs.getString("isHamiPass","").equals("hamipass"))
            isHamiPass = true;
        else
            isHamiPass = false;

        // Loading runs synchronously in onCreate, and the dismiss sits in finally so the dialog
        // closes even when reading the Intent or loading sections throws.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Loading...", "waiting...");

        try {
            Intent intent = getIntent();
            magId = intent.getStringExtra("magID");
            magTitle = intent.getStringExtra("infoTitle");
            token = intent.getStringExtra("token");
            productId = intent.getStringExtra("productID");
            extraLink = intent.getStringExtra("extraLink");

            // Must come after magId is read, because every path loadSections builds contains
            // magId.
            sectionItems = this.loadSections();
        }catch (Exception ex){

        }finally {
            progressDialog.dismiss();
        }

        SectionAdapter adapter = new SectionAdapter(this.sectionItems, magId, token, filesDir, productId, isHamiPass);
        
        // The link row is only made visible and filled when extraLink is non-null and non-empty.
        if(extraLink != null && extraLink.length() > 0){
            TextView linkView = findViewById(R.id.extra_link);
            linkView.setVisibility(View.VISIBLE);
            // LinkMovementMethod lets the anchor produced by Html.fromHtml respond to taps;
            // without it the link is drawn but cannot be opened.
            linkView.setMovementMethod(LinkMovementMethod.getInstance());
            linkView.setText(Html.fromHtml("<a href=\""+extraLink+"\">點此取得本期雜誌線上影音資源</a>"));
        }

        ((TextView) findViewById(R.id.mag_infomation_title)).setText(magTitle + " / 內容列表");

        RecyclerView mRecyclerView = findViewById(R.id.section_list);
        // With no item animator, rows that change, such as a status update, redraw in place with
        // no animation.
        mRecyclerView.setItemAnimator(null);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
    }

    protected void onPause(){
        super.onPause();
    }

    @Override
    public void  onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Anchors the popup to the tapped view; any menu item other than btn_explanation returns
     * false, so the click is left unhandled.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_no_booklist, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.btn_explanation:
                        openInstructions();
                        return true;
                }
                return false;
            }
        });
    }

    public void openInstructions(){
        startActivity(new Intent(this, InstructionActivity.class));
    }

    /**
     * The checks run in order: a running download, then a running unzip, then the folder on disk.
     * S<id> can already exist while a task is still working on it, so the folder check comes last.
     * Task keys join magId and sectionId with "S", e.g. magId "12" and section 3 give "12S3".
     */
    private Enum getDownloadStatus(int sectionId){
        String sectionPath = this.filesDir + "/mag" + magId + "/S" + sectionId;
        File sectionDir = new File(sectionPath);

        if (TaskRegistry.downloadTasks.get(magId + "S" + sectionId) != null)
            return Section.DownloadStatus.Downloading;

        if (TaskRegistry.unzipTasks.get(magId + "S" + sectionId) != null)
            return Section.DownloadStatus.Unziping;

        if (sectionDir.exists()) {
            return Section.DownloadStatus.Downloaded;
        } else {
            return Section.DownloadStatus.None;
        }

    }
    /**
     * Builds fresh Lesson objects field by field, so the rows do not hold the parsed Lessons; Dias
     * is replaced by DiaItem entries from buildDiaItems.
     */
    private List<Lesson> copyLessons(Section section){
        List<Lesson> lessons = new ArrayList<Lesson>();
        for(Lesson lesson : section.Lessons){
            Lesson newLesson = new Lesson();
            newLesson.Id = lesson.Id;
            newLesson.Title = lesson.Title;
            newLesson.Page = lesson.Page;
            newLesson.fileSize = lesson.fileSize;
            newLesson.Dias = this.buildDiaItems(lesson);
            lessons.add(newLesson);
        }
        return lessons;
    }

    /**
     * Builds new Page objects, but Actions is the same reference as in the parsed page, so both
     * share one Actions value.
     */
    private List<Page> copyPages(Section section){
        List<Page> pages = new ArrayList<>();
        for(Page page : section.Pages){
            Page newPage = new Page();
            newPage.Actions = page.Actions;
            newPage.Path = page.Path;
            newPage.Num = page.Num;
            newPage.Width = page.Width;
            newPage.Height = page.Height;
            pages.add(newPage);
        }
        return pages;
    }

    /**
     * Only the traditional Chinese title (Title.tw) of each dia is carried into the DiaItem;
     * nothing else from the parsed Dia is copied.
     */
    private List<Dia> buildDiaItems(Lesson lesson){
        List<Dia> dias = new ArrayList<Dia>();
        for(Dia dia: lesson.Dias){
            DiaItem diaItem = new DiaItem();
            diaItem.setChineseTitle(dia.Title.tw);
            dias.add(diaItem);
        }
        return dias;
    }

    /**
     * Returns null when section.js cannot be read or parsed; otherwise a list in section.js order,
     * which is empty when every section is filtered out.
     */
    private ArrayList loadSections(){

        ArrayList<SectionItem> items = new ArrayList<SectionItem>();
        File indexFile = new File(this.filesDir+"/mag" + this.magId + "/section.js");

        try {
            this.sections = Sections.ParserFromJson(indexFile);
            SectionItem item;
            for(Section section :this.sections.Section) {
                // These two sections are left out of the list
                if(!section.Title.en.equals("Prick Up Your Ears") && !section.Title.en.equals("Translation Practice")) {
                    item = new SectionItem();
                    item.id = section.Id;
                    item.titleTw = section.Title.tw;
                    item.titleEn = section.Title.en;
                    item.lessons = this.copyLessons(section);
                    if(section.PageCount != 0)
                        this.copyPages(section);
                    item.pageCount = section.PageCount;
                    item.hasAudio = section.hasAudio;
                    item.hasVideo = section.hasVideo;
                    // The cover path is built from ids and may not exist on disk, for example
                    // magId "12" and section 3 give filesDir + "/mag12/Cover/S3.jpg".
                    item.coverPath = this.filesDir + "/mag" + this.magId + "/Cover/S" + section.Id + ".jpg";

                    // The status is taken once, when the list loads, so a download that starts or
                    // ends later is not reflected in this row here.
                    item.setDownloadStatus(this.getDownloadStatus(section.Id));

                    items.add(item);
                }else
                    Log.d("prick up", "6步驟輕鬆聽懂Discovery");

            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return items;
    }

}
