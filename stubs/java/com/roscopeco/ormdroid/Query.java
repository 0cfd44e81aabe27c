/*
 * Stand-in for ORMDroid's Query (the library is not served), plus the project's own query methods:
 * builds a SELECT on an Entity's table with the values bound as parameters.
 * execute() gives the first row (or null), executeMulti() all rows; execute200OrderByIdDesc() the
 * newest 200 rows; executeOrderBySort(sjaId) the risks of one SJA and
 * executeCheckpointOrderBySort(iaId) the checkpoints of one IA, both in ascending sort order.
 */
package com.roscopeco.ormdroid;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Query<T extends Entity> {

	/** One condition with its bound value. */
	public static class SQLExpression {
		final String sql;
		final Object value;

		SQLExpression(String sql, Object value) {
			this.sql = sql;
			this.value = value;
		}
	}

	private final Class<T> mClass;
	private String mWhere;
	private final List<String> mArgs = new ArrayList<String>();
	private String mOrderBy;
	private String mLimit;

	Query(Class<T> clz) {
		mClass = clz;
	}

	public static SQLExpression eql(String column, Object value) {
		return new SQLExpression(EntityMapping.quote(column) + " = ?", value);
	}

	public static SQLExpression geq(String column, Object value) {
		return new SQLExpression(EntityMapping.quote(column) + " >= ?", value);
	}

	public Query<T> where(SQLExpression expr) {
		mWhere = mWhere == null ? expr.sql : "(" + mWhere + ") AND " + expr.sql;
		Object v = expr.value;
		if (v instanceof Boolean) {
			v = ((Boolean) v) ? 1 : 0;
		} else if (v instanceof Date) {
			v = ((Date) v).getTime();
		}
		mArgs.add(String.valueOf(v));
		return this;
	}

	public Query<T> orderBy(String... columns) {
		mOrderBy = TextUtils.join(", ", columns);
		return this;
	}

	public T execute() {
		mLimit = "1";
		List<T> list = executeMulti();
		return list.isEmpty() ? null : list.get(0);
	}

	public List<T> executeMulti() {
		EntityMapping m = EntityMapping.of(mClass);
		List<T> list = new ArrayList<T>();
		Cursor c = m.db().query(EntityMapping.quote(m.table), null, mWhere,
				mArgs.toArray(new String[mArgs.size()]), null, null, mOrderBy, mLimit);
		try {
			while (c.moveToNext()) {
				T o = m.load(mClass, c);
				o.loaded();
				list.add(o);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public List<T> execute200OrderByIdDesc() {
		mOrderBy = EntityMapping.quote(EntityMapping.of(mClass).pk.getName()) + " DESC";
		mLimit = "200";
		return executeMulti();
	}

	public List<T> executeOrderBySort(int sjaId) {
		where(eql("sja_id", sjaId));
		mOrderBy = "\"sort\" ASC";
		return executeMulti();
	}

	public List<T> executeCheckpointOrderBySort(int iaId) {
		where(eql("ai_id", iaId));
		mOrderBy = "\"sort\" ASC";
		return executeMulti();
	}
}
