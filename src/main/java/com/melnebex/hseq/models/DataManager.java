package com.melnebex.hseq.models;

/**
 * Holds the data shared by the screens for the app's lifetime: the sidebar parsed at start.
 */
public class DataManager {
	private static DataManager instance;

	private Sidebar sidebar;

	private DataManager() {
	}

	public static synchronized DataManager getInstance() {
		if (instance == null)
			instance = new DataManager();
		return instance;
	}

	public Sidebar getSidebar() {
		return sidebar;
	}

	public void setSidebar(Sidebar sidebar) {
		this.sidebar = sidebar;
	}
}
