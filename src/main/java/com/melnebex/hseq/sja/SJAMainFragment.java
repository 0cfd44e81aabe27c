/*
 * Shows a three-tab list of SJA and QRA reports stored through ormdroid, and pushes unsent reports
 * to the server. Tab 0 offers two fixed rows that open a new SJA or QRA form after a login check.
 * Tab 1 lists reports whose complete flag is 0, and tab 2 lists those with complete of at least 1.
 * The field index holds the selected tab, and setList rebuilds the adapter and cursor from it.
 * Each time the fragment is shown, reports with upload 0 are sent on a background LoadThread,
 * which posts the outcome to mHandler.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.views.ASImageButton;

public class SJAMainFragment extends BaseHSEQFragment {

  private ASImageButton buttonMenu;
  private Button button1;
  private Button button2;
  private Button button3;
  private Button editButton;

  /**
   * Selected tab: 0 for the create rows, 1 for incomplete reports and 2 for completed ones. Both
   * setList and MAdapter.getView branch on it.
   */
  private int index = 0;
  /**
   * Edit mode, toggled by editButton. While it is true, rows in tabs 1 and 2 show a remove button
   * instead of the chevron and are not clickable.
   */
  private boolean isEdit = false;
  private ReportDragSortCursorAdapter adapter;
  /**
   * Reports behind the current cursor, in the same order as its rows, so a row position indexes
   * straight into this list. It is reassigned only when tab 1 or 2 is loaded.
   */
  private List<SJA> sjaList;
  private DragSortListView dslv;
  /**
   * Reports found with upload 0 when the fragment was last shown. LoadThread walks this list from
   * its own thread.
   */
  private List<SJA> offLineReports;
  protected AlertDialog mProgressDialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.sja_main_fragment, container, false);

    buttonMenu = (ASImageButton) view.findViewById(R.id.buttonMenu);
    button1 = (Button) view.findViewById(R.id.buttonIndex1);
    button2 = (Button) view.findViewById(R.id.buttonIndex2);
    button3 = (Button) view.findViewById(R.id.buttonIndex3);
    editButton = (Button) view.findViewById(R.id.buttonEdit);

    dslv = (DragSortListView) view.findViewById(android.R.id.list);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    buttonMenu.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ((MasterActivity) getActivity()).toggle();
      }
    });

    button1.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The guard skips the reload when the tapped tab is already selected. The same pattern is
        // used for the other two tabs.
        if (index != 0) {
          button1.setBackgroundResource(R.drawable.segment_selected);
          button2.setBackgroundResource(R.drawable.segment_normal);
          button3.setBackgroundResource(R.drawable.segment_normal);
          index = 0;
          editButton.setVisibility(View.INVISIBLE);
          setList();
        }
      }
    });

    button2.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (index != 1) {
          button1.setBackgroundResource(R.drawable.segment_normal);
          button2.setBackgroundResource(R.drawable.segment_selected);
          button3.setBackgroundResource(R.drawable.segment_normal);
          index = 1;
          // The edit button is only visible on the two report tabs, since the create rows in tab 0
          // cannot be removed.
          editButton.setVisibility(View.VISIBLE);
          setList();
        }
      }
    });

    button3.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (index != 2) {
          button1.setBackgroundResource(R.drawable.segment_normal);
          button2.setBackgroundResource(R.drawable.segment_normal);
          button3.setBackgroundResource(R.drawable.segment_selected);
          index = 2;
          editButton.setVisibility(View.VISIBLE);
          setList();
        }
      }
    });

    editButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The label names the mode the next tap leads to. notifyDataSetChanged makes the list call
        // getView again, so each row picks up the remove or chevron state for the new isEdit.
        if (isEdit) {
          editButton.setText(R.string.Edit);
        } else {
          editButton.setText(R.string.Done);
        }
        adapter.notifyDataSetChanged();
        isEdit = !isEdit;
      }
    });

    // Runs the same refresh and sync that happens when the fragment is shown again after being
    // hidden.
    onHiddenChanged(false);
  }
  
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if(!hidden) {
      super.setLanguage();
      onCreate(null);
      setList();
      //when connected, auto sync if needed.
      if(CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
        //collect reports not yet uploaded.
        offLineReports = Entity.query(SJA.class).where(Query.eql("upload", 0)).execute200OrderByIdDesc();
        // The dialog is shown and the upload started only when at least one unsent report exists,
        // because only mHandler dismisses the dialog.
        if(null != offLineReports && offLineReports.size() > 0) {
          mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.sentingToDatabase));
          mProgressDialog.show();
          new Thread(new LoadThread()).start();
        }
      }
    }
  }
  
  /**
   * Bound to the looper of the thread that constructs the fragment, so LoadThread's result can
   * touch the UI here. A what of 1 means every report was sent, and 0 means one failed. The
   * progress dialog is closed in both cases.
   */
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if(msg.what == 1) {
        CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.successToDatabase));
      } else if(msg.what == 0) {
        CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.failToDatabase));
      }
      mProgressDialog.dismiss();
    }
  };
  
  /**
   * Sends each unsent report in turn and marks it with upload 1 only after uploadReport returns.
   * The first exception stops the loop, so reports already sent stay marked while the rest keep
   * upload 0 for the next sync. Exactly one message reaches mHandler either way.
   */
  private class LoadThread implements Runnable {
    @Override
    public void run() {
      Message message = new Message();
      try {
        for(int i = 0; i < offLineReports.size(); i ++){
          SJA report = offLineReports.get(i);
          uploadReport(report);
          report.setUpload(1);
          report.save();
        }
        message.what = 1;
      } catch (Exception e) {
        message.what = 0;
      }
      mHandler.sendMessage(message);
    }
  }
  
  /**
   * Posts the report as JSON, then uploads up to two signature images tagged with the id from the
   * response. Any exception is passed on, so that LoadThread leaves the report for the next sync.
   */
  private void uploadReport (SJA report) throws Exception {
    try {
      int rId = -1;
      HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
      // The endpoint is chosen by isQRA, and the request body is the JSON built by
      // HSEQReportsUtils.getSJAJson.
      String response = helper.getPostData(report.isQRA() ? "https://api.worksite.example/sja/api/index.php?do=add_qra" : "https://api.worksite.example/sja/api/index.php?do=add_sja", HSEQReportsUtils.getSJAJson(report,getActivity()));
      Log.d("submit", response);
      // The server id is the text between the last colon and the final character, so a response
      // ending in :42} gives 42. A non-numeric slice throws NumberFormatException, which
      // LoadThread counts as a failure. If the response lacks "id", rId stays -1.
      if(response != null && response.contains("id")) {
        rId = Integer.parseInt(response.substring(response.lastIndexOf(":")+1, response.length()-1));
      }
      // The form fields are built only when at least one signature path is set, and the same
      // params list tags both uploads.
      if((report.getSignature1() != null && report.getSignature1().length() > 0) || (report.getSignature2() != null && report.getSignature2().length() > 0)) {
        List<String[]> params = new ArrayList<String[]>();
        //set data for params.
        String uid = AppConfiguration.UID;
        params.add(new String[] {"uid", uid});
        params.add(new String[] {"id", rId + ""});
        params.add(new String[] {"report", "sja"});
        params.add(new String[] {"sub_report", "sign"});
        //upload sign.
        String mBaseFolderPath = AppConfiguration.FILE_PATH;
        if(report.getSignature1() != null && report.getSignature1().length() > 0) {
          // For report id 42 this gives sja_42_sign1.jpg, or qra_42_sign1.jpg for a QRA. The local
          // image is read from FILE_PATH joined with the stored relative path.
          String fileName = (report.isQRA() ? "qra_" : "sja_") + rId + "_sign1.jpg";
          String fileNameLocal = mBaseFolderPath + report.getSignature1();
          byte[] pictureData = CommonUtil.inputStream2Byte(new FileInputStream(new File(fileNameLocal)));
          String fileResponse = new HttpsURLConnectionHelper().uploadFile(pictureData, fileName, params, "filename");
          Log.d("submit", fileResponse);
        }
        if(report.getSignature2() != null && report.getSignature2().length() > 0) {
          // The second signature follows the same steps, ending in _sign2.jpg.
          String fileName = (report.isQRA() ? "qra_" : "sja_") + rId + "_sign2.jpg";
          String fileNameLocal = mBaseFolderPath + report.getSignature2();
          byte[] pictureData = CommonUtil.inputStream2Byte(new FileInputStream(new File(fileNameLocal)));
          String fileResponse = new HttpsURLConnectionHelper().uploadFile(pictureData, fileName, params, "filename");
          Log.d("submit", fileResponse);
        }
      }
    } catch (Exception e) {
      throw e;
    }      
  }

  private void setList() {
    // Re-applies the tab highlight for index, so the buttons match the tab after the fragment is
    // shown again, not only after a tap.
    if (index == 0) {
      button1.setBackgroundResource(R.drawable.segment_selected);
      button2.setBackgroundResource(R.drawable.segment_normal);
      button3.setBackgroundResource(R.drawable.segment_normal);
      editButton.setVisibility(View.INVISIBLE);
    } else if (index == 1) {
      button1.setBackgroundResource(R.drawable.segment_normal);
      button2.setBackgroundResource(R.drawable.segment_selected);
      button3.setBackgroundResource(R.drawable.segment_normal);
      editButton.setVisibility(View.VISIBLE);
    } else if (index == 2) {
      button1.setBackgroundResource(R.drawable.segment_normal);
      button2.setBackgroundResource(R.drawable.segment_normal);
      button3.setBackgroundResource(R.drawable.segment_selected);
      editButton.setVisibility(View.VISIBLE);
    }

    // Each branch creates a new MAdapter and attaches it before filling a MatrixCursor. The cursor
    // includes the _id column that Android cursor adapters need.
    if (index == 0) {
      String[] cols = new String[] { "name" };
      int[] ids = new int[] { R.id.text };
      adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, cols, ids, 0);
      dslv.setAdapter(adapter);

      // Two fixed rows. getView overwrites their text by position anyway: 0 for SJA and 1 for QRA.
      MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name" });
      cursor.newRow().add(1).add(getString(R.string.CreateNewSJA));
      cursor.newRow().add(2).add(getString(R.string.CreateNewQRA));
      adapter.changeCursor(cursor);
    } else if (index == 1) {
      String[] cols = new String[] { "projectName", "date", "location", "mainTask" };
      int[] ids = new int[] { R.id.title, R.id.subtitle };
      adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, cols, ids, 0);
      dslv.setAdapter(adapter);

      MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "projectName", "date", "location", "mainTask" });
      // Rows are added in sjaList's order, so row n of the cursor is sjaList.get(n), which getView
      // and the click handlers rely on.
      sjaList = Entity.query(SJA.class).where(Query.eql("complete", 0)).execute200OrderByIdDesc();
      for (SJA sja : sjaList) {
        // QRA reports get empty location and mainTask columns, so only the project name and date
        // carry data.
        if (sja.isQRA()) {
          cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add("").add("");
        } else {
          cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add(sja.getLocation()).add(sja.getMainTask());
        }
      }
      adapter.changeCursor(cursor);
    } else if (index == 2) {
      String[] cols = new String[] { "projectName", "date", "location", "mainTask" };
      int[] ids = new int[] { R.id.title, R.id.subtitle };
      // Tab 2 uses its own row layout. getView looks up the sync and sent icons by id within
      // whichever layout the row uses.
      adapter = new MAdapter(getActivity(), R.layout.list_item_click_ia_sja, null, cols, ids, 0);
      dslv.setAdapter(adapter);

      MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "projectName", "date", "location", "mainTask" });
      // Any complete value of 1 or more lands here, and getView later shows the sent icon only for
      // 2.
      sjaList = Entity.query(SJA.class).where(Query.geq("complete", 1)).execute200OrderByIdDesc();
      for (SJA sja : sjaList) {
        if (sja.isQRA()) {
          cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add("").add("");
        } else {
          cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add(sja.getLocation()).add(sja.getMainTask());
        }
      }
      adapter.changeCursor(cursor);
    }
  }

  /**
   * Cursor adapter whose getView styles each row from index, isEdit and sjaList, and attaches that
   * position's delete and open actions.
   */
  private class MAdapter extends ReportDragSortCursorAdapter {

    public MAdapter(Context context, int rowLayoutId, Cursor cursor, String[] cols, int[] ids, int flags) {
      super(context, rowLayoutId, cursor, cols, ids, flags);
      mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View v = super.getView(position, convertView, parent);
      View removeButton = v.findViewById(R.id.click_remove);
      View chevron = v.findViewById(R.id.chevron);

      TextView title = (TextView) v.findViewById(R.id.title);
      View subTitle = v.findViewById(R.id.subtitle);
      ImageView sentImage = (ImageView) v.findViewById(R.id.sent);

      // Tab 0 rows are enlarged and titled by position, whatever the cursor holds. In tabs 1 and
      // 2, isEdit switches between the remove button and the chevron.
      if (index == 0) {
        subTitle.setVisibility(View.GONE);
        title.setTextSize(20f);
        title.setPadding(16, 16, 16, 16);
        if (position == 0) {
          title.setText(R.string.CreateNewSJA);
        } else {
          title.setText(R.string.CreateNewQRA);
        }
      } else if (isEdit) {
        removeButton.setVisibility(View.VISIBLE);
        chevron.setVisibility(View.GONE);
        v.setClickable(false);
      } else {
        removeButton.setVisibility(View.GONE);
        chevron.setVisibility(View.VISIBLE);
        v.setClickable(true);
      }
      // In tab 2 with sync on, the icon follows upload: 1 shows sync, 0 shows un_sync, and any
      // other value shows report_unsent. Otherwise the sent icon, if the layout has one, is
      // visible only when complete is 2.
      if (index == 2 && AppConfiguration.SYNC && sjaList != null) {
        ImageView syncIV = (ImageView) v.findViewById(R.id.sync);
        syncIV.setVisibility(View.VISIBLE);
        SJA sja = sjaList.get(position);
        if (sja.getUpload() == 1) {
          syncIV.setImageResource(R.drawable.sync);
        } else if (sja.getUpload() == 0) {
          syncIV.setImageResource(R.drawable.un_sync);
        } else {
          syncIV.setImageResource(R.drawable.report_unsent);
        }
      } else if (sentImage != null && sjaList != null) {
        SJA sja = sjaList.get(position);
        if (sja.getComplete() == 2) {
          sentImage.setVisibility(View.VISIBLE);
        } else {
          sentImage.setVisibility(View.INVISIBLE);
        }
      }

      removeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Delete sits on the negative button and Cancel on the positive one. Cancel does nothing
          // but close the dialog.
          new AlertDialog.Builder(getActivity())
              .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // isEdit is checked again because edit mode may have been left while the dialog
                  // was open. The row leaves the adapter first, then the report's risks, its
                  // signature files and the report itself are deleted. sjaList.remove keeps later
                  // positions aligned with the remaining rows.
                  if (isEdit) {
                    adapter.remove(position);
                    adapter.notifyDataSetChanged();
                    
                    //delete attached risks.
                    SJA sja = sjaList.get(position);
                    // Risks are fetched by passing the report's id, and each one is deleted from
                    // the database.
                    List<Risk> riskList= Entity.query(Risk.class).executeOrderBySort(sja.getId());
                    for (Risk risk : riskList) {
                      risk.delete();
                    }
                    //delete signature files.
                    String mBaseFolderPath = AppConfiguration.FILE_PATH;
                    if(sja.getSignature1() != null && sja.getSignature1().length() > 0) {
                      String mFilePath = mBaseFolderPath + sja.getSignature1();
                      File file = new File(mFilePath);
                      try {
                        // A failed delete is only logged, so the database record is still removed
                        // afterwards.
                        file.delete();
                      } catch (Exception e) {
                        Log.d("delete signature", e.getMessage());
                      }
                    }
                    if(sja.getSignature2() != null && sja.getSignature2().length() > 0) {
                      String mFilePath = mBaseFolderPath + sja.getSignature2();
                      File file = new File(mFilePath);
                      try {
                        file.delete();
                      } catch (Exception e) {
                        Log.d("delete signature", e.getMessage());
                      }
                    }
                    //delete sja from DB.
                    sja.delete();
                    sjaList.remove(position);
                  }
                }
              }).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              }).show();
        }
      });
      v.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Taps act only outside edit mode, except in tab 0, which always responds and also
          // leaves edit mode. In tab 0 a blank form opens after checkLogin succeeds, with position
          // 0 giving SJA. Other tabs open the saved report, passed as the "sja" extra.
          if (!isEdit || index == 0) {
            if (index == 0) {
              editButton.setText(R.string.Edit);
              isEdit = false;
              checkLogin(new LoginListener() {
                @Override
                public void onLoginSucceeded() {
                  open(position == 0);
                }
              });
            } else {
              SJA sja = sjaList.get(position);
              Intent intent = new Intent(getActivity(), sja.isQRA() ? QRAActivity.class : SJAActivity.class);
              intent.putExtra("sja", sja);
              startActivity(intent);
            }
          }
        }
      });
      return v;
    }
  }

  /**
   * Opens a new form only when sph reports that setup is done. Otherwise the settings dialog is
   * shown instead.
   */
  private void open(boolean isSja) {
    if (!sph.alreadySetup()) {
      showSettingsDialog();
    } else {
      Intent intent = new Intent(getActivity(), isSja ? SJAActivity.class : QRAActivity.class);
      getActivity().startActivity(intent);
    }
  }

}
