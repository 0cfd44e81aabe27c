/*
 * A serializable ormdroid entity holding one checklist record: header text fields, a numeric
 * isTotal choice, a conclusion, two signatures, and the complete and upload status ints. The attr1
 * marker "QRA" changes which fields isFinished demands. The two checks differ in scope: isFinished
 * validates the whole record, while isCompleted looks only at isTotal, conclusion and signature1.
 * Both treat a string as filled only when it is non-null and not blank after trimming.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

public class SJA extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * ormdroid uses this column as the primary key for the stored row.
	 */
	@Column(primaryKey = true)
	public int id;
	public String date; 
	public String name;
	public String parti;
	public String projectName;
	public String location; //posisjon
	public String mainTask; //hovedoppgave
	/**
	 * The default of 2 already passes the isTotal > 0 test in isFinished and isCompleted; only 0
	 * or a negative value fails it.
	 */
	public int isTotal = 2;
	public String conclusion;
	public String signature1;
	public String signature2;
	public String attr1; //used to mark checksheets created from QRA
	public int complete = 0;//1 if the checklist is completed
	public int upload = -1;//used for uploading
	
	public int getUpload() {
		return upload;
	}

	public void setUpload(int upload) {
		this.upload = upload;
	}
	
	public void setQRA(){
		this.attr1 = "QRA";
	}
	
	/**
	 * The test is null-safe and case-sensitive, so only the exact string "QRA" written by setQRA
	 * counts.
	 */
	public boolean isQRA(){
		return (attr1 != null) && attr1.equals("QRA");
	}
	
	public SJA(){
		super();
		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMainTask() {
		return mainTask;
	}

	public void setMainTask(String mainTask) {
		this.mainTask = mainTask;
	}

	public int getIsTotal() {
		return isTotal;
	}

	public void setIsTotal(int isTotal) {
		this.isTotal = isTotal;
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

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}
	
	/**
	 * Every required string must be non-null and non-blank after trim(), and isTotal must be
	 * positive; for example, a location of "  " makes an unmarked record unfinished.
	 */
	public boolean isFinished() {
		if (!isQRA()) {
			return date != null && !date.trim().equals("") && 
					name != null && !name.trim().equals("") && 
					projectName != null && !projectName.trim().equals("") && 
					location != null && !location.trim().equals("") && 
					mainTask != null && !mainTask.trim().equals("") && 
					isTotal > 0 && 
					conclusion != null && !conclusion.trim().equals("") &&
					signature1 != null && !signature1.trim().equals("");
		} else {
			// QRA-marked records skip the location and mainTask checks, so a record with only
			// date, name, projectName, isTotal, conclusion and signature1 filled returns true.
			return date != null && !date.trim().equals("") && 
					name != null && !name.trim().equals("") && 
					projectName != null && !projectName.trim().equals("") && 
					isTotal > 0 &&
					conclusion != null && !conclusion.trim().equals("") &&
					signature1 != null && !signature1.trim().equals("");
		}
	}
	
	/**
	 * The complete field and the header fields are not consulted, so this can be true while
	 * isFinished is false, such as when date is empty.
	 */
	public boolean isCompleted() {
		return isTotal > 0 && 
				conclusion != null && !conclusion.trim().equals("") && 
				signature1 != null && !signature1.trim().equals("");
	}

}
