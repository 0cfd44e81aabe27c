/*
 * Stand-in for ORMDroid's ORMDroidApplication (the library is not served): holds the SQLite database
 * that every Entity is stored in. initialize(Context) opens it; a later call (a new Application, as
 * Robolectric makes for every test) closes the old handle and opens the new context's database.
 */
package com.roscopeco.ormdroid;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ORMDroidApplication extends Application {

	private static SQLiteOpenHelper sHelper;

	public static synchronized void initialize(Context ctx) {
		if (sHelper != null) {
			sHelper.close();
		}
		sHelper = new SQLiteOpenHelper(ctx, "ormdroid.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// tables are made by EntityMapping when a class is first used
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized SQLiteDatabase getDefaultDatabase() {
		return sHelper.getWritableDatabase();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initialize(this);
	}
}
