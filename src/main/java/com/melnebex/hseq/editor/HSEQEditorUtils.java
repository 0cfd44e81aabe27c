package com.melnebex.hseq.editor;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.IAEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Reads the editor definitions the server sends and QuickReportsFragment caches in preferences:
 * "HSEQEditor" (readTypes) is an array of report types
 * [{"id":"361","labels":[...],"fields":[{"db_id":"t2","is_mandatory":"1","labels":[...],
 * "options":[{"id":"7","labels":[...]}]}]}], "HSEQIAEditor" (readIaTypes) an array of IA types
 * [{"id":"12","labels":[...],"checkpoints":[{"id":"40","texts":[...]}]}]. A label is
 * {"lang":"en","value":"...","comment":"...","tooltip":"..."}.
 */
public class HSEQEditorUtils {

	/**
	 * The fields of quick report form index (1..6), keyed by db_id. The form's type is the one whose
	 * id is QUICK_REPORT_TYPE_ID + index - 1, the type_id the report is sent with. Empty when the
	 * JSON is empty or holds no such type.
	 */
	public static Map<String, HSEQField> getHSEQFieldMap(String json, int index) {
		Map<String, HSEQField> map = new HashMap<String, HSEQField>();
		JsonArray types = parseArray(json);
		if (types == null) {
			return map;
		}

		String typeId = String.valueOf(AppConfiguration.QUICK_REPORT_TYPE_ID + index - 1);
		Gson gson = new Gson();
		for (int i = 0; i < types.size(); i++) {
			JsonObject type = types.get(i).getAsJsonObject();
			if (!type.has("id") || !typeId.equals(type.get("id").getAsString()) || !type.has("fields")) {
				continue;
			}
			JsonArray fields = type.getAsJsonArray("fields");
			for (int j = 0; j < fields.size(); j++) {
				HSEQField field = gson.fromJson(fields.get(j), HSEQField.class);
				map.put(field.getDb_id(), field);
			}
		}
		return map;
	}

	/**
	 * The IA types in the order the server lists them. Empty when nothing is cached yet.
	 */
	public static List<IAEditor> getIAEditorMap(String json) {
		List<IAEditor> list = new ArrayList<IAEditor>();
		JsonArray types = parseArray(json);
		if (types == null) {
			return list;
		}

		Gson gson = new Gson();
		for (int i = 0; i < types.size(); i++) {
			list.add(gson.fromJson(types.get(i), IAEditor.class));
		}
		return list;
	}

	/**
	 * The label in the app's language (the stored language setting, else the current locale); else
	 * the English one; else the first. An empty label when there are none, so callers can always
	 * read its texts.
	 */
	public static HSEQLabel getLanguageLabelByLabels(Context context, List<HSEQLabel> labels) {
		if (labels == null || labels.size() == 0) {
			return new HSEQLabel();
		}

		String lang = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.LANGUAGE);
		if (lang == null || lang.length() == 0) {
			lang = context.getResources().getConfiguration().locale.getLanguage();
		}

		HSEQLabel english = null;
		for (HSEQLabel label : labels) {
			if (lang.equalsIgnoreCase(label.getLang())) {
				return label;
			}
			if (english == null && "en".equalsIgnoreCase(label.getLang())) {
				english = label;
			}
		}
		return english != null ? english : labels.get(0);
	}

	private static JsonArray parseArray(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			JsonElement el = new JsonParser().parse(json);
			return el.isJsonArray() ? el.getAsJsonArray() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
