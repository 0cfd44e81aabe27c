/*
 * Shows the IA screen as three tabs: templates built from the editor definitions stored under
 * HSEQIAEditor, reports still in progress (complete 0) and finished reports (complete 1). The tab
 * buttons set index and call setList, which builds a MatrixCursor and a fresh MAdapter.
 * MAdapter.getView reads index, isEdit, titleList and aiList by row position, so those lists must
 * stay in the cursor's row order. Each time the fragment becomes visible, reports with upload 0
 * are sent on a background LoadThread through uploadReport, and mHandler reports the outcome and
 * closes the progress dialog. Tapping a row opens IAActivity after checkLogin; in edit mode a
 * row's remove button deletes the report, its checkpoints and their files.
 */
package com.melnebex.hseq.ia;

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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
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

public class IAMainFragment extends BaseHSEQFragment {

	private ASImageButton buttonMenu;
	
	private Button button1;
	private Button button2;
	private Button button3;
	
	private Button editButton;
	
	private DragSortListView dslv;
	private ReportDragSortCursorAdapter adapter;
	
	/**
	 * Selected tab: 0 for templates, 1 for in-progress reports, 2 for finished reports. setList
	 * and MAdapter both branch on it, and the tab listeners do nothing when the current tab is
	 * tapped again.
	 */
	private int index = 0;
	/**
	 * Reports behind the rows of tab 1 or 2, filled in the same loop order as the cursor rows, so
	 * aiList.get(position) in getView and in the click handlers matches the row that was tapped.
	 */
	private List<IA> aiList;
	/**
	 * Edit mode only changes tabs 1 and 2, where each row's chevron becomes a remove button and
	 * row taps are ignored.
	 */
	private boolean isEdit = false;
	
	/**
	 * Editor definitions in stored order; row i of tab 0 and titleList entry i both come from
	 * entry i.
	 */
	private List<IAEditor> iaEditorList = new ArrayList<IAEditor>();
	/**
	 * Localized template titles, which getView reads by row position for tab 0 instead of using
	 * the cursor's name column.
	 */
	private List<String> titleList = new ArrayList<String>();

	// add e-mail
	private String emailJson;
	private String[] emails;
	private String[] emailNames;
	private String[] settingIds;

	protected AlertDialog mProgressDialog;
	
	// add to database
	private List<IA> offLineReports;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.ai_main_fragment, container, false);
		
		buttonMenu = (ASImageButton)view.findViewById(R.id.menu);
		
		// Titles are resolved once here. setList resolves them again for the cursor, but the text
		// shown on tab 0 comes from this list.
		iaEditorList = HSEQEditorUtils.getIAEditorMap(sph.getValue("HSEQIAEditor"));
		for (int i=0; i<iaEditorList.size(); i++) {
			IAEditor iaEditor = iaEditorList.get(i);
			titleList.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
		}
				
		button1 = (Button)view.findViewById(R.id.buttonIndex1);
		button2 = (Button)view.findViewById(R.id.buttonIndex2);
		button3 = (Button)view.findViewById(R.id.buttonIndex3);
		
		editButton = (Button)view.findViewById(R.id.buttonEdit);
		dslv = (DragSortListView) view.findViewById(android.R.id.list);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity)getActivity()).toggle();
			}
		});

		// Each tab listener acts only when switching to a different tab. The Edit button is hidden
		// on the template tab because template rows never show a remove button.
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index != 0){
					button1.setBackgroundResource(R.drawable.segment_selected);
					button2.setBackgroundResource(R.drawable.segment_normal);
					button3.setBackgroundResource(R.drawable.segment_normal);
					index = 0;
					editButton.setVisibility(View.INVISIBLE);
					setList();
				}
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index != 1){
					button1.setBackgroundResource(R.drawable.segment_normal);
					button2.setBackgroundResource(R.drawable.segment_selected);
					button3.setBackgroundResource(R.drawable.segment_normal);
					index = 1;
					editButton.setVisibility(View.VISIBLE);
					setList();
				}
			}
		});
		
		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index != 2){
					button1.setBackgroundResource(R.drawable.segment_normal);
					button2.setBackgroundResource(R.drawable.segment_normal);
					button3.setBackgroundResource(R.drawable.segment_selected);
					index = 2;
					editButton.setVisibility(View.VISIBLE);
					setList();
				}
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEdit){
					editButton.setText(R.string.Edit);
				}
				else{
					editButton.setText(R.string.Done);
				}
				// The rows are redrawn on the next layout pass, after isEdit flips on the
				// following line, so they pick up the new mode.
				adapter.notifyDataSetChanged();
				isEdit = !isEdit;
			}
		});

		// Runs the same refresh used when the fragment is shown again, so the first display and
		// later returns share one path.
		this.onHiddenChanged(false);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			super.setLanguage();
			onCreate(null);
			setList();
			IAHelpDialog.showIfNeeded(getActivity());

			// if the report is from off line status
			// add or sync to database
			if (CommonUtil.isConnecting(getActivity())) {
				if (AppConfiguration.SYNC
						&& AppConfiguration.SEND_TO_DB) {
					offLineReports = Entity.query(IA.class).where(
							Query.eql("upload", 0)).execute200OrderByIdDesc();
					if (offLineReports != null
							&& offLineReports.size() > 0) {
						mProgressDialog = CommonUtil
								.loadProgressDialog(
										getActivity(),
										getActivity()
												.getResources()
												.getString(
														R.string.sentingToDatabase));
						mProgressDialog.show();
						// The network work runs off the UI thread. LoadThread reads
						// offLineReports, so the list must not be replaced until it has finished.
						new Thread(new LoadThread()).start();
					}
				}
			}
		}
	}

	/**
	 * Created without a Looper, this Handler is bound to the thread that builds the fragment, so
	 * handleMessage runs there and not on LoadThread. what 1 means every offline report was sent;
	 * what 0 means one of them failed.
	 */
	Handler mHandler = new Handler() {// the message system
		public void handleMessage(Message msg) {
			// A user who left the screen while the upload ran has no activity here to show it in.
			if (msg.what == 1 && getActivity() != null) {
				CommonUtil.showToast(getActivity(), getActivity()
						.getResources().getString(R.string.successToDatabase));
			} else if (msg.what == 0 && getActivity() != null) {
				CommonUtil.showToast(getActivity(), getActivity()
						.getResources().getString(R.string.failToDatabase));
			}
			// The dialog is dismissed for both outcomes, even when no activity is left to show a
			// toast.
			mProgressDialog.dismiss();// close the while-waiting-dialog.
		}
	};

	/**
	 * Sends offLineReports in order. The first exception stops the loop: reports before it stay
	 * marked with upload 1, and what 0 is posted.
	 */
	private class LoadThread implements Runnable {
		@Override
		public void run() {
			Message message = new Message();
			try {
				for (int i = 0; i < offLineReports.size(); i++) {
					IA report = offLineReports.get(i);
					uploadReport(report);
					// uploadReport passes on its exceptions, so reaching this line means the
					// server took the report; a failure leaves it and the rest for the next sync.
					report.setUpload(1);
					report.save();
				}
				// Reached only when the loop finishes without an exception.
				message.what = 1;

			} catch (Exception e) {
				message.what = 0;
			}
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Posts one report as JSON built from the report and its checkpoints. It then uploads the
	 * report's files as separate requests tagged with the server id. Any failure is logged and
	 * rethrown, so LoadThread stops and leaves this report unmarked.
	 */
	private void uploadReport(IA r) throws Exception {

		try {

			List<Checkpoint> checkpointList = Entity.query(
					Checkpoint.class).executeCheckpointOrderBySort(
					r.getId());
			HttpsURLConnectionHelper requestHelper = new HttpsURLConnectionHelper();
			String url = "https://www.portal.example/sja/api/index.php?do=add_ia";
			String txt = requestHelper.getPostData(url,
					HSEQReportsUtils.getIAJson(r, checkpointList, getActivity()));
			Log.d("submit", txt);

			// Stays -1 when the reply is null or contains no "id" text; the id parameter and file
			// names below then carry -1.
			int rId = -1;
			if (txt != null && txt.contains("id")) {
				// The server reply is expected to end with the id right after its last colon and
				// one closing character. For example, {"id":42} yields 42. Other shapes make
				// parseInt throw, which ends the upload.
				rId = Integer.parseInt(txt.substring(
						txt.lastIndexOf(":") + 1, txt.length() - 1));
			}

			// File uploads run only when at least one signature path is set. Otherwise the JSON
			// post is the whole upload.
			if ((r.getSignature1() != null && r.getSignature1()
					.length() > 0)
					|| (r.getSignature2() != null && r
							.getSignature2().length() > 0)) {
				List<String[]> params = new ArrayList<String[]>();
				// One parameter list serves both signature uploads. It carries the server id and
				// tags the files as IA signatures.
				params.add(new String[] { "uid", AppConfiguration.UID });
				params.add(new String[] { "id", rId + "" });
				params.add(new String[] { "report", "ia" });
				params.add(new String[] { "sub_report", "sign" });
				String mBaseFolderPath = AppConfiguration.FILE_PATH;

				if (r.getSignature1() != null
						&& r.getSignature1().length() > 0) {
					// For server id 42 the first signature goes up as ia_42_sign1.jpg. The local
					// path is FILE_PATH plus the stored value, with no extension added.
					String fileName = "ia_" + rId + "_sign1" + ".jpg";
					String fileNameLocal = mBaseFolderPath
							+ r.getSignature1();

					byte[] pictureData = CommonUtil
							.inputStream2Byte(new FileInputStream(
									new File(fileNameLocal)));
					txt = new HttpsURLConnectionHelper().uploadFile(pictureData,
							fileName, params, "filename");
					Log.d("submit", txt);
				}

				if (r.getSignature2() != null
						&& r.getSignature2().length() > 0) {
					String fileName = "ia_" + rId + "_sign2" + ".jpg";
					String fileNameLocal = mBaseFolderPath
							+ r.getSignature2();

					byte[] pictureData = CommonUtil
							.inputStream2Byte(new FileInputStream(
									new File(fileNameLocal)));
					txt = new HttpsURLConnectionHelper().uploadFile(pictureData,
							fileName, params, "filename");
					Log.d("submit", txt);
				}

				// Checkpoint photos get a new parameter list with different report and sub_report
				// values, so they are tagged apart from the signatures.
				params = new ArrayList<String[]>();
				params.add(new String[] { "uid", AppConfiguration.UID });
				params.add(new String[] { "id", rId + "" });
				params.add(new String[] { "report", "iafcm" });
				params.add(new String[] { "sub_report", "checkpoint" });

				for (int i = 0; i < checkpointList.size(); i++) {
					Checkpoint checkpoint = checkpointList.get(i);
					if (checkpoint.getImagePath() != null
							&& checkpoint.getImagePath().length() > 0) {
						// For server id 42 and a checkpoint with DbId 7, the name is
						// ia_42_checkpointf_7.jpg. Unlike signatures, the local path gets .jpg
						// appended to the stored image path.
						String fileName = "ia_" + rId + "_checkpointf_"
								+ checkpoint.getDbId() + ".jpg";
						String fileNameLocal = mBaseFolderPath
								+ checkpoint.getImagePath() + ".jpg";
						byte[] pictureData = CommonUtil
								.inputStream2Byte(new FileInputStream(
										new File(fileNameLocal)));
						txt = new HttpsURLConnectionHelper().uploadFile(pictureData,
								fileName, params, "filename");
						Log.d("submit", txt);
					}
				}
			}
		} catch (Exception e) {
			Log.d("upload IA offline reports", e.getMessage());
			throw e;
		}
	}

	/**
	 * Rebuilds the list for the current index. It sets the segment highlight and Edit visibility
	 * first, then sets a new adapter on the list view, then fills a MatrixCursor whose _id column
	 * the cursor adapter needs.
	 */
	private void setList(){
		if (index == 0){
			button1.setBackgroundResource(R.drawable.segment_selected);
			button2.setBackgroundResource(R.drawable.segment_normal);
			button3.setBackgroundResource(R.drawable.segment_normal);
			editButton.setVisibility(View.INVISIBLE);
		}
		else if (index == 1){
			button1.setBackgroundResource(R.drawable.segment_normal);
			button2.setBackgroundResource(R.drawable.segment_selected);
			button3.setBackgroundResource(R.drawable.segment_normal);
			editButton.setVisibility(View.VISIBLE);
		}
		else if (index == 2){
			button1.setBackgroundResource(R.drawable.segment_normal);
			button2.setBackgroundResource(R.drawable.segment_normal);
			button3.setBackgroundResource(R.drawable.segment_selected);
			editButton.setVisibility(View.VISIBLE);
		}

		if (index == 0){
			String[] from = new String[] { "name" };
			int[] to = new int[] { R.id.text };
			
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
			DragSortListView dslv = (DragSortListView) getActivity().findViewById(android.R.id.list);
			dslv.setAdapter(adapter);
			
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name" });
			for (int i=0; i<iaEditorList.size(); i++) {
				IAEditor iaEditor = iaEditorList.get(i);
				// Template rows get ids 1, 2, 3 and so on from their position.
				cursor.newRow().add(i+1).
					add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
            }

			adapter.changeCursor(cursor);
		}
		else if (index == 1){
			// Four source columns are passed with two target views, and the adapter decides how
			// they map.
			String[] from = new String[] { "date", "projectName", "location", "mainTask" };
			int[] to = new int[] { R.id.title, R.id.subtitle };
			
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
			DragSortListView dslv = (DragSortListView) getActivity().findViewById(android.R.id.list);
			dslv.setAdapter(adapter);
			
			// The name column repeats the date, projectName holds the report title and mainTask
			// holds the conclusion.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "date", "projectName", "location", "mainTask", "name" });
	        // aiList is replaced here, so getView positions on this tab index into these rows.
	        aiList = Entity.query(IA.class).where(Query.eql("complete", 0)).execute200OrderByIdDesc();
	         
	        for (IA ai : aiList) {
	        	cursor.newRow().add(ai.getId()).
		        	add(ai.getDate()).
		        	add(ai.getTitle()).
		        	add(ai.getLocation()).
		        	add(ai.getConclusion()).
		        	add(ai.getDate());
			}
	        adapter.changeCursor(cursor);
		}
		else if (index == 2){
			String[] from = new String[] { "date", "projectName", "location", "mainTask" };
			int[] to = new int[] { R.id.title, R.id.subtitle };
			
			adapter = new MAdapter(getActivity(), R.layout.list_item_click_ia_sja, null, from, to, 0);
			DragSortListView dslv = (DragSortListView) getActivity().findViewById(android.R.id.list);
			dslv.setAdapter(adapter);
			
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "date", "projectName", "location", "mainTask", "name" });
	        // Same as tab 1, but for reports with complete 1 and using a different row layout.
	        aiList = Entity.query(IA.class).where(Query.eql("complete", 1)).execute200OrderByIdDesc();
	         
	        for (IA ai : aiList) {
	        	cursor.newRow().add(ai.getId()).
		        	add(ai.getDate()).
		        	add(ai.getTitle()).
		        	add(ai.getLocation()).
		        	add(ai.getConclusion()).
		        	add(ai.getDate());
			}
	        adapter.changeCursor(cursor);
		}
	}
	
	/**
	 * Starts IAActivity with the position as the index extra, or shows the settings dialog when
	 * setup has not been done.
	 */
	private void open(int position){
		if (!sph.alreadySetup()){
			this.showSettingsDialog();
			return;
		}
		
		Intent intent = new Intent(getActivity(), IAActivity.class);
		intent.putExtra("index", position);
        getActivity().startActivity(intent);
	}
	
    /**
     * Adds per-row behavior on top of the cursor binding: tab-specific styling, edit-mode
     * controls, status icons and click handlers that capture the row position.
     */
    private class MAdapter extends ReportDragSortCursorAdapter {
        
		public MAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			mContext = context;
		}
		
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
			final View v = super.getView(position, convertView, parent);

			final View removeButton = v.findViewById(R.id.click_remove);
			final View viewV = v.findViewById(R.id.chevron);
			
			final TextView title = (TextView)v.findViewById(R.id.title);
			final View subTitle = v.findViewById(R.id.subtitle);

			ImageView sentImage = (ImageView) v.findViewById(R.id.sent);

			// Template rows show only the title from titleList, in a larger two-line style with
			// the subtitle removed.
			if (index == 0){				
				subTitle.setVisibility(View.GONE);
				title.setTextSize(16);
				title.setMaxLines(2);
				title.setPadding(16, 3, 16, 3);
				title.setText(titleList.get(position));
			}
			else{
				if (isEdit){
					removeButton.setVisibility(View.VISIBLE);
					viewV.setVisibility(View.GONE);
					
					v.setClickable(false);
				}
				else{
					removeButton.setVisibility(View.GONE);
					viewV.setVisibility(View.VISIBLE);
					
					v.setClickable(true);
				}
			}
			
			// On the finished tab with sync on, the sync icon shows upload 1 as sent and 0 as
			// waiting; any other value gets the unsent image.
			if (index == 2 && AppConfiguration.SYNC && aiList != null) {
				// if the report is from off line status
				IA report = aiList.get(position);
				ImageView sync = (ImageView) v.findViewById(R.id.sync);
				sync.setVisibility(View.VISIBLE);
				if (report.getUpload() == 1) {
					// sync
					sync.setImageResource(R.drawable.sync);
				} else if (report.getUpload() == 0) {
					// not sync yet
					sync.setImageResource(R.drawable.un_sync);
				} else {
					// no need to sync
					sync.setImageResource(R.drawable.report_unsent);
				}
			} else if (sentImage != null && aiList != null) {
				// Otherwise, in row layouts that have a sent view, the view is visible only for
				// reports with complete 2.
				IA report = aiList.get(position);
				if (report.getComplete() == 2)
					sentImage.setVisibility(View.VISIBLE);
				else
					sentImage.setVisibility(View.INVISIBLE);
			}
			
			// Deleting asks for confirmation first. The negative button carries Delete, and the
			// positive one is Cancel, which does nothing.
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		        	new AlertDialog.Builder(getActivity()).
		        	setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dlg, int sumthin) {
	                    	
	                    	// isEdit is checked again because the dialog may be answered after
	                    	// edit mode has been turned off.
	                    	if (isEdit){
		                    	// The row leaves the adapter before the database work.
		                    	// aiList.remove at the end keeps aiList aligned with the rows that
		                    	// remain.
		                    	adapter.remove(position);
		                    	adapter.notifyDataSetChanged();
		                    	
		                    	IA ia = aiList.get(position);
		                    	List<Checkpoint> checkpointList = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
		                    	
		                    	// Each checkpoint row is deleted along with its photo at FILE_PATH
		                    	// plus the image path plus .jpg. A failed file delete is only
		                    	// logged and does not stop the loop.
		                    	for(Checkpoint checkpoint : checkpointList){
		                    		checkpoint.delete();
		                    		
		                    		String mBaseFolderPath = AppConfiguration.FILE_PATH;

									String mFilePath = null;
									if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
										mFilePath = mBaseFolderPath + checkpoint.getImagePath() + ".jpg";
										File mFile = new File(mFilePath);
										try{
											mFile.delete();
										}catch(Exception e){
											Log.d("delete image", e.getMessage());
										}
									}
		                    	}
		                    	
		                    	// Signature files use the stored path without an added extension,
		                    	// matching how uploadReport reads them.
		                    	String mBaseFolderPath = AppConfiguration.FILE_PATH;
								String mFilePath = null;
								if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
									mFilePath = mBaseFolderPath + ia.getSignature1();
									File mFile = new File(mFilePath);
									try{
										mFile.delete();
									}catch(Exception e){
										Log.d("delete signature", e.getMessage());
									}
								}
								if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
									mFilePath = mBaseFolderPath + ia.getSignature2();
									File mFile = new File(mFilePath);
									try{
										mFile.delete();
									}catch(Exception e){
										Log.d("delete signature", e.getMessage());
									}
								}
		                    	
		                    	ia.delete();
		                    	aiList.remove(position);
	                    	}
	                    }
					}).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int sumthin) {
						}
					}).show();
				}
			});

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In edit mode, taps on report rows are ignored, while template rows stay
					// tappable.
					if (isEdit && index != 0) return;
					
					// The row opens only after checkLogin reports success.
					checkLogin(new LoginListener() {

						@Override
						public void onLoginSucceeded() {
							if (index != 0){
								IA ia = aiList.get(position);

								Intent intent = new Intent(getActivity(), IAActivity.class);
								intent.putExtra("ia", ia);
								
								IAEditor iaEditor2 = null;
								// A report opens with the editor whose id equals the report's
								// DbId. If none matches, only an alert is shown and IAActivity is
								// not started.
								for (int i=0; i<iaEditorList.size(); i++) {
									IAEditor iaEditor = iaEditorList.get(i);
									if (iaEditor.getId().equals(ia.getDbId())) {
										iaEditor2 = iaEditor;
										break;
									}
								}
								if (iaEditor2 != null) {
									intent.putExtra("iaEditor", iaEditor2);
						            getActivity().startActivity(intent);
									
									return;
								}
								
								AlertDialog dlg = new AlertDialog.Builder(getActivity())
					            .setTitle("The IAEditor already be deleted from portal.example")
					            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which) {
					                }
								})
								.create();
								dlg.show();
							}
							else{
								// Starting a new report from a template requires setup first, as
								// open does.
								if (!sph.alreadySetup()){
									showSettingsDialog();
									return;
								}
								Intent intent = new Intent(getActivity(), IAActivity.class);
								// The position maps straight into iaEditorList because tab 0 rows
								// were built from it in order.
								intent.putExtra("iaEditor", iaEditorList.get(position));
					            getActivity().startActivity(intent);
							}
						}
					});
				}
			});
            return v;
	    }

    }

}
