/*
 * Builds the ordered field list for a report form, where index picks the variant. Index 3 or 6
 * uses keys t5 and t8 (the proposal text), and any other index uses t4 and t7 (the incident text).
 * For index 3 the keys run t1, t2, t3, t5, t6, t8, t9, with a receiver spinner appended only when
 * automail is enabled.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import java.util.ArrayList;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;

public class DynamicReport {

	public static ArrayList<ReportItem> getReportItemListByIndex(Context context, int index){
		ArrayList<ReportItem> reportItemList = new ArrayList<ReportItem>();
		ReportItem reportItem = null;

		reportItem = new ReportItem("Date and time",
				ReportItem.FieldTypeEnum.textfield,
				ReportItem.TextFieldTypeEnum.datetime, "t1", true);
		reportItemList.add(reportItem);
		
		// Every spinner here starts from R.array.Empty; the boolean argument is true only for
		// date, location and receiver.
		reportItem = new ReportItem("Location", ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "t2", true, R.array.Empty);
		reportItemList.add(reportItem);
		 
		reportItem = new ReportItem("Department", ReportItem.FieldTypeEnum.spinner,
				ReportItem.TextFieldTypeEnum.normal, "t3", false, R.array.Empty);
		reportItemList.add(reportItem);
		
		// Has an empty label; only its key varies with index.
		reportItem = new ReportItem("", ReportItem.FieldTypeEnum.spinner,
				ReportItem.TextFieldTypeEnum.normal, index == 3 || index == 6 ? "t5" : "t4", false,
				R.array.Empty);
		reportItemList.add(reportItem);
		
		reportItem = new ReportItem("Project/Reference", ReportItem.FieldTypeEnum.textfield, "t6", false);
		reportItemList.add(reportItem);

		if(index==3 || index == 6){
			reportItem = new ReportItem("Describe the proposal", ReportItem.FieldTypeEnum.largetext, "t8", false);
			reportItemList.add(reportItem);
		}else {
			reportItem = new ReportItem("Describe the incident", ReportItem.FieldTypeEnum.largetext, "t7", false);
			reportItemList.add(reportItem);
		} 
		 
		reportItem = new ReportItem("What did you do about it", ReportItem.FieldTypeEnum.largetext, "t9", false);
		reportItemList.add(reportItem);
		
		if(AppConfiguration.AUTOMAIL_ENABLED){
			reportItem = new ReportItem(context.getString(R.string.receiver_of_email), ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal,
							"receiver", true, R.array.Empty);
			// Marked as a receiver spinner, the only field given a spinner type here.
			reportItem.setSpinnerType(ReportItem.SpinnerTypeEnum.receiver);
			reportItemList.add(reportItem);
		}

		return reportItemList;
	}

	 
}
