/*
 * Filters the parsed sidebar module list for display. getVisibleModules walks the modules in their
 * given order and keeps each one that passes three checks: its tab is not switched off, it is not
 * the timesheets tab while timesheets are disabled, and it is offered in the stored language.
 * Nothing is cached, so a changed setting shows on the next call.
 */
package com.melnebex.hseq.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The parsed sidebar modules. The visible ones are worked out on each call from the
 * visible-tab settings (TabChoiceDialog), the stored language and the app configuration.
 */
public class Sidebar {
	private Context context;
	private List<SidebarModule> modules;

	public Sidebar(Context context, List<SidebarModule> modules) {
		// Only the application context is kept, so holding a Sidebar does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		this.modules = modules;
	}

	public List<SidebarModule> getVisibleModules() {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		List<SidebarModule> visible = new ArrayList<SidebarModule>();
		for (SidebarModule module : modules) {
			// A module without a tab key is never hidden here; one with a key is hidden only when
			// its stored boolean is false, and a missing setting counts as true (shown).
			if (module.getTabKey() != null && !sph.getBoolean(module.getTabKey(), true))
				continue;
			if (SharedPreferencesHelper.TAB_TIMESHEETS.equals(module.getTabKey())
					&& !AppConfiguration.TIMESHEETS_ENABLED)
				continue;
			if (!offeredIn(module, lang))
				continue;
			visible.add(module);
		}
		return visible;
	}

	private static boolean offeredIn(SidebarModule module, String lang) {
		// An empty list means every language. Matching ignores case, so "NO" matches "no"; a null
		// stored language matches no listed language.
		if (module.getLanguages().length == 0)
			return true;
		for (String l : module.getLanguages()) {
			if (l.equalsIgnoreCase(lang))
				return true;
		}
		return false;
	}
}
