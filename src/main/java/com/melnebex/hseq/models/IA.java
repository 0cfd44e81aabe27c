/*
 * Holds one inspection or audit as a persisted record: public fields carry the header texts, the
 * two signatures, the chosen receiver and two status flags, and saving and loading go through the
 * ormdroid Entity base class. Every field except id has a getter and a setter, and callers may
 * also use the fields directly. The receiver is described three ways at once (list index, setting
 * id, e-mail address), so code that changes one of them keeps the others in step itself.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * An inspection or audit, persisted through ormdroid; its answers are Checkpoint rows with
 * ai_id = id. dbId, title and comment (help HTML) come from the editor template. complete: 0 in
 * progress, 1 completed. upload: -1 not sent, 0 kept for a later upload, 1 sent to the server.
 */
public class IA extends Entity implements Serializable {

	/**
	 * Fixed serialization version: an IA passed whole between screens reads back under this
	 * number, so changing fields without it can leave missing fields at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * ormdroid uses id as the primary key; there is no setter, so it changes only through the
	 * mapping or direct field access.
	 */
	@Column(primaryKey = true)
	public int id;
	public String dbId;
	public String title;
	public String comment;
	public String date;
	public String name;
	public String parti;
	public String company;
	public String location;
	public String conclusion;
	public String signature1;
	public String signature2;
	/**
	 * Only the index has a default (0, the first receiver); settingIdReceiver and
	 * emailAddressReceiver stay null until set.
	 */
	public int indexOfReceiver = 0;
	public String settingIdReceiver;
	public String emailAddressReceiver;
	/**
	 * A new IA starts in progress (0).
	 */
	public int complete = 0;
	/**
	 * A new IA starts as not sent (-1), which is distinct from 0, kept for a later upload.
	 */
	public int upload = -1;

	public IA() {
		super();
	}

	public int getId() {
		return id;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParti() {
		return parti;
	}

	public void setParti(String parti) {
		this.parti = parti;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getConclusion() {
		return conclusion;
	}

	public void setConclusion(String conclusion) {
		this.conclusion = conclusion;
	}

	public String getSignature1() {
		return signature1;
	}

	public void setSignature1(String signature1) {
		this.signature1 = signature1;
	}

	public String getSignature2() {
		return signature2;
	}

	public void setSignature2(String signature2) {
		this.signature2 = signature2;
	}

	public int getIndexOfReceiver() {
		return indexOfReceiver;
	}

	public void setIndexOfReceiver(int indexOfReceiver) {
		this.indexOfReceiver = indexOfReceiver;
	}

	public String getSettingIdReceiver() {
		return settingIdReceiver;
	}

	public void setSettingIdReceiver(String settingIdReceiver) {
		this.settingIdReceiver = settingIdReceiver;
	}

	public String getEmailAddressReceiver() {
		return emailAddressReceiver;
	}

	public void setEmailAddressReceiver(String emailAddressReceiver) {
		this.emailAddressReceiver = emailAddressReceiver;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	public int getUpload() {
		return upload;
	}

	public void setUpload(int upload) {
		this.upload = upload;
	}
}
