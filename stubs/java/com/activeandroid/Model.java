/*
 * Stand-in for ActiveAndroid's Model (the library is not served): base of the stored models.
 * save() inserts a new object (and keeps the id SQLite gives it) or updates the row of a stored one;
 * delete() removes the row. Two models are equal when they are the same stored row (same class and
 * id), so a list reloaded from the table matches the objects loaded before; loading a row already
 * held gives that same object (see ActiveAndroid).
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

	private Long mId;

	public final Long getId() {
		return mId;
	}

	final void setId(long id) {
		mId = id;
	}

	public final Long save() {
		TableInfo info = TableInfo.of(getClass());
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		ContentValues cv = info.values(this);
		if (mId == null || db.update(info.getTableName(), cv, "\"Id\" = ?",
				new String[] { String.valueOf(mId) }) == 0) {
			if (mId != null) {
				cv.put("\"Id\"", mId);
			}
			mId = db.insert(info.getTableName(), null, cv);
		}
		ActiveAndroid.hold(getClass(), mId, this);
		return mId;
	}

	public final void delete() {
		ActiveAndroid.getDatabase().delete(TableInfo.of(getClass()).getTableName(), "\"Id\" = ?",
				new String[] { String.valueOf(mId) });
		if (mId != null) {
			ActiveAndroid.hold(getClass(), mId, null);
		}
		mId = null;
	}

	@Override
	public boolean equals(Object obj) {
		if (mId != null && obj != null && obj.getClass() == getClass()) {
			return mId.equals(((Model) obj).mId);
		}
		return this == obj;
	}

	@Override
	public int hashCode() {
		return mId != null ? 31 * getClass().hashCode() + mId.hashCode() : super.hashCode();
	}
}
