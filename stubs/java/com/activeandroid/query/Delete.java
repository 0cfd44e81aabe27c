/*
 * Stand-in for ActiveAndroid's Delete (the library is not served): new Delete().from(X.class)
 * [.where(...)].execute() deletes a model's rows.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

	public From from(Class<? extends Model> table) {
		return new From(table, true);
	}
}
