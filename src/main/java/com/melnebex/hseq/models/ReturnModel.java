package com.melnebex.hseq.models;

/**
 * The server's JSON reply, read with Gson: ret ("ok" on success), code ("0" on success) and the id
 * the server gave a stored report. Not stored in the database.
 */
public class ReturnModel {

	private String ret;
	private String code;
	private String id;

	public String getRet() {
		return ret;
	}

	public String getCode() {
		return code;
	}

	public String getId() {
		return id;
	}
}
