/*
 * Feeds the sidebar list with the modules visible at construction time. The constructor takes the
 * shared Sidebar from DataManager, parsing and caching one itself when none is there, and copies
 * its visible modules. getView turns each module's title and icon resource names into resource ids
 * at run time, falling back to the module id for a missing title and hiding a missing icon.
 */
package com.melnebex.hseq.sidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;

import java.util.List;

import no.melnebex.hseq.ilc.R;

/**
 * Rows of the sidebar: the modules visible now (hidden tabs left out), each with its icon and
 * title. Built anew when the visible tabs change.
 */
public class SidebarAdapter extends BaseAdapter {
	private Context context;
	private List<SidebarModule> modules;

	public SidebarAdapter(Context context) {
		this.context = context;
		// Normally filled in earlier, so this is usually a lookup and not a parse.
		Sidebar sidebar = DataManager.getInstance().getSidebar();
		if (sidebar == null) {
			// Started without passing the splash screen (e.g. restored by the system).
			try {
				// parse runs synchronously on this thread and reads the asset; the result is
				// stored in DataManager so later adapters skip the read.
				sidebar = new Sidebar(context, new SidebarParser(context, null).parse());
				DataManager.getInstance().setSidebar(sidebar);
			} catch (Exception e) {
				// Any parse failure becomes an unchecked exception, so a missing or malformed
				// sidebar.json makes the constructor throw.
				throw new IllegalStateException("Sidebar modules unavailable", e);
			}
		}
		// A snapshot: visibility is computed once, so a tab change shows only in a new adapter.
		this.modules = sidebar.getVisibleModules();
	}

	@Override
	public int getCount() {
		return modules.size();
	}

	@Override
	public Object getItem(int position) {
		return modules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.sidebar_row, parent, false);

		SidebarModule module = modules.get(position);
		// Looks the title up by resource name; 0 means no such string, and the raw module id is
		// shown instead.
		int titleId = context.getResources().getIdentifier(module.getTitle(), "string", context.getPackageName());
		((TextView) row.findViewById(R.id.sidebar_row_title)).setText(titleId != 0 ? context.getString(titleId) : module.getId());

		ImageView icon = (ImageView) row.findViewById(R.id.sidebar_row_icon);
		// With null type and package, getIdentifier needs the full "package:drawable/name" form; a
		// null icon name or an unknown one gives 0.
		int iconId = module.getIcon() == null ? 0 : context.getResources().getIdentifier(module.getIcon(), null, null);
		if (iconId != 0) {
			icon.setImageResource(iconId);
			icon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so titles of rows with and
			// without icons stay aligned.
			icon.setVisibility(View.INVISIBLE);
		}
		return row;
	}
}
