/*
 * Shows the user's magazines in a staggered grid and takes each one through download, unzip and
 * opening. onCreate copies the entries that carry a token into a local reversed list and binds it
 * to MagAdapter. A tap opens the issue, shows its detail popup or calls startDownload. On success,
 * DownloadCallback calls startUnzip, and on success InstallCallback calls openSection to launch
 * SectionMain. Both callbacks update entry.status and the adapter together, and they put keys in
 * the shared TaskRegistry.tasks map so that startDownload refuses to start while either key is
 * present.
 */
package com.dorlavel.discovery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dorlavel.discovery.adapter.MagAdapter;
import com.dorlavel.discovery.task.DownloadTask;
import com.dorlavel.discovery.task.InstallTask;
import com.dorlavel.discovery.task.TaskCallback;
import com.dorlavel.discovery.model.MagEntry;
import com.dorlavel.mgz.cnn.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists only the entries of MainActivity.magList that carry a token, in reverse order. Download
 * and unzip progress for each entry is tracked through TaskRegistry.tasks.
 */
public class MyMagListActivity extends Activity implements Serializable {
    /**
     * Detail overlay that showMagPopup fills and shows; the close button wired in onCreate hides
     * it again.
     */
    ConstraintLayout popupLayout;
    ImageView popupImage;
    TextView informationText;
    TextView popupTitle, popupTitleEn, popupSummary;
    RecyclerView recyclerView;
    /**
     * Filtered copy built in onCreate that holds the same MagEntry objects as
     * MainActivity.magList, so status changes made here are visible through both lists. The
     * callbacks, openSection and showMagPopup find entries in it by magId.
     */
    ArrayList<MagEntry> magList;
    MagAdapter adapter;
    ImageView menuButton;

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or can't be decoded, so the
     * popup image is then cleared rather than failing.
     */
    private static Bitmap decodeBitmap(String path){
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Receives DownloadTask events for one magId and mirrors them into the matching entry and into
     * the adapter.
     */
    private class DownloadCallback implements TaskCallback {
        private String magId;

        public DownloadCallback(String id) {
            this.magId = id;
        }
        @Override
        public void onProgress(int progress) {
            // The adapter is updated only if magId is still present in the list. The progress
            // value is passed on unchanged, with no range check here.
            for(MagEntry entry: magList) {
                if(entry.magId.equals(magId)) {
                    adapter.setProgress(progress, magId);
                    Log.d("progress", progress + "");
                }
            }
        }

        @Override
        public void onStarted() {
            // The "Download" key makes tasks non-empty, so startDownload refuses a second
            // download until this key is removed.
            TaskRegistry.tasks.put("Download", "MAG");
            // The tap listener in onCreate has no branch for "Downloading" or "Unziping", so taps
            // on this entry do nothing until the status changes again.
            for(MagEntry entry: magList) {
                if (entry.magId.equals(magId)) {
                    entry.status = "Downloading";
                    adapter.setStatus(magId, "Downloading");
                }
            }
        }
        /**
         * On success the status becomes "Unziping" before unzip starts. The "Download" key is
         * cleared before InstallCallback.onStarted adds "Unzip".
         */
        @Override
        public void onFinish(boolean success) {
            if (success) {
                for (MagEntry entry : magList) {
                    if (entry.magId.equals(magId)) {
                        entry.status = "Unziping";
                        adapter.setStatus(magId, "Unziping");
                    }
                }
                TaskRegistry.tasks.remove("Download");
                startUnzip(magId);
            }
            else {
                // On failure the key is removed right after the dialog is shown. The entry keeps
                // "Downloading" until the user presses the dialog button, which resets it.
                Activity activity = MyMagListActivity.this;
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("請先確認您的網路連線正常，再重新下載安裝。");
                    builder.setTitle("下載失敗");
                    builder.setPositiveButton("關閉", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            // When the comparison with "1601" holds, only the adapter is set to
                            // Free and entry.status is left as it was. Otherwise the matching
                            // entry becomes "Purchased" in both the list and the adapter, which
                            // lets a later tap start the download again.
                            if (magId == "1601") {
                                adapter.setStatus(magId, "Free");
                            } else {
                                for (MagEntry entry : magList) {
                                    if (entry.magId.equals(magId)) {
                                        entry.status = "Purchased";
                                        adapter.setStatus(magId, "Purchased");
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    TaskRegistry.tasks.remove("Download");
                }
            }
        }
    }

    /**
     * Receives unzip events for one magId. It holds the "Unzip" key in tasks while it runs,
     * which blocks new downloads.
     */
    private class InstallCallback implements TaskCallback {
        private String magId;
        public InstallCallback(String id) {
            this.magId = id;
        }
        @Override
        public void onProgress(int progress) {
            Log.d("安裝進度", "安裝中" + progress+"%");
            for(MagEntry entry: magList) {
                if(entry.magId.equals(magId)) {
                    adapter.setProgress(progress, magId);
                }
            }
        }
        @Override
        public void onStarted() {
            // Status is not changed here because DownloadCallback.onFinish already set "Unziping"
            // before calling startUnzip.
            Log.d("Unzip", "準備進行解壓縮安裝");
            TaskRegistry.tasks.put("Unzip", "Mag");
        }
        @Override
        public void onFinish(boolean success) {
            if (success) {
                Log.d("安裝進度", "完成");
                for(MagEntry entry: magList) {
                    if(entry.magId.equals(magId)) {
                        entry.status = "Installed";
                        adapter.setStatus(magId, "Installed");
                    }
                }
                // The Unzip key is cleared before the reader opens, so downloads can start again
                // once the user comes back to this screen.
                TaskRegistry.tasks.remove("Unzip");
                openSection(magId);
            } else {
                Log.d("安裝進度", "解壓縮失敗");
                // The unzip failure path mirrors the download one: the dialog is shown, the key is
                // removed at once, and the status is reset only when the button is pressed.
                Activity activity = MyMagListActivity.this;
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("請確認您有足夠的儲存空間，網路連線正常，再重新下載安裝。");
                    builder.setTitle("安裝失敗");
                    builder.setPositiveButton("關閉", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            if (magId == "1601") {
                                adapter.setStatus(magId, "Free");
                            } else {
                                for (MagEntry entry : magList) {
                                    if (entry.magId.equals(magId)) {
                                        entry.status = "Purchased";
                                        adapter.setStatus(magId, "Purchased");
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    TaskRegistry.tasks.remove("Unzip");
                }
            }
        }
    }

    public void openInstructions() {
        Intent intent = new Intent(this, InstructionActivity.class);
        startActivity(intent);
    }

    /**
     * Inflates menu_no_booklist anchored at v. Only btn_explanation is handled; any other item
     * returns false and so is left unconsumed.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_no_booklist, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.btn_explanation:
                        openInstructions();
                        return true;

                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Launches SectionMain for each entry whose magId matches, passing its ids, token, extraLink
     * and a display title. For example, year Y, month M and num N give "Y年M月 第N期". If nothing
     * matches, no activity starts.
     */
    public void openSection(String magID) {
        for(MagEntry entry: magList) {
            if (entry.magId.equals(magID)) {
                Intent intent = new Intent(this, SectionMain.class);
                intent.putExtra("magID", entry.magId);
                intent.putExtra("productID", entry.productId);
                String itemTitle = entry.year + "年" + entry.month + "月" + " 第" + entry.num + "期";
                intent.putExtra("infoTitle", itemTitle);
                intent.putExtra("token", entry.token);
                intent.putExtra("extraLink", entry.extraLink);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Fills the overlay from the matching entry and then shows it. If no entry matches, the
     * overlay is still shown with whatever it held before.
     */
    public void showMagPopup(String magID) {
        for (MagEntry entry : magList) {
            if (magID.equals(entry.magId)) {
                String date = entry.year + "年" + entry.month + "月" + " 第" + entry.num + "期";
                popupImage.setImageBitmap(decodeBitmap(entry.coverPath));
                informationText.setText(date);
                popupTitle.setText(entry.title);
                popupTitleEn.setText(entry.titleEn);
                popupSummary.setText(entry.summary);
            }
        }
        popupLayout.setVisibility(View.VISIBLE);
    }

    // True when the downloaded install.zip is no longer present
    public boolean isInstalled(String magId) {
        // For magId "1701" this checks <filesDir>/mag1701/install.zip, which is the same folder
        // that startUnzip uses as its destination.
        File installFile = new File(this.getFilesDir() + "/mag" + magId + "/install.zip");
        return ! installFile.exists();
    }

    public void startUnzip(final String magId) {
        // Unpacks install.zip into <filesDir>/mag<magId>. The success callback then marks the
        // entry "Installed" and opens it.
        String unzip_dest = this.getFilesDir().toString() + "/mag" + magId;
        new InstallTask("install.zip", unzip_dest, new InstallCallback(magId)).execute();
    }

    public void startDownload(MagEntry item) {
        // A download starts only when TaskRegistry.tasks is empty. Any leftover Download or Unzip
        // key shows the wait dialog instead, and the request is not queued.
        if (TaskRegistry.tasks.isEmpty()){
            String magId = item.magId;
            String productId = item.productId;
            String token = item.token;
            // magId reaches DownloadTask twice: once as a constructor argument and once as the
            // execute parameter.
            new DownloadTask(magId, token, new DownloadCallback(magId), this.getFilesDir().toString(), productId).execute(item.magId);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("已有雜誌正在下載當中，請稍後。");
            builder.setTitle("請稍後");
            builder.setPositiveButton("了解", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mag_list_layout);

        magList = new ArrayList<>();
        // Only entries with a non-null token are kept, and reversing puts MainActivity's later
        // entries first. For example, A, B(token), C(token) becomes [C, B].
        for(MagEntry entry : MainActivity.magList) {
            if(entry.token != null)
                magList.add(entry);
        }
        Collections.reverse(magList);

        // Product Mag item list
        recyclerView = findViewById(R.id.my_mag_list);
        ImageButton closeButton = findViewById(R.id.btn_close_pop);
        popupLayout = findViewById(R.id.mag_pop_information);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
            }
        });
        popupImage = findViewById(R.id.mag_pop_img);
        informationText = findViewById(R.id.mag_information);
        popupTitle = findViewById(R.id.mag_pop_title);
        popupTitleEn = findViewById(R.id.mag_pop_title_en);
        popupSummary = findViewById(R.id.mag_pop_summary);

        menuButton = findViewById(R.id.btn_menu);

        adapter = new MagAdapter(magList);
        // The column count is read from a string resource, so it can differ by resource
        // configuration. It must parse as an integer, or Integer.parseInt throws here.
        int columnCount = Integer.parseInt(getResources().getString(R.string.main_item));
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, the frequent setProgress/setStatus calls redraw items
        // without running change animations.
        recyclerView.setItemAnimator(null);
        adapter.setSelection(0);

        // Branches on the tapped entry's status. "Installed" opens the issue, "Purchased"
        // downloads it, and "None" downloads at once when the token is "Free" or "hamipass" and
        // shows the detail popup otherwise. Any other status does nothing.
        adapter.setOnItemClickListener(new MagAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, MagEntry item) {
                if (item.status == "Installed") {
                    // isInstalled is false while install.zip still exists in the issue folder. The
                    // adapter then shows "Purchased", and closing the dialog calls startDownload,
                    // which can still refuse with the busy dialog.
                    if (!isInstalled(item.magId)) {
                        adapter.setStatus(item.magId, "Purchased");
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyMagListActivity.this);
                        builder.setMessage("下載安裝程序失敗，請您重新下載安裝。");
                        builder.setTitle("下載失敗");
                        builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload(item);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        openSection(item.magId);
                    }
                } else if (item.status == "None") {
                    if (item.token == "Free" || item.token == "hamipass") {
                        startDownload(item);
                    } else {
                        showMagPopup(item.magId);
                    }
                } else if(item.status == "Purchased") {
                    startDownload(item);
                }
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });
    }

    /**
     * These lifecycle overrides only delegate to the superclass. Running tasks are not cancelled
     * here, and their callbacks keep references to this activity through the inner classes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
