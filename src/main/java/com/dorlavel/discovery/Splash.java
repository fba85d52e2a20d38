/*
 * Startup screen that refreshes the magazine list and cover images before opening MainActivity.
 * onCreate either runs HamiPassAuthTask or resets the isHamiPass preference to "false", depending
 * on whether app_name matches a fixed title, shows the version name, and calls checkUpdates.
 * checkUpdates records each magazine's version from the magazines.js already on disk in
 * TaskRegistry.versionById and starts MagazineListTask, which overwrites that file, so the old
 * versions must be read first. loadMagazines then compares versions, deletes folders of magazines
 * with a newer version, fills TaskRegistry.productIdsByIndex and fetches missing covers. Every
 * cover handled raises loadedCount, and once it equals totalCount, updateProgress waits
 * splashDelay milliseconds and opens MainActivity.
 */
package com.dorlavel.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Object.Mag;
import com.dorlavel.mgz.cnn.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Splash extends Activity {
    /**
     * Pause in milliseconds between reaching full progress and leaving the splash.
     */
    private static int splashDelay = 2000;
    ProgressBar progressBar;
    TextView statusText;
    TextView versionText;
    String magazinesJson;

    /**
     * Raised exactly once per listed magazine, either straight away in downloadCoverIfMissing or
     * in CoverDownloadTask.onPostExecute, whether or not the download worked, so it always reaches
     * totalCount.
     */
    public int loadedCount = 0;     //完成數
    public int totalCount = 0;      //總數

    /**
     * Stays true when no magazines.js existed at launch; versionById is then empty and
     * loadMagazines skips the version comparison.
     */
    public boolean isFirstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        progressBar = findViewById(R.id.loading_progress);
        statusText = findViewById(R.id.loading_txt);
        versionText = findViewById(R.id.app_version);

        if(getString(R.string.app_name).equals("CNN互動英語"))
            new HamiPassAuthTask().execute();
        else
            resetHamiPass();

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        checkUpdates();
    }

    private void checkUpdates(){
        //先比對是否為第一次進入
        File file=new File(getFilesDir()+"/magazines.js");
        if(file.exists()){
            isFirstRun = false;

            statusText.setText("更新檢查中...");

            //建立Gson物件
            Gson gson=new Gson();
            Mag[] list=null;

            //讀取檔案並解析為Mag陣列
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                list=gson.fromJson(reader,Mag[].class);

                //將雜誌Id與Version填入集合
                for(Mag mag : list){
                    // A missing version is stored as 0, so any positive version in the new list
                    // counts as an update, for example 0 against 2 deletes the folder.
                    if(mag.version != null)
                        TaskRegistry.versionById.put(mag.magID(), mag.version);
                    else
                        TaskRegistry.versionById.put(mag.magID(), 0);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        ensureCoverDir();
        //重新下載雜誌清單
        new MagazineListTask().execute();

    }

    /**
     * Runs after the list task whether or not the download worked, so it reads whatever
     * magazines.js is on disk. If the file is missing or lists nothing, totalCount stays 0 and the
     * splash goes straight on to MainActivity.
     */
    private void  loadMagazines(){
        File file=new File(getFilesDir()+"/magazines.js");

        //建立Gson物件
        Gson gson=new Gson();
        Mag[] list=null;

        //讀取檔案並解析為Mag陣列
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // totalCount is set from the new list before the loop, so each cover can move progress
            // towards it.
            list=gson.fromJson(reader,Mag[].class);
            //完成與全部的雜誌數量
            totalCount = list.length;

            //比對版本更新狀況，將其刪除以待更新；
            int i = 0;
            for(Mag mag : list){
                if(!isFirstRun) {
                    // Magazines that were not in the old list have no recorded version and keep
                    // their files.
                    if (TaskRegistry.versionById.get(mag.magID()) != null) {

                        int version = TaskRegistry.versionById.get(mag.magID());
                        // Only a strictly higher version deletes, for example a stored 3 with a
                        // new 4 deletes mag<id>, while a new 3 keeps it.
                        if (mag.version != null && mag.version > version) {
                            File mag_dir = new File(getFilesDir() + "/mag" + mag.magID());
                            // Canonical paths make sure the folder sits directly under filesDir,
                            // so an id containing path parts such as "../" cannot redirect the
                            // delete.
                            if (isDirectChildOf(getFilesDir(), mag_dir))
                                deleteMagazineFiles(mag_dir, mag.magID());
                        }
                    }
                }
                //產品ID與Index
                TaskRegistry.productIdsByIndex.put(i, mag.productId);
                //封面下載
                downloadCoverIfMissing(mag.productId, mag.coverUrl);
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no magazines no cover step ever calls updateProgress, so it is called here;
        // (float)0/0 is NaN and (int)NaN is 0, so it shows 0% and, as 0 equals 0, still moves on
        // to MainActivity.
        if (totalCount == 0)
            updateProgress();
    }

    /**
     * Of the three branches only a missing file inside the cover folder starts a download, and
     * that task counts itself when it ends; the other two count at once.
     */
    private void downloadCoverIfMissing(String magId, String coverUrl){
        File file = new File(getFilesDir()+"/cover/"+magId+".jpg");

        if(!isDirectChildOf(new File(getFilesDir()+"/cover"), file)) {
            loadedCount++;
            updateProgress();
        }
        else if(!file.exists())
            new CoverDownloadTask(magId, coverUrl).execute();
        else {
            loadedCount++;
            updateProgress();
        }
    }

    /**
     * getCanonicalFile resolves "." and ".." segments before the parents are compared; a failure
     * to resolve returns false, which callers treat as a path not to use.
     */
    private boolean isDirectChildOf(File base, File file){
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    private void resetHamiPass(){
        SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // commit writes synchronously, so the "false" value is stored before onCreate moves on.
        prefs.edit().putString("isHamiPass", "false").commit();
    }

    private void ensureCoverDir(){
        File file = new File(getFilesDir()+"/cover");
        if(!file.exists())
            file.mkdir();
    }

    private void updateProgress(){
        // The cast to float avoids integer division, for example 3 loaded of 4 gives 0.75 * 100 =
        // 75 rather than 0.
        int progress = (int)((float)loadedCount/totalCount*100);
        progressBar.setProgress(progress);
        statusText.setText("載入進度 " + progress + "%");
        if(loadedCount == totalCount) {

            // updateProgress runs on the main thread (from onPostExecute or from loadMagazines
            // called there), so this Handler posts goToMain to the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToMain();
                }
            }, splashDelay);
        }
    }

    private void goToMain(){
        Intent mainIntent = new Intent(Splash.this, MainActivity.class);
        Splash.this.startActivity(mainIntent);
        // finish removes the splash so Back from MainActivity does not return to it.
        Splash.this.finish();
    }

    /**
     * Deletes depth-first, since File.delete does not remove a directory that still has entries.
     */
    private void deleteMagazineFiles(File file, String magID){
        if(file.exists()){
            Log.d("資料更新", "刪除舊雜誌資料 ID = "+magID);
            if(file.isDirectory()){
                File files[] = file.listFiles();
                for(File f : files)
                    deleteMagazineFiles(f,magID);
            }
            file.delete();
        }
    }

    /**
     * Posts the device's OS release and model, keeps the last response line, and in onPostExecute
     * parses it as XML and stores the resulting state string in the isHamiPass preference.
     */
    private class HamiPassAuthTask extends AsyncTask<String, Void, String> {
        String lastResponse = null;

        public HamiPassAuthTask(){

        }

        @Override
        protected String doInBackground(String... params) {

            String os = Build.VERSION.RELEASE;
            String device = Build.MODEL;
            String postData = "serviceId=Z014&appId=YOUR_APP_ID&os="+os+"&device="+device;
            String url = "https://hamifans.emome.net/HamiPass/AuthCS";

            try {

                URL target = new URL(url);
                HttpsURLConnection conn = (HttpsURLConnection)target.openConnection();
                conn.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                // 將參數資料寫入連線
                writer.write(postData);
                writer.flush();

                //取得伺服器回應資料
                BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                // Every line is logged but only the last one is kept, so only that line is parsed
                // afterwards.
                while ((line=reader.readLine())!=null) {
                    Log.d("AuthCS",  "responds = "+line);
                    lastResponse = line;
                }

                writer.close();
                reader.close();
            } catch (Exception e) {
                Log.d("AuthCS", "error");
                Log.d("Auth error", "" + e);
            }

            return null;
        }

        protected void onPreExecute(){
            super.onPreExecute();
        }

        protected void onPostExecute(String result){
            super.onPostExecute(result);

            // Stored outcomes: "error" when XML parsing throws, "notCHT" for no response or a
            // result other than success, "" for no result element, otherwise "notHamiPass" or
            // "hamipass"; SectionMain treats only "hamipass" as true.
            String state = "error";

            try {
                String checkedState = "notCHT";
                if(lastResponse != null){
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dbFactory.newDocumentBuilder();
                    Document doc = null;

                    InputSource is = new InputSource(new StringReader(lastResponse));
                    doc = builder.parse(is);

                    // Without a <result> node the state is left empty
                    if(doc.getElementsByTagName("result")!=null && doc.getElementsByTagName("result").getLength()>0) {
                        String text = doc.getElementsByTagName("result").item(0).getTextContent();
                        if (text.equals("success")) {
                            Log.d("分析完畢", "中華電信用戶");

                            // A subNo ending in * means no HamiPass subscription
                            String subNO = doc.getElementsByTagName("subNo").item(0).getTextContent();
                            if (subNO.endsWith("*")) {
                                Log.d("檢查資料", "並無申裝HamiPass");
                                checkedState = "notHamiPass";
                            } else {
                                Log.d("檢查資料", "HamiPass用戶, 免費觀看前六期");

                                checkedState = "hamipass";
                                // Runs on a separate thread because onPostExecute is on the main
                                // thread, where Android forbids network calls.
                                sendHamiPassRecord();
                            }
                        } else
                            Log.d("分析完畢", "非中華電信用戶");
                    }else
                        checkedState = "";
                }
                state = checkedState;

            }catch (ParserConfigurationException e){
                e.printStackTrace();
            }catch (SAXException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            }

            SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
            // Written on every outcome, so an earlier stored value is always replaced.
            prefs.edit().putString("isHamiPass",state).commit();

        }
    }

    public void sendHamiPassRecord(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                HamiPassRecord.send();
            }
        }).start();
    }

    /**
     * Downloads one cover into the cover folder under the id passed in; the result value is
     * unused, and onPostExecute always counts it as handled.
     */
    private class CoverDownloadTask extends AsyncTask<String, Void, String> {
        public String magId = "";
        public String coverUrl = "";

        public CoverDownloadTask(String magId, String coverUrl){
            this.magId = magId;
            this.coverUrl = coverUrl;
        }

        @Override
        protected String doInBackground(String... params) {

            File file = new File(getFilesDir()+"/cover/"+magId+".jpg");
            // The same direct-child check as in downloadCoverIfMissing, repeated before writing,
            // so no file is written outside the cover folder.
            if (!isDirectChildOf(new File(getFilesDir()+"/cover"), file))
                return null;

            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(this.coverUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                // Copies in 256-byte chunks until read returns -1; a read of 0 bytes just loops
                // again.
                byte data[] = new byte[256];
                int count;
                while ((count = input.read(data,0,256)) >= 0) {
                    output.write(data, 0, count);
                }

                output.close();
                input.close();

            } catch (MalformedURLException e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // a cover cut off part way is not kept, so the next start downloads it again
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException closing) {
                }
                file.delete();
            }

            return null;
        }

        protected void onPreExecute(){
            super.onPreExecute();
        }

        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // Counted on the main thread after either success or failure, so a failed cover cannot
            // keep the splash waiting.
            loadedCount++;
            updateProgress();
        }
    }

    /**
     * Fetches the magazine list and saves the first response line as magazines.js; an empty reply
     * leaves the file as it was. Errors are swallowed and loadMagazines runs regardless.
     */
    private class MagazineListTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            //呼叫雜誌清單API
            try {

                // Read timeout is 10 seconds and connect timeout 15 seconds; either expiring
                // throws, which the catch below swallows.
                URL url = new URL(Splash.this.getString(R.string.api_url));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* 毫秒 */);
                conn.setConnectTimeout(15000 /* 毫秒 */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // 啟設啟連結
                conn.connect();

                //取得伺服器回應資料
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                //接收回傳的Json字串
                magazinesJson = reader.readLine();
                if (magazinesJson == null)
                    throw new IOException("empty magazine list");

                //儲存json字串到Internal File
                File target = Splash.this.getFilesDir();
                // Overwrites the file checkUpdates read earlier; from here on loadMagazines sees
                // only the new list.
                try (FileOutputStream fos = new FileOutputStream(target + "/magazines.js")) {
                    fos.write(magazinesJson.getBytes());
                }

                //斷開連結
                reader.close();
                conn.disconnect();
            } catch (Exception ex) {

            }
            return null;
        }

        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Called on the main thread once the download ends, successful or not.
            loadMagazines();

        }
    }

}
