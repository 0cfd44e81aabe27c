/*
 * Part of the ActiveAndroid stand-in (the library is not served): maps a Model class to its table,
 * named by @Table (else the class name), with the "Id" key column and one column per public instance
 * field (int, long, boolean, double, String, Date) under the field's name. The table is created on
 * first use in each database that ActiveAndroid opens.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TableInfo {

	private static final Map<Class<?>, TableInfo> sInfos = new HashMap<Class<?>, TableInfo>();

	private final String mTableName;
	private final Map<String, Field> mColumns = new LinkedHashMap<String, Field>();
	private SQLiteDatabase mCreatedIn;

	public static synchronized TableInfo of(Class<?> type) {
		TableInfo info = sInfos.get(type);
		if (info == null) {
			info = new TableInfo(type);
			sInfos.put(type, info);
		}
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		if (info.mCreatedIn != db) {
			info.create(db);
			info.mCreatedIn = db;
		}
		return info;
	}

	private TableInfo(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		mTableName = table != null ? table.name() : type.getSimpleName();
		// Columns here are every public field that is not static, final or transient, named after
		// the field. ActiveAndroid instead stores only fields marked with its @Column annotation,
		// of any visibility, under the name that annotation gives or else the field's name. So an
		// unmarked public field gets a column in this stub, and a private marked field does not.
		for (Field f : type.getFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)) {
				continue;
			}
			mColumns.put(f.getName(), f);
		}
	}

	static String quote(String name) {
		return "\"" + name + "\"";
	}

	public String getTableName() {
		return quote(mTableName);
	}

	private void create(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quote(mTableName)
				+ " (\"Id\" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Map.Entry<String, Field> e : mColumns.entrySet()) {
			Class<?> t = e.getValue().getType();
			sql.append(", ").append(quote(e.getKey())).append(t == String.class ? " TEXT"
					: t == double.class || t == Double.class || t == float.class || t == Float.class ? " REAL"
					: " INTEGER");
		}
		db.execSQL(sql.append(")").toString());
	}

	ContentValues values(Model model) {
		ContentValues cv = new ContentValues();
		try {
			for (Map.Entry<String, Field> e : mColumns.entrySet()) {
				String col = quote(e.getKey());
				Object v = e.getValue().get(model);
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

	/** The model of the cursor's current row: the object held for that row, refreshed, or a new one. */
	public <T extends Model> T load(Class<?> type, Cursor c) {
		try {
			long id = c.getLong(c.getColumnIndex("Id"));
			@SuppressWarnings("unchecked")
			T model = (T) ActiveAndroid.held(type, id);
			if (model == null) {
				model = (T) type.newInstance();
				model.setId(id);
				ActiveAndroid.hold(type, id, model);
			}
			for (Map.Entry<String, Field> e : mColumns.entrySet()) {
				int i = c.getColumnIndex(e.getKey());
				if (i < 0) {
					continue;
				}
				if (c.isNull(i)) {
					if (!e.getValue().getType().isPrimitive()) {
						e.getValue().set(model, null);
					}
					continue;
				}
				Field f = e.getValue();
				Class<?> t = f.getType();
				if (t == int.class || t == Integer.class) {
					f.set(model, c.getInt(i));
				} else if (t == long.class || t == Long.class) {
					f.set(model, c.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(model, c.getInt(i) != 0);
				} else if (t == double.class || t == Double.class) {
					f.set(model, c.getDouble(i));
				} else if (t == float.class || t == Float.class) {
					f.set(model, c.getFloat(i));
				} else if (t == Date.class) {
					f.set(model, new Date(c.getLong(i)));
				} else {
					f.set(model, c.getString(i));
				}
			}
			return model;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
