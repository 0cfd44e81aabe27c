/*
 * Stand-in for ActiveAndroid's ActiveAndroid (the library is not served): holds the SQLite database
 * that every Model is stored in. initialize(Context) opens it; a later call (a new Application, as
 * Robolectric makes for every test) closes the old handle and opens the new context's database.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {

	private static SQLiteOpenHelper sHelper;

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		if (sHelper != null) {
			sHelper.close();
		}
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
}
