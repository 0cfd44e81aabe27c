/*
 * Stand-in for ORMDroid's Entity (the library is not served): base of the stored models. save()
 * inserts a transient (new) object and gives its primary key the id SQLite assigns, or updates the
 * stored row of a loaded one; delete() removes the row; query(Class) starts a Query.
 * The base class is not Serializable, so an object read back from an Intent is transient again
 * until setTransient(false) is called.
 */
package com.roscopeco.ormdroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Entity {

	private boolean mTransient = true;

	public static <T extends Entity> Query<T> query(Class<T> clz) {
		return new Query<T>(clz);
	}

	public void setTransient(boolean isTransient) {
		mTransient = isTransient;
	}

	void loaded() {
		mTransient = false;
	}

	/** Stores this object and returns its primary key. */
	public int save() {
		EntityMapping m = EntityMapping.of(getClass());
		SQLiteDatabase db = m.db();
		ContentValues cv = m.values(this);
		long id = m.getId(this);
		if (mTransient || db.update(EntityMapping.quote(m.table), cv,
				EntityMapping.quote(m.pk.getName()) + " = ?", new String[] { String.valueOf(id) }) == 0) {
			if (id == 0) {
				cv.remove(EntityMapping.quote(m.pk.getName()));
			}
			long row = db.insertWithOnConflict(EntityMapping.quote(m.table), null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
			if (id == 0) {
				m.setId(this, row);
			}
		}
		mTransient = false;
		return (int) m.getId(this);
	}

	public void delete() {
		EntityMapping m = EntityMapping.of(getClass());
		m.db().delete(EntityMapping.quote(m.table), EntityMapping.quote(m.pk.getName()) + " = ?",
				new String[] { String.valueOf(m.getId(this)) });
		mTransient = true;
	}
}
