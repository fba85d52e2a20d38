/*
 * Shows the pages of one magazine section in a swipeable ViewPager, with a page label and an
 * optional five-step help overlay. onCreate reads the mode, issue, section and path from the
 * launching Intent. loadPages parses the issue's section.js and rebuilds that section's pages
 * through convertActions and convertRegions, and the result is handed to PageAdapter. A
 * page-change listener keeps currentPage and the label in step. The back button passes the same
 * issue and section to VideoActivity and finishes, and the menu from showPopup opens the help
 * overlay.
 */
package com.dorlavel.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dorlavel.discovery.Object.Action;
import com.dorlavel.discovery.Object.MTC;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.Object.Region;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.Object.Sections;
import com.dorlavel.discovery.adapter.PageAdapter;
import com.dorlavel.mgz.cnn.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PageActivity extends FragmentActivity {
    /**
     * Filled from the launching Intent in onCreate. They are passed to PageAdapter and, on back,
     * to VideoActivity as extras.
     */
    public String magId, internalPath;
    public int sectionId;
    TextView pageNumText;
    private String modeType;
    private RelativeLayout explanationLayout;
    /**
     * Index of the help image, from 1 to 5. showExplanation resets it to 1 and the overlay buttons
     * move it by one step at a time.
     */
    private int explanationStep = 1;
    /**
     * Set from adapter.getCount() in onCreate. currentPage is zero-based and is shown one-based.
     */
    private int pageCount = 1;
    private int currentPage = 0;

    /**
     * Builds a one-based label: currentPage 0 with pageCount 12 shows "1/12".
     */
    private void updatePageNum(){
        int pageIndex = currentPage + 1;
        String pageNum = pageIndex + "/" + pageCount;
        pageNumText.setText(pageNum);
    }

    /**
     * Keeps only actions that have ClickRegions, so actions without regions are dropped from the
     * page. An action with no MTC gets a new one with mtc_begin 0 and mtc_end 9999, while an
     * existing MTC object is shared rather than copied. For example, [a without regions, b with
     * regions but no MTC] becomes a single copy of b with MTC 0 to 9999.
     */
    private ArrayList<Action> convertActions(Page page){
        ArrayList<Action> actionGroup = new ArrayList<>();
        ArrayList<Region> regions;
        for (Action orgAction : page.Actions) {
            if (orgAction.ClickRegions != null) {
                Action action = new Action();
                action.MediaPath = orgAction.MediaPath;
                if (orgAction.MTC == null) {
                    MTC mtc = new MTC();
                    mtc.mtc_begin = 0;
                    mtc.mtc_end = 9999;
                    action.MTC = mtc;
                } else {
                    action.MTC = orgAction.MTC;
                }
                regions = convertRegions(orgAction);
                action.ClickRegions = regions;

                actionGroup.add(action);
            }
        }
        return actionGroup;
    }

    /**
     * Builds new Region objects that carry only Points. The Points object is the same reference as
     * in the parsed region, not a copy.
     */
    private ArrayList<Region> convertRegions(Action action){
        Region region;
        ArrayList<Region> regions = new ArrayList<Region>();
        for (Region orgRegion : action.ClickRegions) {
            region = new Region();
            region.Points = orgRegion.Points;
            regions.add(region);
        }
        return regions;
    }

    /**
     * Parses <filesDir>/mag<magID>/section.js with Sections.ParserFromJson and copies every page
     * of each section whose Id equals sectionID, keeping Num, Path, Height, Width and the
     * converted actions. On IOException the stack trace is printed and an empty list is returned.
     * A section id with no match also gives an empty list.
     */
    private ArrayList<Page> loadPages(String magID, int sectionID){

        File jsonFile = new File(this.getFilesDir()+"/mag"+ magID +"/section.js");
        Page myPage;
        ArrayList<Page> sectionPages = new ArrayList<Page>();
        try {
            Sections sectionJson = Sections.ParserFromJson(jsonFile);
            Section section;

            Page page;
            ArrayList<Page> sectionPagesOrigin;
            for(int i = 0; i < sectionJson.Section.size(); i++){
                section = sectionJson.Section.get(i);
                // Every section with this Id contributes, in file order, so duplicate Ids append
                // their pages one after another.
                if(section.Id == sectionID) {
                    sectionPagesOrigin = section.Pages;
                    for (int k = 0; k < sectionPagesOrigin.size(); k++){
                        page = sectionPagesOrigin.get(k);
                        myPage = new Page();
                        myPage.Num = page.Num;
                        myPage.Actions = convertActions(page);
                        myPage.Path = page.Path;
                        myPage.Height = page.Height;
                        myPage.Width = page.Width;
                        sectionPages.add(myPage);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sectionPages;
    }

    /**
     * Each call resets the overlay to step 1 and registers the listeners again. The listeners
     * capture the views looked up here.
     */
    public void showExplanation(){
        Button prevExplainationButton = findViewById(R.id.btn_prev_explan);
        Button nextExplainationButton = findViewById(R.id.btn_next_explan);
        ImageView explanationImage = findViewById(R.id.explanation_img);
        explanationLayout = findViewById(R.id.explanation_layout);

        explanationStep = 1;
        explanationImage.setImageResource(R.mipmap.explan_01);
        prevExplainationButton.setVisibility(View.INVISIBLE);
        nextExplainationButton.setVisibility(View.VISIBLE);
        explanationLayout.setVisibility(View.VISIBLE);

        ImageView closeButton = findViewById(R.id.btn_close_explanation);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explanationLayout.setVisibility(View.GONE);
            }
        });

        // The next and previous buttons move explanationStep by one and show the matching image.
        // Next is hidden at step 5 and previous at step 1, and hidden views receive no clicks, so
        // the step stays within 1 to 5.
        nextExplainationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                explanationStep += 1;
                switch (explanationStep){
                    case 1: {
                        explanationImage.setImageResource(R.mipmap.explan_01);
                        prevExplainationButton.setVisibility(View.INVISIBLE);
                        nextExplainationButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 2: {
                        explanationImage.setImageResource(R.mipmap.explan_02);
                        prevExplainationButton.setVisibility(View.VISIBLE);
                        nextExplainationButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 3: {
                        explanationImage.setImageResource(R.mipmap.explan_03);
                        prevExplainationButton.setVisibility(View.VISIBLE);
                        nextExplainationButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 4: {
                        explanationImage.setImageResource(R.mipmap.explan_04);
                        prevExplainationButton.setVisibility(View.VISIBLE);
                        nextExplainationButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 5: {
                        explanationImage.setImageResource(R.mipmap.explan_05);
                        prevExplainationButton.setVisibility(View.VISIBLE);
                        nextExplainationButton.setVisibility(View.INVISIBLE);
                        break;
                    }
                }

            }
        });

        // Uses the same step table from the other direction. For example, going back from step 2
        // to step 1 hides the previous button again.
        prevExplainationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                explanationStep -= 1;
                switch (explanationStep){
                    case 1: {
                        explanationImage.setImageResource(R.mipmap.explan_01);
                        prevExplainationButton.setVisibility(View.INVISIBLE);
                        nextExplainationButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 2: {
                        explanationImage.setImageResource(R.mipmap.explan_02);
                        prevExplainationButton.setVisibility(View.VISIBLE);
                        nextExplainationButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 3: {
                        explanationImage.setImageResource(R.mipmap.explan_03);
                        prevExplainationButton.setVisibility(View.VISIBLE);
                        nextExplainationButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 4: {
                        explanationImage.setImageResource(R.mipmap.explan_04);
                        prevExplainationButton.setVisibility(View.VISIBLE);
                        nextExplainationButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 5: {
                        explanationImage.setImageResource(R.mipmap.explan_05);
                        prevExplainationButton.setVisibility(View.VISIBLE);
                        nextExplainationButton.setVisibility(View.INVISIBLE);
                        break;
                    }
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_main);

        Intent intent = getIntent();
        modeType = intent.getStringExtra("MODETYPE");
        magId = intent.getStringExtra("magID");
        // sectionID arrives as a string extra and must hold a decimal integer, or Integer.parseInt
        // throws before the layout is filled.
        sectionId = Integer.parseInt(intent.getStringExtra("sectionID"));
        internalPath = intent.getStringExtra("InternalPath");


        ImageButton backButton = findViewById(R.id.btn_back_video);

        final ViewPager viewPager = findViewById(R.id.page_panel);
        pageNumText = findViewById(R.id.page_num);

        // Pages are parsed synchronously before the adapter is built, so the count read below
        // matches the loaded section.
        ArrayList<Page> pages = loadPages(magId, sectionId);

        PageAdapter adapter = new PageAdapter(getSupportFragmentManager(), pages, internalPath, magId, sectionId, true);
        viewPager.setAdapter(adapter);

        // Only MAG mode hides the back-to-video button; every other mode keeps it visible.
        if(modeType.contentEquals("MAG")){
            backButton.setVisibility(View.INVISIBLE);
        }

        pageCount = adapter.getCount();
        updatePageNum();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Uses the pager's current item as the zero-based index and then refreshes the
                // label.
                currentPage = viewPager.getCurrentItem();
                updatePageNum();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same mode, path, issue and section to VideoActivity with lessonIndex
                // "0", all as strings, then finishes so this page view is removed from the back
                // stack.
                String sid = Integer.toString(sectionId);
                Intent intent = new Intent(PageActivity.this, VideoActivity.class);
                intent.putExtra("MODETYPE", modeType);
                intent.putExtra("InternalPath", internalPath);
                intent.putExtra("magID", magId);
                intent.putExtra("sectionID", sid);
                intent.putExtra("lessonIndex", "0");
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates toolbar_menu anchored at v. btn_explanation opens the help overlay, and any other
     * item returns false.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.toolbar_menu, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.btn_explanation:
                        showExplanation();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }
}
