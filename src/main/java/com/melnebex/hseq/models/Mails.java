package com.melnebex.hseq.models;

/**
 * One receiver from the server's address list (JSON: {"setting_id":..,"full_name":..,"email":..}),
 * read with Gson; not stored in the database.
 */
public class Mails {

	private String setting_id;
	private String full_name;
	private String email;

	public String getSetting_id() {
		return setting_id;
	}

	public void setSetting_id(String setting_id) {
		this.setting_id = setting_id;
	}

	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
