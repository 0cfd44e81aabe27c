/*
 * Part of the ORMDroid stand-in (the library is not served): maps an Entity class to its table. The
 * table is named after the class, with one column per public instance field (int, long, short,
 * boolean, double, float, String, Date), the field marked @Column(primaryKey = true) being the
 * INTEGER PRIMARY KEY AUTOINCREMENT. The table is created on first use in each database that
 * ORMDroidApplication opens.
 */
package com.roscopeco.ormdroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EntityMapping {

	private static final Map<Class<?>, EntityMapping> sMappings = new HashMap<Class<?>, EntityMapping>();

	final String table;
	final List<Field> fields = new ArrayList<Field>();
	Field pk;
	private SQLiteDatabase mCreatedIn;

	static synchronized EntityMapping of(Class<?> clz) {
		EntityMapping m = sMappings.get(clz);
		if (m == null) {
			m = new EntityMapping(clz);
			sMappings.put(clz, m);
		}
		SQLiteDatabase db = m.db();
		if (m.mCreatedIn != db) {
			m.create(db);
			m.mCreatedIn = db;
		}
		return m;
	}

	private EntityMapping(Class<?> clz) {
		table = clz.getSimpleName();
		for (Field f : clz.getFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)) {
				continue;
			}
			Column c = f.getAnnotation(Column.class);
			if (c != null && c.primaryKey()) {
				pk = f;
			}
			fields.add(f);
		}
	}

	static String quote(String name) {
		return "\"" + name + "\"";
	}

	private void create(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quote(table) + " (");
		for (int i = 0; i < fields.size(); i++) {
			Field f = fields.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(quote(f.getName())).append(' ');
			sql.append(f == pk ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(f.getType()));
		}
		db.execSQL(sql.append(")").toString());
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == double.class || t == float.class || t == Double.class || t == Float.class) {
			return "REAL";
		}
		return "INTEGER";
	}

	SQLiteDatabase db() {
		return ORMDroidApplication.getDefaultDatabase();
	}

	long getId(Object o) {
		try {
			return ((Number) pk.get(o)).longValue();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	void setId(Object o, long id) {
		try {
			if (pk.getType() == long.class || pk.getType() == Long.class) {
				pk.set(o, id);
			} else {
				pk.set(o, (int) id);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	ContentValues values(Object o) {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : fields) {
				Object v = f.get(o);
				String col = quote(f.getName());
				if (v == null) {
					cv.putNull(col);
				} else if (v instanceof Boolean) {
					cv.put(col, ((Boolean) v) ? 1 : 0);
				} else if (v instanceof Double || v instanceof Float) {
					cv.put(col, ((Number) v).doubleValue());
				} else if (v instanceof Number) {
					cv.put(col, ((Number) v).longValue());
				} else if (v instanceof Date) {
					cv.put(col, ((Date) v).getTime());
				} else {
					cv.put(col, v.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return cv;
	}

	<T> T load(Class<T> clz, Cursor c) {
		try {
			T o = clz.newInstance();
			for (Field f : fields) {
				int i = c.getColumnIndex(f.getName());
				if (i < 0 || c.isNull(i)) {
					continue;
				}
				Class<?> t = f.getType();
				if (t == int.class || t == Integer.class) {
					f.set(o, c.getInt(i));
				} else if (t == long.class || t == Long.class) {
					f.set(o, c.getLong(i));
				} else if (t == short.class || t == Short.class) {
					f.set(o, c.getShort(i));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(o, c.getInt(i) != 0);
				} else if (t == double.class || t == Double.class) {
					f.set(o, c.getDouble(i));
				} else if (t == float.class || t == Float.class) {
					f.set(o, c.getFloat(i));
				} else if (t == Date.class) {
					f.set(o, new Date(c.getLong(i)));
				} else {
					f.set(o, c.getString(i));
				}
			}
			return o;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
