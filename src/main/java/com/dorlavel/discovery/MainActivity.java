/*
 * Shows a catalogue of magazine issues read from magazines.js in the app's files folder, and lets
 * the user buy, download, install and open them while each entry's status follows those steps.
 * onCreate loads the list into the static magList and fills a header panel with the last entry. It
 * also wires a year spinner, a grid adapter, a detail popup and a menu. Purchases arrive through
 * onPurchasesUpdated and mark entries Purchased or Installed. A download runs DownloadTask, whose
 * callback starts InstallTask, whose callback opens the reader; startDownload refuses to begin
 * while the shared TaskRegistry.tasks map holds any key.
 */
package com.dorlavel.discovery;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Object.Mag;
import com.dorlavel.discovery.adapter.MagAdapter;
import com.dorlavel.discovery.model.MagEntry;
import com.dorlavel.discovery.task.DownloadTask;
import com.dorlavel.discovery.task.InstallTask;
import com.dorlavel.discovery.task.TaskCallback;
import com.dorlavel.mgz.cnn.R;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements Serializable, BillingHelper.BillingListener {
  /**
   * Static, so the inner callbacks can reach it as MainActivity.magList. Each onCreate replaces it
   * with a freshly loaded list, and the grid adapter is built over that same list.
   */
  public static ArrayList<MagEntry> magList;
  /**
   * Absolute path of the app's files folder, set at the start of onCreate. Every magazine folder
   * is this path plus "/mag" plus the magazine id.
   */
  public String filesPath;
  public String appName;
  /**
   * Id of the entry shown in the header panel, set only by showMagInfo. Callbacks compare against
   * it to redraw the header, and the about button opens its popup.
   */
  public String currentMagId;
  public int menuAction;
  public MagAdapter magAdapter;
  /**
   * Set by loadHamiPassSetting. The enabled flag gives the last six paid entries a hamipass token;
   * the opt-out flag triggers a notice dialog in onCreate for one app name.
   */
  public boolean hamiPassEnabled = false;
  public boolean hamiPassOptOut = false;
  /**
   * Detail popup filled by showMagDetail. It is hidden by its close button, by the buy button, by
   * updateMagStatus and when an install finishes.
   */
  public ConstraintLayout popupLayout;
  RecyclerView magRecycler;
  BillingHelper billingHelper;
  TextView titleText;
  TextView titleEnText;
  TextView summaryText;
  TextView priceText;
  TextView infoText;
  ImageView statusButton;
  ImageButton closePopupButton;
  ImageView popupStatusButton;
  ImageView aboutButton;
  ImageView menuButton;
  ImageView popupImage;

  /**
   * Checks only for the folder, for example filesPath + "/mag42" for id "42". A half-finished
   * install therefore still returns true; isInstalled tells that case apart.
   */
  private boolean magFileExists(String magId) {
    File file = new File(filesPath + "/mag" + magId);
    Log.d("File", file.getPath() + " " + file.exists());
    return file.exists();
  }

  /**
   * Maps the "isHamiPass" value in the "setting" preferences. "hamipass" enables the token and
   * leaves hamiPassOptOut unchanged, "notHamiPass" marks opt-out, and any other value, including
   * the empty default for a missing key, clears both flags.
   */
  private void loadHamiPassSetting() {
    SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
    String theHamiPassSetting;
    theHamiPassSetting = preferences.getString("isHamiPass", "");
    Log.d("isHamiPass", theHamiPassSetting);
    if (theHamiPassSetting.equals("hamipass")){
      hamiPassEnabled = true;
    } else if (theHamiPassSetting.equals("notHamiPass")) {
      hamiPassEnabled = false;
      hamiPassOptOut = true;
    } else {
      hamiPassEnabled = false;
      hamiPassOptOut = false;
    }
  }

  /**
   * Builds the entries in magazines.js order. Returns an empty list when the file is missing.
   */
  private ArrayList loadMagazineList() {
    // Must run before the loop, because the hamipass branch below reads hamiPassEnabled.
    loadHamiPassSetting();
    File file = new File(getFilesDir() + "/magazines.js");
    Gson gson = new Gson();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      Mag[] mags = gson.fromJson(reader, Mag[].class);
      ArrayList<MagEntry> magList = new ArrayList<>();
      int index = 0;
      for (Mag mag : mags) {
        MagEntry theMagEntry = new MagEntry();
        String theProductId = mag.productId;
        String theMagId = mag.magID();
        theMagEntry.productId = theProductId;
        theMagEntry.magId = theMagId;
        theMagEntry.year = mag.year;
        theMagEntry.month = mag.month;
        theMagEntry.num = mag.num;
        // Covers are found by product id, not by magazine id.
        theMagEntry.coverPath =
            getFilesDir() + "/cover/" + theProductId + ".jpg";
        theMagEntry.price = mag.price;
        theMagEntry.summary = mag.summary;
        theMagEntry.title = mag.title;
        theMagEntry.titleEn = mag.titleEn;
        theMagEntry.isFree = mag.isFree;
        theMagEntry.extraLink = mag.extraLink;
        // Paid entries get no token here and stay None. They become Purchased or Installed only
        // when billing reports them through updateMagStatus.
        theMagEntry.status = "None";
        boolean magFileExists = magFileExists(theMagEntry.magId);
        if (theMagEntry.isFree){
          theMagEntry.token = "Free";
          theMagEntry.status = magFileExists ? "Installed" : "None";
        } else if (index >= mags.length - 6 && hamiPassEnabled) {
          theMagEntry.token = "hamipass";
          theMagEntry.status = magFileExists ? "Installed" : "None";
        }
        magList.add(theMagEntry);
        index ++;
        // index has already been advanced, so this runs for the final element, which becomes the
        // header entry. showMagInfo uses views and appName, so onCreate must set the layout and
        // appName before loading the list.
        if (index == mags.length) {
          showMagInfo(theMagEntry);
        }
      }
      return magList;
    } catch (IOException e) {
      e.printStackTrace();
      return new ArrayList<>();
    }
  }

  /**
   * Both buttons only dismiss the dialog and nothing is stored, so it appears on every onCreate
   * while the opt-out flag holds.
   */
  private void showHamiPassDialog(){
    AlertDialog.Builder ad = new AlertDialog.Builder(this);
    ad.setMessage("中華電信用戶HamiPass專屬優惠6期免費！\n\n詳情請見 :\n https://pass.emome.net/change.do");
    ad.setTitle("HamiPass獨享");
    ad.setPositiveButton("了解", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    });
    ad.setNegativeButton("先不用", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    });
    ad.create().show();
  }

  /**
   * Each checkbox toggle writes "DCEstop" as "dontShow" or "show" at once, and onCreate skips the
   * dialog only on "dontShow". The OK button only closes the dialog.
   */
  private void showDiscoveryNoticeDialog(){
    SharedPreferences preferences = getSharedPreferences("DCEstopDialog", MODE_PRIVATE);
    final SharedPreferences.Editor DCEstopEditor = preferences.edit();
    AlertDialog.Builder ad = new AlertDialog.Builder(this);
    View view = getLayoutInflater().inflate(R.layout.dont_show_again, null);
    CheckBox doNotShowAgain = view.findViewById(R.id.check_box_dont_show);
    ad.setMessage("感謝您對《Discovery互動英語》的支持，由於頻道中許多節目是合作或委外製作，版權並非Discovery頻道所有，故無法順利取得授權，也因此教學內容受到了限制，無法滿足讀者全方面的需求。自2018年1月起將停止更新雜誌，也無法再購買新刊，但原購買雜誌仍可維持閱讀功能，如有問題請來信詢問：support@publisher.example，謝謝。");
    ad.setTitle("《Discovery互動英語》已於2017年11月發行最後一刊。");
    ad.setIcon(R.mipmap.app_icon);
    ad.setView(view);
    ad.setPositiveButton("了解", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {

          }
        });
    ad.create().show();
    doNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isChecked()) {
          DCEstopEditor.putString("DCEstop", "dontShow");
          DCEstopEditor.apply();
        } else {
          DCEstopEditor.putString("DCEstop", "show");
          DCEstopEditor.apply();
        }

      }
    });
  }

  /**
   * Same pattern as the notice dialog, under the "newsDialog" preferences. Unchecking writes
   * "show" back, so the dialog returns on the next launch.
   */
  private void showNewsDialog() {
    SharedPreferences preferences = getSharedPreferences("newsDialog", MODE_PRIVATE);
    final SharedPreferences.Editor newsEditor = preferences.edit();
    AlertDialog.Builder ad = new AlertDialog.Builder(this);
    View view = getLayoutInflater().inflate(R.layout.dont_show_again, null);
    CheckBox doNotShowAgain = view.findViewById(R.id.check_box_dont_show);
    ad.setTitle(this.appName + "全新改版！");
    ad.setMessage("現正提供一期雜誌完整版免費試閱，請立即到「我的書櫃」裡下載閱讀喔！");
    ad.setIcon(R.mipmap.app_icon);
    ad.setView(view);
    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        });
    ad.create().show();
    doNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isChecked()) {
          newsEditor.putString("news201805", "dontShow");
          newsEditor.apply();
        } else {
          newsEditor.putString("news201805", "show");
          newsEditor.apply();
         }
      }
    });
  }

  /**
   * Starts the reader for every entry with this id and passes a label in the form year年month月
   * 第num期. An unknown id starts nothing.
   */
  public void openReader(String theMagId) {
    for (MagEntry theMagEntry : magList) {
      if (theMagEntry.magId.equals(theMagId)) {
        Intent bookReader = new Intent(MainActivity.this, SectionMain.class);
        bookReader.putExtra("magID", theMagEntry.magId);
        bookReader.putExtra("productID", theMagEntry.productId);
        bookReader.putExtra("infoTitle", theMagEntry.year + "年" + theMagEntry.month + "月 第" + theMagEntry.num + "期");
        bookReader.putExtra("token", theMagEntry.token);
        bookReader.putExtra("extraLink", theMagEntry.extraLink);
        MainActivity.this.startActivity(bookReader);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      }
    }
  }

  /**
   * Fills the popup from every matching entry, so with duplicate ids the last one wins. With no
   * match the popup still opens with the old text, and the buy button gets an empty product id.
   */
  public void showMagDetail(String theMagId) {
    String productId = "";
    for (MagEntry theMagEntry : magList) {
      if (theMagId.equals(theMagEntry.magId)) {
        String magTitle = theMagEntry.year + "年" + theMagEntry.month + "月 第" + theMagEntry.num + "期";
        Glide.with(MainActivity.this).load(theMagEntry.coverPath).into(popupImage);
        infoText.setText(magTitle);
        titleText.setText(theMagEntry.title);
        titleEnText.setText(theMagEntry.titleEn);
        summaryText.setText(theMagEntry.summary);
        priceText.setText("雜誌單期價格 : " + theMagEntry.price);
        productId = theMagEntry.productId;
        // The buy button appears only for entries not yet bought or downloaded.
        if (theMagEntry.status.equals("None")) {
          popupStatusButton.setVisibility(View.VISIBLE);
        } else {
          popupStatusButton.setVisibility(View.GONE);
        }
      }
    }
    popupLayout.setVisibility(View.VISIBLE);
    final String finalProductId = productId;
    // The listener captures the product id at fill time, so opening the popup for another magazine
    // replaces it.
    popupStatusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // 啟動商務交易
        billingHelper.launchPurchase(finalProductId, "inapp");
        popupLayout.setVisibility(View.GONE);
      }
    });
    // For this app name the buy button is always hidden, which overrides the status check above.
    if (appName.equals("Discovery互動英語")) {
      popupStatusButton.setVisibility(View.GONE);
    }
  }

  public void startInstall(String theMagId) {
    // Uses the same folder that magFileExists and isInstalled look at.
    final String savedPath = filesPath + "/mag" + theMagId;
    // The archive name and target folder must match the path isInstalled checks.
    InstallTask task = new InstallTask("install.zip", savedPath, new InstallCallback(theMagId));
    task.execute();
  }

  /**
   * Runs AuthCS.call on a new background thread and returns at once, without waiting or reporting
   * back.
   */
  public void authenticate() {
    final Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        AuthCS.call();
      }
    });
    t.start();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_new);
    filesPath = getFilesDir().toString();
    appName = getString(R.string.app_name);
    // 載入雜誌清單
    magList = loadMagazineList();
    // 主畫面的 magazine Recycler
    magRecycler = findViewById(R.id.mag_list);
    menuButton = findViewById(R.id.btn_menu);
    Spinner magListSpinner = findViewById(R.id.mag_list_spinner);
    List<String> magListItem = new ArrayList<>();
    // Adds one label per distinct year in first-seen order. After the reverse, the year seen last
    // is listed first.
    for (MagEntry theMagEntry : magList) {
      if (!magListItem.contains(theMagEntry.getYear().toString() + "年雜誌列表")) {
        magListItem.add(theMagEntry.getYear().toString() + "年雜誌列表");
      }
    }
    Collections.reverse(magListItem);
    ArrayAdapter<String> theMagListSpinnerAdapter = new ArrayAdapter<>(
        this, android.R.layout.simple_spinner_dropdown_item, magListItem
    );
    magListSpinner.setAdapter(theMagListSpinnerAdapter);
    // 月刊彈出視窗
    closePopupButton = findViewById(R.id.btn_close_pop);
    popupImage = findViewById(R.id.mag_pop_img);
    infoText = findViewById(R.id.mag_information);
    titleText = findViewById(R.id.mag_pop_title);
    titleEnText = findViewById(R.id.mag_pop_title_en);
    summaryText = findViewById(R.id.mag_pop_summary);
    priceText = findViewById(R.id.mag_pop_price);
    popupStatusButton = findViewById(R.id.btn_pop_status);
    // With no item animator, status and progress updates from the callbacks redraw in place
    // instead of animating.
    magRecycler.setItemAnimator(null);
    aboutButton = findViewById(R.id.btn_about_new);
    ImageButton closeAppButton = findViewById(R.id.btn_close);
    Button cancelTest = findViewById(R.id.cancelTest);
    popupLayout = findViewById(R.id.mag_pop_information);
    magAdapter = new MagAdapter(magList);
    // The main_item string must hold an integer. It sets the grid's span count.
    int magItem = Integer.parseInt(getResources().getString(R.string.main_item));
    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(magItem, StaggeredGridLayoutManager.VERTICAL);
    magRecycler.setLayoutManager(staggeredGridLayoutManager);
    magRecycler.setAdapter(magAdapter);
    magListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        String chosenYear = adapterView.getItemAtPosition(i).toString();
        // Each label starts with the year text, so the first four characters parse back to the
        // year. This holds only for four-digit years.
        magAdapter.filterByYear(Integer.parseInt(chosenYear.substring(0, 4)));
        magRecycler.scrollToPosition(0);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    magAdapter.setOnItemClickListener(new MagAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(int position, MagEntry theMagEntry) {
        // When hamipass is enabled, every grid tap reports first, whatever it then does.
        reportHamiPass();
        String magEntryStatus = theMagEntry.status;
        // Installed opens the reader or offers a re-download, None downloads free or hamipass
        // entries and shows the purchase popup for others, and Purchased downloads. Taps on
        // Downloading or Unziping entries do nothing.
        if (magEntryStatus == "Installed") {
          // a leftover install.zip means the installation did not complete
          if (!isInstalled(theMagEntry.magId)) {
            // Sets the adapter status back to Purchased. The dialog's only button then starts a
            // fresh download.
            magAdapter.setStatus(theMagEntry.magId, "Purchased");
            AlertDialog.Builder confirmMagRead = new AlertDialog.Builder(MainActivity.this);
            confirmMagRead.setMessage("下載安裝程序失敗，請您重新下載安裝。");
            confirmMagRead.setTitle("下載失敗");
            confirmMagRead.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.startDownload(theMagEntry);
              }
            });
            confirmMagRead.create().show();
          } else {
            AlertDialog.Builder confirmMagRead = new AlertDialog.Builder(MainActivity.this);
            confirmMagRead.setMessage("是否現在閱讀");
            confirmMagRead.setTitle("進入課程");
            confirmMagRead.setPositiveButton("開始閱讀", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.openReader(theMagEntry.magId);
              }
            });
            confirmMagRead.setNegativeButton("取消訂閱", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                billingHelper.cancelSubscription(theMagEntry.token);
              }
            });
            MainActivity.this.openReader(theMagEntry.magId);
          }
        } else if (magEntryStatus == "None") {
          // Free and hamipass tokens need no purchase, so the download begins directly.
          if (theMagEntry.token == "Free" || theMagEntry.token == "hamipass") {
            startDownload(theMagEntry);
          } else {
            showMagDetail(theMagEntry.magId);
          }
        } else if (magEntryStatus == "Purchased") {
          startDownload(theMagEntry);
        }
      }
    });
    aboutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // currentMagId stays null only until an entry has been shown, as when magazines.js is
        // missing or empty.
        if (currentMagId != null) {
          showMagDetail(currentMagId);
        }
        reportHamiPass();
      }
    });
    closePopupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popupLayout.setVisibility(View.GONE);
      }
    });
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPopup(view);
      }
    });
    // Shows the news dialog until its checkbox has stored "dontShow". These dialog checks run
    // after all views are wired.
    SharedPreferences preferences = getSharedPreferences("newsDialog", MODE_PRIVATE);
    final String showNewsDialogString = preferences.getString("news201805", "");
    if (!showNewsDialogString.equals("dontShow")) {
      showNewsDialog();
    }
    // Shown only when the user opted out and the app name matches.
    if (hamiPassOptOut && appName.equals("CNN互動英語")) {
      showHamiPassDialog();
    }
    if (appName.equals("Discovery互動英語")) {
      String showDiscoveryNoticeDialogString = getSharedPreferences("DCEstopDialog", MODE_PRIVATE).getString("DCEstop", "");
      if (!showDiscoveryNoticeDialogString.equals("dontShow"))
        showDiscoveryNoticeDialog();
    }
  }

  /**
   * Releases the helper created in onStart and clears the field, so a later onStart would build a
   * new one.
   */
  @Override
  public void onDestroy() {
    if (billingHelper != null)
      billingHelper.release();

    billingHelper = null;
    super.onDestroy();
  }

  /**
   * Returns true for every key, so all key presses end here. Only back acts, by asking for
   * confirmation before finish.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      AlertDialog.Builder confirmExitDialog = new AlertDialog.Builder(this);
      confirmExitDialog.setMessage("確定要離開？");
      confirmExitDialog.setTitle("離開");
      confirmExitDialog.setPositiveButton("離開", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          finish();
        }
      });
      confirmExitDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
      });
      confirmExitDialog.create().show();

    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    // Creating the helper here means it exists before any buy button can be tapped. The null check
    // keeps one helper across stop and start.
    if (billingHelper == null) {
      billingHelper = new BillingHelper(MainActivity.this, this);
    }
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  public void openInstructions(){
    Intent aTutorialIntent = new Intent (this,InstructionActivity.class);
    startActivity(aTutorialIntent);
  }

  /**
   * When enabled, starts two independent threads: one for HamiPassRecord.send and one through
   * authenticate. Neither waits for the other, so the order in which they run is not fixed.
   */
  public void reportHamiPass(){
    if (hamiPassEnabled) {
      final Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          HamiPassRecord.send();
        }
      });
      t.start();
      authenticate();
    }
  }

  /**
   * My magazines is blocked while any key sits in TaskRegistry.tasks. The explanation entry sets
   * menuAction to 1 before it opens the instructions.
   */
  public void showPopup(View view) {
    PopupMenu popup = new PopupMenu(this, view);
    popup.getMenuInflater().inflate(R.menu.toolbar_menu, popup.getMenu());
    popup.show();
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.btn_my_mag:
            if (TaskRegistry.tasks.isEmpty()) {
              Intent intent = new Intent(MainActivity.this, MyMagListActivity.class);
              MainActivity.this.startActivity(intent);
            } else {
              AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
              ad.setMessage("已有雜誌正在下載當中，請稍後。");
              ad.setTitle("請稍後");
              ad.setPositiveButton("了解", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  dialogInterface.dismiss();
                }
              });
              ad.create().show();
            }
            return true;
          case R.id.btn_explanation:
            MainActivity.this.menuAction = 1;
            openInstructions();
            return true;
          default:
            return false;
        }
      }
    });
  }

  /**
   * Nothing is queued when a task is running. The user sees a wait dialog and must tap again
   * later.
   */
  public void startDownload(MagEntry theMagEntry) {
    if (TaskRegistry.tasks.isEmpty()) {
      String magId = theMagEntry.magId;
      DownloadTask downloadTask = new DownloadTask(magId, theMagEntry.token,
              new DownloadCallback(magId), filesPath, theMagEntry.productId);
      downloadTask.execute(theMagEntry.magId);
    } else {
      AlertDialog.Builder ad = new AlertDialog.Builder(this);
      ad.setMessage("已有雜誌正在下載當中，請稍後。");
      ad.setTitle("請稍後");
      ad.setPositiveButton("了解", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          dialogInterface.dismiss();
        }
      });
      ad.create().show();
    }
  }

  /**
   * Fills the header and makes this entry current. A tap on the status button reads the status at
   * tap time, not at binding time.
   */
  private void showMagInfo(MagEntry theMagEntry) {
    TextView magTitleTextView = findViewById(R.id.new_mag_title_cht);
    TextView magInfoTextView = findViewById(R.id.new_mag_info);
    TextView magTitleEnTextView = findViewById(R.id.new_mag_title_en);
    TextView magPriceTextView = findViewById(R.id.new_mag_price);
    ImageView magCover = findViewById(R.id.new_magPic);
    statusButton = findViewById(R.id.btn_new_status);
    String magTitle = theMagEntry.year + "年" + theMagEntry.month + "月 第" + theMagEntry.num + "期";
    magInfoTextView.setText(magTitle);
    currentMagId = theMagEntry.magId;
    magTitleTextView.setText(theMagEntry.title);
    magTitleEnTextView.setText(theMagEntry.titleEn);
    magPriceTextView.setText("雜誌單期售價 : " + theMagEntry.price);
    Glide.with(MainActivity.this).load(theMagEntry.coverPath).into(magCover);
    switch (theMagEntry.status) {
      case "Installed":
        statusButton.setImageResource(R.mipmap.btn_status_read);
        break;
      case "Purchased":
        statusButton.setImageResource(R.mipmap.btn_status_download);
        break;
      case "Unziping":
        statusButton.setImageResource(R.mipmap.btn_status_loading);
        break;
      case "Downloading":
        statusButton.setImageResource(R.mipmap.btn_status_loading);
        break;
      case "None":
        statusButton.setImageResource(R.mipmap.btn_status_buy);
        // For this app name the button is hidden on an entry that is not yet bought.
        if (appName.equals("Discovery互動英語")) {
          statusButton.setVisibility(View.GONE);
        }
        if (theMagEntry.token == "Free" || theMagEntry.token == "hamipass") {
          statusButton.setImageResource(R.mipmap.btn_status_free);
        }
        break;
      default:
        break;
    }
    // Downloading and Unziping fall to default, so a tap cannot start a second task for an entry
    // already in progress.
    statusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        reportHamiPass();
        switch (theMagEntry.status) {
          case "Installed":
            openReader(theMagEntry.magId);
            break;
          case "Purchased":
            startDownload(theMagEntry);
            break;
          case "None":
            if (theMagEntry.token == "Free" || theMagEntry.token == "hamipass") {
              startDownload(theMagEntry);
            } else {
              // 啟動商務交易
              billingHelper.launchPurchase(theMagEntry.productId, "inapp");
            }
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * A null list means there is nothing to apply. Each purchase's product id and token are passed
   * to updateMagStatus.
   */
  @Override
  public void onPurchasesUpdated(List<Purchase> purchases) {
    if (purchases == null)
      return;

    for (Purchase purchase : purchases) {
      updateMagStatus(purchase.getSku(), purchase.getPurchaseToken());
    }
  }

  /**
   * Updates every entry with this product id: Installed if its folder exists, otherwise Purchased,
   * and stores the token for the later download. The popup is hidden even when no entry matched.
   */
  public void updateMagStatus(String productId, String token) {
    for (MagEntry theMagEntry : magList) {
      if (theMagEntry.productId.equals(productId)) {
        theMagEntry.status = magFileExists(theMagEntry.magId) ? "Installed":"Purchased";
        theMagEntry.token = token;
        magAdapter.refreshStatus(theMagEntry.magId, token);
        if (theMagEntry.magId.equals(currentMagId)) {
          showMagInfo(theMagEntry);
        }
      }
    }
    popupLayout.setVisibility(View.GONE);
  }

  /**
   * True when no install.zip remains, which also holds when the folder does not exist. Callers
   * therefore check the status first.
   */
  public boolean isInstalled(String magId) {
    File zip = new File(filesPath + "/mag" + magId + "/install.zip");

    return !zip.exists();
  }

  @Override
  public void onBillingReady() {

  }

  @Override
  public void onBillingProgress(String productId, int responseCode) {

  }

  /**
   * Receives progress and results from InstallTask for one magazine id. onStarted registers
   * "Unzip" in TaskRegistry.tasks, and onFinish removes it on both outcomes.
   */
  private class InstallCallback implements TaskCallback {
    private String magId;

    public InstallCallback(String magId) {
      this.magId = magId;
    }

    @Override
    public void onProgress(int progress) {
      Log.d("安裝進度", "安裝中" + progress + "%");
      // The loop only confirms that the id is in the list before it forwards the percentage.
      for (MagEntry theMagEntry : magList) {
        if (theMagEntry.magId.equals(magId)) {
          magAdapter.setProgress(progress, magId);
        }
      }
    }

    @Override
    public void onStarted() {
      Log.d("Unzip", "準備進行解壓縮安裝");
      TaskRegistry.tasks.put("Unzip", "Mag");
    }

    @Override
    public void onFinish(boolean isSuccess) {
      popupLayout.setVisibility(View.GONE);
      if (isSuccess) {
        Log.d("安裝進度", "完成");
        // In one pass, marks the installed entry and redraws the header if it shows the current
        // entry, so its button switches to read.
        for (MagEntry theMagEntry : MainActivity.magList) {
          if (theMagEntry.magId.equals(magId)) {
            theMagEntry.status = "Installed";
            magAdapter.setStatus(magId, "Installed");
          }
          if (theMagEntry.magId.equals(currentMagId)) {
            showMagInfo(theMagEntry);
          }
        }
        // Removed before the reader opens, so downloads are allowed again.
        TaskRegistry.tasks.remove("Unzip");
        openReader(magId);
      } else {
        Log.d("安裝進度", "解壓縮失敗");
        if (MainActivity.this != null) {
          AlertDialog.Builder confirmClose = new AlertDialog.Builder(MainActivity.this);
          confirmClose.setMessage("請確認您有足夠的儲存空間，網路連線正常，再重新下載安裝。");
          confirmClose.setTitle("安裝失敗");
          confirmClose.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Closing the dialog resets the entry to Purchased so that a tap retries the
              // download. For the special id, only the adapter status changes.
              if (magId == "1601") {
                magAdapter.setStatus(magId, "Free");
              } else {
                for (MagEntry theMagEntry : magList) {
                  if (theMagEntry.magId.equals(magId)) {
                    theMagEntry.status = "Purchased";
                    magAdapter.setStatus(magId, "Purchased");
                  }
                }
              }
              dialogInterface.dismiss();
            }
          });
          confirmClose.create().show();
          // Removed right after the dialog is shown, not when it closes.
          TaskRegistry.tasks.remove("Unzip");
        }
      }
    }
  }

  /**
   * Receives progress and results from DownloadTask. Success hands over to startInstall; failure
   * shows a dialog that returns the entry to Purchased.
   */
  private class DownloadCallback implements TaskCallback {
    private String magId;

    public DownloadCallback(String magId) {
      this.magId = magId;
    }

    @Override
    public void onProgress(int progress) {
      for (MagEntry theMagEntry : magList) {
        if (theMagEntry.magId.equals(magId)) {
          magAdapter.setProgress(progress, magId);
          Log.d("progress", "" + progress);
        }
      }
    }

    @Override
    public void onStarted() {
      // While this key is present, startDownload and the My magazines menu refuse further work.
      TaskRegistry.tasks.put("Download", "MAG");
      for (MagEntry theMagEntry : magList) {
        if (theMagEntry.magId.equals(magId)) {
          theMagEntry.status = "Downloading";
          magAdapter.setStatus(magId, "Downloading");
        }
        if (theMagEntry.magId.equals(currentMagId)) {
          showMagInfo(theMagEntry);
        }
      }
    }

    @Override
    public void onFinish(boolean isSuccess) {
      if (isSuccess) {
        for (MagEntry theMagEntry : magList) {
          if (theMagEntry.magId.equals(magId)) {
            theMagEntry.status = "Unziping";
            magAdapter.setStatus(magId, "Unziping");
          }
          if (theMagEntry.magId.equals(currentMagId)) {
            showMagInfo(theMagEntry);
          }
        }
        // Removed before startInstall so the install callback can register "Unzip" in its place.
        TaskRegistry.tasks.remove("Download");
        startInstall(magId);
      } else {
        if (MainActivity.this != null) {
          AlertDialog.Builder confirmClose = new AlertDialog.Builder(MainActivity.this);
          confirmClose.setMessage("請先確認您的網路連線正常，再重新下載安裝。");
          confirmClose.setTitle("下載失敗");
          confirmClose.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Same reset as the install failure, except that the header is also redrawn when the
              // failed entry is the current one.
              if (magId == "1601") {
                magAdapter.setStatus(magId, "Free");
              } else {
                for (MagEntry theMagEntry : magList) {
                  if (theMagEntry.magId.equals(magId)) {
                    theMagEntry.status = "Purchased";
                    magAdapter.setStatus(magId, "Purchased");
                    if (theMagEntry.magId.equals(currentMagId)) {
                      showMagInfo(theMagEntry);
                    }
                  }
                }
              }
              dialogInterface.dismiss();
            }
          });
          confirmClose.create().show();
          // As in the install path, the key is cleared once the dialog is shown, so a retry is
          // possible.
          TaskRegistry.tasks.remove("Download");
        }
      }
    }
  }
}
