/*
 * Stand-in for ActiveAndroid's Application (the library is not served): the app's Application
 * class (android:name in the manifest). onCreate gives both stored-data libraries their context:
 * ActiveAndroid.initialize and ORMDroidApplication.initialize, so each new Application (Robolectric
 * makes one per test) reopens their databases.
 */
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;
import com.roscopeco.ormdroid.ORMDroidApplication;

public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
		ORMDroidApplication.initialize(this);
	}
}
