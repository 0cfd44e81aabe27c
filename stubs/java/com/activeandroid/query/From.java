/*
 * Stand-in for ActiveAndroid's From (the library is not served): the body of a Select or Delete.
 * where() clauses are kept as written (joined by AND) with their arguments bound as parameters;
 * execute() gives all rows (or, for a Delete, removes them and gives null), executeSingle() the first
 * row or null.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class From {

	private final Class<? extends Model> mType;
	private final boolean mDelete;
	private String mWhere;
	private final List<String> mArgs = new ArrayList<String>();
	private String mOrderBy;

	From(Class<? extends Model> type, boolean delete) {
		mType = type;
		mDelete = delete;
	}

	public From where(String clause, Object... args) {
		mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
		for (Object arg : args) {
			if (arg instanceof Boolean) {
				arg = ((Boolean) arg) ? 1 : 0;
			} else if (arg instanceof Date) {
				arg = ((Date) arg).getTime();
			} else if (arg instanceof Model) {
				arg = ((Model) arg).getId();
			}
			mArgs.add(String.valueOf(arg));
		}
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	public <T extends Model> List<T> execute() {
		return run(null);
	}

	public <T extends Model> T executeSingle() {
		List<T> list = run("1");
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	private <T extends Model> List<T> run(String limit) {
		TableInfo info = TableInfo.of(mType);
		String[] args = mArgs.toArray(new String[mArgs.size()]);
		if (mDelete) {
			ActiveAndroid.getDatabase().delete(info.getTableName(), mWhere, args);
			ActiveAndroid.forget(mType);
			return null;
		}
		List<T> list = new ArrayList<T>();
		Cursor c = ActiveAndroid.getDatabase().query(info.getTableName(), null, mWhere, args, null,
				null, mOrderBy, limit);
		try {
			while (c.moveToNext()) {
				T model = info.load(mType, c);
				list.add(model);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
