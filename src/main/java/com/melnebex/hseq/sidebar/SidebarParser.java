/*
 * Reads the module list shipped as an asset. parse() reads the file, decodes it as UTF-8 JSON and
 * builds one SidebarModule per array entry in file order. Run as an AsyncTask, doInBackground
 * calls parse off the main thread, turning any failure into null, and onPostExecute then calls
 * parsingCompleted or parsingFailed on the main thread. SidebarAdapter calls parse() directly,
 * with no listener.
 */
package com.melnebex.hseq.sidebar;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melnebex.hseq.models.SidebarModule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the module list the app ships (assets/sidebar.json) off the main thread and hands the
 * modules, in their listed order, to the listener.
 */
public class SidebarParser extends AsyncTask<Void, Void, List<SidebarModule>> {
	public static final String MODULES_FILE = "sidebar.json";

	public interface SidebarParserListener {
		void parsingCompleted(List<SidebarModule> sidebarModules);

		void parsingFailed();
	}

	private Context context;
	private SidebarParserListener listener;

	public SidebarParser(Context context, SidebarParserListener listener) {
		// Only the application context is kept, so the task does not hold on to an activity while
		// it runs.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	@Override
	protected List<SidebarModule> doInBackground(Void... params) {
		try {
			// Any failure, from the asset read or the JSON, is logged and becomes null, which
			// onPostExecute reports as parsingFailed.
			return parse();
		} catch (Exception e) {
			Log.e("SidebarParser", "Could not read " + MODULES_FILE, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(List<SidebarModule> modules) {
		// The listener is called without a null check, so a task that is executed needs a
		// listener; calling parse() directly does not.
		if (modules != null)
			listener.parsingCompleted(modules);
		else
			listener.parsingFailed();
	}

	/**
	 * Parses the module list at once, on the calling thread.
	 */
	public List<SidebarModule> parse() throws Exception {
		InputStream in = context.getAssets().open(MODULES_FILE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the asset in 4096-byte chunks until read returns -1, so files of any size are
		// read whole.
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();

		// The top level must be a JSON array; anything else throws and counts as a parse failure.
		JSONArray array = new JSONArray(out.toString("UTF-8"));
		List<SidebarModule> modules = new ArrayList<SidebarModule>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// "languages" is optional: a missing or non-array value gives an empty array, which
			// means every language.
			JSONArray langs = o.optJSONArray("languages");
			String[] languages = new String[langs == null ? 0 : langs.length()];
			for (int j = 0; j < languages.length; j++)
				languages[j] = langs.getString(j);
			// "id" and "title" are required, and getString throws if one is missing; "icon",
			// "class" and "tab" are optional and become null when absent.
			modules.add(new SidebarModule(o.getString("id"), o.getString("title"),
					o.optString("icon", null), o.optString("class", null), o.optString("tab", null),
					languages));
		}
		return modules;
	}
}
