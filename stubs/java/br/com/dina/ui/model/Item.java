/*
 * Stand-in for UITableView's row model (br.com.dina.ui, the library is not served): a title and an
 * optional summary line, written from this project's calls.
 */
package br.com.dina.ui.model;

public class Item {

	private String title;
	private String summary;

	public Item(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
