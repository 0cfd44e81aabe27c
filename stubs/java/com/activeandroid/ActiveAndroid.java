/*
 * Stand-in for ActiveAndroid's ActiveAndroid (the library is not served): holds the SQLite database
 * that every Model is stored in. initialize(Context) opens it; a later call (a new Application, as
 * Robolectric makes for every test) closes the old handle and opens the new context's database.
 * It also keeps the models loaded or saved, one object per row, so that loading a row again gives
 * the object already held (refreshed): a change saved on one screen shows wherever the row is held
 * (NewsDetailsActivity marks an event read, and the news list's unread dot goes on return).
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public final class ActiveAndroid {

	private static SQLiteOpenHelper sHelper;
	private static final Map<String, Model> sModels = new HashMap<String, Model>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		if (sHelper != null) {
			sHelper.close();
		}
		sModels.clear();
		sHelper = new SQLiteOpenHelper(context, "Application.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// tables are made by TableInfo when a model class is first used
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized SQLiteDatabase getDatabase() {
		return sHelper.getWritableDatabase();
	}

	/** The object held for this row, or null. */
	static synchronized Model held(Class<?> type, long id) {
		return sModels.get(type.getName() + ":" + id);
	}

	/** Holds the model as its row's object, or (model null) forgets the row. */
	static synchronized void hold(Class<?> type, long id, Model model) {
		if (model == null) {
			sModels.remove(type.getName() + ":" + id);
		} else {
			sModels.put(type.getName() + ":" + id, model);
		}
	}

	/** Forgets every row of the type (after a Delete of the whole table). */
	public static synchronized void forget(Class<?> type) {
		sModels.keySet().removeIf(key -> key.startsWith(type.getName() + ":"));
	}
}
