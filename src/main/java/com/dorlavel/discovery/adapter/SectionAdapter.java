/*
 * Lists a magazine's sections with cover, both titles, lesson names and a status icon. A tap on a
 * section in state None first downloads it and then unzips it into its folder. Each stage reports
 * progress through showStatus, which updates the item and redraws its row. On failure the section
 * falls back to None, so it can be tapped again. A tap on a Downloaded section may record use
 * through HamiPassRecord and AuthCS, then opens the reader chosen from its audio, video and page
 * count.
 */
package com.dorlavel.discovery.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Interactive;
import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.PageActivity;
import com.dorlavel.discovery.TaskRegistry;
import com.dorlavel.discovery.VideoActivity;
import com.dorlavel.discovery.item.SectionItem;
import com.dorlavel.discovery.task.DownloadTask;
import com.dorlavel.discovery.task.InstallTask;
import com.dorlavel.discovery.task.TaskCallback;
import com.dorlavel.mgz.cnn.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of SectionMain. A tap on a section missing on disk fetches it into
 * filesDir/mag<magId>/S<id> and unpacks it there; a tap on a downloaded one opens its reader.
 */
public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.ViewHolder> {
    private ArrayList<SectionItem> items;
    private String magId;
    private String token;
    private String filesDir;
    private String productId;
    /**
     * This is unboxed in openSection, so it must be non-null when a downloaded section is opened.
     */
    private Boolean isHamiPass;
    // section id -> percent of the running download or unzip
    private HashMap<Integer, Integer> progress = new HashMap<>();

    public SectionAdapter(ArrayList<SectionItem> items, String magId, String token, String filesDir, String productId, Boolean isHamiPass) {
        this.items = items;
        this.magId = magId;
        this.token = token;
        this.filesDir = filesDir;
        this.productId = productId;
        this.isHamiPass = isHamiPass;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cover, status;
        TextView titleTw, titleEn, lessons, progress;

        ViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.section_cover);
            status = view.findViewById(R.id.section_status);
            titleTw = view.findViewById(R.id.section_title_tw);
            titleEn = view.findViewById(R.id.section_title_en);
            lessons = view.findViewById(R.id.section_lessons);
            progress = view.findViewById(R.id.section_progress);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.section_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SectionItem item = items.get(position);
        Glide.with(holder.itemView.getContext()).load(item.coverPath).into(holder.cover);
        holder.titleTw.setText(item.titleTw);
        holder.titleEn.setText(item.titleEn);
        String lessons = "";
        // Each lesson gives one line of its tw then en title, so two lessons produce two lines
        // joined by a newline.
        for (Lesson lesson : item.lessons)
            lessons += (lessons.isEmpty() ? "" : "\n") + lesson.Title.tw + " " + lesson.Title.en;
        holder.lessons.setText(lessons);

        Enum status = item.getDownloadStatus();
        // A section with no recorded progress shows 0%.
        Integer percent = progress.containsKey(item.id) ? progress.get(item.id) : 0;
        if (status == Section.DownloadStatus.Downloaded) {
            holder.status.setImageResource(R.mipmap.btn_status_read);
            holder.progress.setText("");
        } else if (status == Section.DownloadStatus.None) {
            holder.status.setImageResource(R.mipmap.btn_status_download);
            holder.progress.setText("");
        } else {
            holder.status.setImageResource(R.mipmap.btn_status_loading);
            // Any state other than Downloaded and None is a running job: "下載中 " labels the
            // download and any other state the unzip, as in "下載中 40%".
            holder.progress.setText((status == Section.DownloadStatus.Downloading ? "下載中 " : "解壓縮中 ") + percent + "%");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps in Downloading or Unziping match neither test, so a running section cannot
                // start a second job.
                if (item.getDownloadStatus() == Section.DownloadStatus.Downloaded)
                    openSection(v.getContext(), item);
                else if (item.getDownloadStatus() == Section.DownloadStatus.None)
                    downloadSection(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // SectionMain hands over null when section.js cannot be read
        return items == null ? 0 : items.size();
    }

    private void showStatus(SectionItem item, Enum status, int percent) {
        item.setDownloadStatus(status);
        progress.put(item.id, percent);
        // Only this row is redrawn, found by its place in items.
        notifyItemChanged(items.indexOf(item));
    }

    private void downloadSection(final SectionItem item) {
        // For example, magId "1601" and section 3 give the key "1601S3" for the registry,
        // "1601/S3" for the download task and the unzip folder filesDir/mag1601/S3.
        final String key = magId + "S" + item.id;
        final String sectionMagId = magId + "/S" + item.id;
        new DownloadTask(sectionMagId, token, new TaskCallback() {
            @Override
            public void onStarted() {
                TaskRegistry.downloadTasks.put(key, "Download");
                showStatus(item, Section.DownloadStatus.Downloading, 0);
            }

            @Override
            public void onProgress(int percent) {
                showStatus(item, Section.DownloadStatus.Downloading, percent);
            }

            @Override
            public void onFinish(boolean isSuccess) {
                // The download entry is removed before the unzip adds its own, so the section
                // leaves the download map before it enters the unzip map.
                TaskRegistry.downloadTasks.remove(key);
                if (isSuccess)
                    installSection(item, key);
                else
                    showStatus(item, Section.DownloadStatus.None, 0);
            }
        }, filesDir, productId).execute(sectionMagId);
    }

    private void installSection(final SectionItem item, final String key) {
        // The target is the same folder that openSection passes on as InternalPath.
        new InstallTask("install.zip", filesDir + "/mag" + magId + "/S" + item.id, new TaskCallback() {
            @Override
            public void onStarted() {
                TaskRegistry.unzipTasks.put(key, "Unzip");
                showStatus(item, Section.DownloadStatus.Unziping, 0);
            }

            @Override
            public void onProgress(int percent) {
                showStatus(item, Section.DownloadStatus.Unziping, percent);
            }

            @Override
            public void onFinish(boolean isSuccess) {
                TaskRegistry.unzipTasks.remove(key);
                // Either way the row leaves the loading state; a failed unzip returns to None, so
                // a tap downloads the whole section again.
                showStatus(item, isSuccess ? Section.DownloadStatus.Downloaded : Section.DownloadStatus.None, 0);
            }
        }).execute();
    }

    /**
     * Audio without video opens the AUDIO / MAG_AUDIO readers (VideoActivity without pages,
     * PageActivity with pages); every other section opens Interactive.
     */
    private void openSection(Context context, SectionItem item) {
        if (isHamiPass)
            recordHamiPass();
        Class reader = Interactive.class;
        // For example, video with 12 pages gives MAG_VIDEO, video without pages gives VIDEO, and a
        // section with neither video nor audio gives MAG, all opened in Interactive.
        String modeType = item.hasVideo ? (item.pageCount != 0 ? "MAG_VIDEO" : "VIDEO") : "MAG";
        if (item.hasAudio && !item.hasVideo) {
            // For example, an audio-only section with 12 pages opens PageActivity as MAG_AUDIO,
            // and with no pages opens VideoActivity as AUDIO.
            reader = item.pageCount != 0 ? PageActivity.class : VideoActivity.class;
            modeType = item.pageCount != 0 ? "MAG_AUDIO" : "AUDIO";
        }
        Intent intent = new Intent(context, reader);
        intent.putExtra("MODETYPE", modeType);
        intent.putExtra("magID", magId);
        // All extras are strings, and lessonIndex is always "0".
        intent.putExtra("sectionID", String.valueOf(item.id));
        intent.putExtra("lessonIndex", "0");
        intent.putExtra("InternalPath", filesDir + "/mag" + magId + "/S" + item.id);
        context.startActivity(intent);
    }

    private void recordHamiPass() {
        // Each call runs on its own thread, off the main thread, where Android forbids network
        // access; send blocks on an HTTPS post. The two calls run in no set order, and the reader
        // opens without waiting for either.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HamiPassRecord.send();
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthCS.call();
            }
        }).start();
    }
}
