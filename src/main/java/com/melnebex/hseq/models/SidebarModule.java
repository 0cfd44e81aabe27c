package com.melnebex.hseq.models;

/**
 * One entry of the sidebar, as listed in the module list (assets/sidebar.json): its id, the
 * names of its title string and icon, the fragment class it opens (none for a link such as
 * DOCUMENTS_DRIVE), the preference key of its visible-tab setting (if it can be hidden) and the
 * languages it is offered in (all when empty).
 */
public class SidebarModule {
	private String id;
	private String title;
	private String icon;
	private String className;
	private String tabKey;
	private String[] languages;

	public SidebarModule(String id, String title, String icon, String className, String tabKey,
			String[] languages) {
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.className = className;
		this.tabKey = tabKey;
		this.languages = languages;
	}

	public String getId() {
		return id;
	}

	/** Name of the string resource holding the title. */
	public String getTitle() {
		return title;
	}

	/** Name of the drawable, "package:drawable/name". */
	public String getIcon() {
		return icon;
	}

	/** The fragment to open, or null. */
	public String getClassName() {
		return className;
	}

	/** SharedPreferencesHelper key of the visible-tab setting, or null when always shown. */
	public String getTabKey() {
		return tabKey;
	}

	/** Languages the module is offered in; empty means all. */
	public String[] getLanguages() {
		return languages;
	}
}
