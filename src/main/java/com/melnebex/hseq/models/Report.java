/*
 * Holds one quick report as a persisted record that screens also pass around whole. Plain public
 * fields carry the chosen form, the text fields, up to three photo names, the serialized form and
 * the receiver, plus two status flags. Most fields have a getter and a setter. sent is instead
 * read through isSent and changed through setSent and setInProgress, id has only a getter, and
 * receiverMail and receiverMailIndex have only setters. Saving and loading go through the ormdroid
 * Entity base class.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * A quick report, persisted through ormdroid and passed between screens as a Serializable extra.
 * indexOfReport is the report form (1-based), json the filled-in form fields, imagePath1..3 the
 * archived photo names (without ".jpg"). upload: 0 not sent, 1 sent to the server, 2 waiting to be
 * sent. sent: 1 once the report was sent (mail or server), 0 while in progress.
 */
public class Report extends Entity implements Serializable {

	/**
	 * Fixed serialization version for the Serializable extra; changing the fields without it can
	 * make old serialized reports read back with fields at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * ormdroid uses id as the primary key; with no setter it changes only through the mapping or
	 * direct field access.
	 */
	@Column(primaryKey = true)
	public int id;
	/**
	 * 1-based, so the first form is 1 and 0 means no form was chosen yet.
	 */
	public int indexOfReport;
	public String type;
	public String date;
	public String projectName;
	public String department;
	public String desc;
	public String doIt;
	/**
	 * The location is kept both as an int (location) and as text (locationStr); the setters do not
	 * keep the two in step.
	 */
	public int location;
	public String locationStr;
	public int typeOfIncident;
	public String imagePath1;
	public String imagePath2;
	public String imagePath3;
	public String json;
	/**
	 * The receiver is recorded four ways (display text, list index, setting id, address); each has
	 * its own setter and none updates the others.
	 */
	public String receiverMail;
	public int receiverMailIndex;
	public String receiverMailSettingId;
	public String receiverMailAddress;
	/**
	 * A new report starts in progress (0) and not sent to the server (0).
	 */
	public int sent = 0;
	public int upload = 0;

	public Report() {
		super();
	}

	public int getId() {
		return id;
	}

	public int getIndexOfReport() {
		return indexOfReport;
	}

	public void setIndexOfReport(int indexOfReport) {
		this.indexOfReport = indexOfReport;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDoIt() {
		return doIt;
	}

	public void setDoIt(String doIt) {
		this.doIt = doIt;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public String getLocationStr() {
		return locationStr;
	}

	public void setLocationStr(String locationStr) {
		this.locationStr = locationStr;
	}

	public int getTypeOfIncident() {
		return typeOfIncident;
	}

	public void setTypeOfIncident(int typeOfIncident) {
		this.typeOfIncident = typeOfIncident;
	}

	public String getImagePath1() {
		return imagePath1;
	}

	public void setImagePath1(String imagePath1) {
		this.imagePath1 = imagePath1;
	}

	public String getImagePath2() {
		return imagePath2;
	}

	public void setImagePath2(String imagePath2) {
		this.imagePath2 = imagePath2;
	}

	public String getImagePath3() {
		return imagePath3;
	}

	public void setImagePath3(String imagePath3) {
		this.imagePath3 = imagePath3;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public void setReceiverMail(String receiverMail) {
		this.receiverMail = receiverMail;
	}

	public void setReceiverMailIndex(int receiverMailIndex) {
		this.receiverMailIndex = receiverMailIndex;
	}

	public String getReceiverMailSettingId() {
		return receiverMailSettingId;
	}

	public void setReceiverMailSettingId(String receiverMailSettingId) {
		this.receiverMailSettingId = receiverMailSettingId;
	}

	public String getReceiverMailAddress() {
		return receiverMailAddress;
	}

	public void setReceiverMailAddress(String receiverMailAddress) {
		this.receiverMailAddress = receiverMailAddress;
	}

	public int getUpload() {
		return upload;
	}

	public void setUpload(int upload) {
		this.upload = upload;
	}

	/**
	 * Only exactly 1 counts as sent; any other stored value reads as in progress.
	 */
	public boolean isSent() {
		return sent == 1;
	}

	/**
	 * setSent and setInProgress switch sent between 1 and 0.
	 */
	public void setSent() {
		this.sent = 1;
	}

	public void setInProgress() {
		this.sent = 0;
	}
}
