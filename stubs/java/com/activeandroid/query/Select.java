/*
 * Stand-in for ActiveAndroid's Select (the library is not served): new Select().from(X.class) starts
 * a query on a model's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

	public From from(Class<? extends Model> table) {
		return new From(table, false);
	}
}
