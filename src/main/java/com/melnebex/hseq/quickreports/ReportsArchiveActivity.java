/*
 * Shows the stored reports in a drag-sort list and lets the user open one or, in edit mode, delete
 * one. onResume reloads the reports into reportList and a MatrixCursor in the same order, so a row
 * position indexes both. The edit button flips isEdit, which getView reads to show remove buttons
 * or chevrons. A tapped row opens its report in a screen chosen by whether it holds JSON. A
 * RES_CODE_FINISH result from that screen closes this one too.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.util.List;
import java.util.Locale;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class ReportsArchiveActivity extends BaseHSEQActivity {
	private ReportDragSortCursorAdapter adapter;
	private List<Report> reportList;
	private Button editButton;
	/**
	 * Shared by the edit button, getView and the delete dialog; while true, rows show remove
	 * buttons and row taps do nothing.
	 */
	private boolean isEdit = false;
	/**
	 * Request code for the report screens; onActivityResult only reacts to results that carry it.
	 */
	private final int REQ_CODE = 101;
	/**
	 * Result code a report screen returns to close this archive as well.
	 */
	public static final int RES_CODE_FINISH= 102;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_archive_list);

		findViewById(R.id.buttonBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		editButton = (Button) findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is chosen from the flag before it flips: entering edit mode shows
				// Done, leaving it shows Edit.
				if (isEdit)
					editButton.setText(R.string.Edit);
				else
					editButton.setText(R.string.Done);
				
				// The redraw requested here runs after this handler returns, so getView already
				// sees the flipped flag.
				adapter.notifyDataSetChanged();
				isEdit = !isEdit;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		String[] cols = { "name", "date", "locationStr" };
		// A new adapter is built on each resume, starting with no cursor, so changes made in an
		// opened report show on return.
		adapter = new MAdapter(this, R.layout.list_item_click_archive, null, cols, new int[] {
				R.id.title, R.id.subtitle }, 0);

		DragSortListView deleteListView = (DragSortListView) findViewById(android.R.id.list);
		deleteListView.setAdapter(adapter);

		// The _id column carries the report id, and rows are added in reportList order, so list
		// position N is reportList.get(N).
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "date", "locationStr" });
		reportList = Entity.query(Report.class).execute200OrderByIdDesc();

		for (Report report : reportList) {
			cursor.newRow().add(report.getId()).add(report.getType()).add(report.getDate()).add(report.getLocationStr()); 
		}
		adapter.changeCursor(cursor);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SharedPreferencesHelper sph = new SharedPreferencesHelper(ReportsArchiveActivity.this);
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		if (lang == null || lang.length() < 1)
			lang = Locale.ENGLISH.getLanguage();
		LanguageUtil.setDefaultLocale(this, lang);
		// Re-runs onCreate so the layout is inflated again with strings from the new locale and
		// the button listeners are set on the new views; the new list gets the adapter again.
		onCreate(null);
		((DragSortListView) findViewById(android.R.id.list)).setAdapter(adapter);
	}
	

	/**
	 * Adds tap handling, edit-mode controls and status icons on top of the bound text, all set
	 * again on every getView because row views are reused.
	 */
	private class MAdapter extends ReportDragSortCursorAdapter {
		public MAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			mContext = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			View removeButton = v.findViewById(R.id.click_remove);
			View chevronView = v.findViewById(R.id.chevron);
			ImageView imageViewSend = (ImageView) v.findViewById(R.id.sentImageView);
			
			// position is captured for this call, and the listener is replaced whenever the row
			// view is reused for another row.
			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (!isEdit) {
						Report report = reportList.get(position);
						// ContentActivity stores no JSON; each report opens in the screen that wrote it.
						Intent i = new Intent(ReportsArchiveActivity.this, report.getJson() == null
								? ContentActivity.class : QuickReportActivity.class);
						i.putExtra("report", report);
						startActivityForResult(i, REQ_CODE);
					}
				}
			});
			
			if (isEdit) {
				removeButton.setVisibility(View.VISIBLE);
				chevronView.setVisibility(View.GONE);
				v.setClickable(false);
			} else {
				removeButton.setVisibility(View.GONE);
				chevronView.setVisibility(View.VISIBLE);
				v.setClickable(true);
			}
			
			//Start sync code
			ImageView syncIV = (ImageView)v.findViewById(R.id.sync);
			Report report = reportList.get(position);
			// With sync on, the icon shows upload state (1 gives sync, 2 gives un_sync, any other
			// value inprogress) and the sent icon is hidden; otherwise only the sent or unsent
			// icon is set.
			if (AppConfiguration.SYNC){
				syncIV.setVisibility(View.VISIBLE);
				if (report.getUpload() == 1 ){
					syncIV.setImageResource(R.drawable.sync);
				}else if (report.getUpload() == 2){
					syncIV.setImageResource(R.drawable.un_sync);
				}else {
					syncIV.setImageResource(R.drawable.inprogress);
				}
				
				imageViewSend.setVisibility(View.GONE);
			}else {
				imageViewSend.setImageDrawable(
						reportList.get(position).isSent() ? 
								getResources().getDrawable(R.drawable.report_sent):
									getResources().getDrawable(R.drawable.report_unsent));
			}
//			End sync code
			
			removeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ReportsArchiveActivity.this)
				    .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dlg, int sumthin) {
							// Checked again because edit mode may have been left while the dialog
							// was open.
							if (isEdit) {
								adapter.remove(position);
								adapter.notifyDataSetChanged();
								// Read before reportList.remove so the same position still names
								// the deleted report; removing from both the adapter and
								// reportList keeps row positions matching list indexes.
								Report report = reportList.get(position);
								report.delete();
								reportList.remove(position);
							}
				        }
				    })
				    .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dlg, int sumthin) {
				        }
				    })
				    .show();
					
				}
			});
			return v;
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A report screen returning RES_CODE_FINISH closes the archive as well.
		if(requestCode == REQ_CODE && resultCode == RES_CODE_FINISH){
			finish();
		}
	}

}
