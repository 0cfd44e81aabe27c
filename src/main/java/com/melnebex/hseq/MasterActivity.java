/*
 * Main screen after login: a sliding-menu activity with SidebarFragment behind and one fragment in
 * mainContainer, swapped through switchToFragment. Two broadcast receivers, for "toggle" and
 * "OPEN_SETTINGS", are registered in onCreate and unregistered in onDestroy. At launch or on a new
 * intent, id/type extras show a dialog for a news event or an infopage. Without them it prompts
 * for the newest unread event, else the first unread infopage, and downloads the data if the item
 * is not stored yet. When enabled, it registers for GCM push, caching the id with the app version
 * in "gcm_prefs". startGPS and stopGPS reverse-geocode the device position to store a matching
 * country setting.
 */
package com.melnebex.hseq;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.melnebex.hseq.infopages.InfopagesFragment;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.NewsDetailsActivity;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.sidebar.SidebarFragment;
import com.melnebex.hseq.util.AppRater;
import com.melnebex.hseq.util.ReverseGeocoding;

import java.io.IOException;
import java.util.List;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

public class MasterActivity extends SlidingFragmentActivity {
	/**
	 * Receiver instances are kept so onDestroy can unregister exactly the objects registered in
	 * onCreate.
	 */
	private OpenSettingsReceiver openSettingsReceiver;
	private ToggleSidebarReceiver toggleSidebarReceiver;

	/**
	 * The fragment currently in mainContainer; switchToFragment compares its class name to decide
	 * whether to replace it.
	 */
	private Fragment currentFragment;
	private SharedPreferencesHelper sph;
	private String hseqEditorJson;

	/**
	 * Stored so stopGPS can remove the same listener that startGPS registered.
	 */
	private LocationListener locationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化sph
		sph = new SharedPreferencesHelper(this);

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.slidingmenu_shadow_width); 		// 阴影宽度
		sm.setShadowDrawable(R.drawable.shadow); 						// 阴影图片
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset); 				// 主页面保留的宽度为多少dp
		sm.setFadeDegree(0.35f); 										// 滑动时，主页面的渐变程度
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN); 		// 滑动方式

		// 设置主页面布局
		setContentView(R.layout.master_activity);
		DisplayUtils.configSystemBarTint(this);

		// 设置Sidebar布局和Frame
		setBehindContentView(R.layout.sidebar_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.sidebar_frame, new SidebarFragment()).commit();

		// Overrides the FULLSCREEN touch mode set above; the last value set is the one in effect.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		// 设置主页面Frame
		if (getIntent().hasExtra("forceSettings")) {
			currentFragment = new SettingsFragment();
		} else {
			currentFragment = new QuickReportsFragment();
		}
		// commitAllowingStateLoss lets the transaction go through even if state was already saved.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.mainContainer, currentFragment)
				.commitAllowingStateLoss();

		if (AppConfiguration.APP_RATE_ENABLED) {
			AppRater.app_launched(this);
		}

		// 注册侧边栏切换广播
		this.toggleSidebarReceiver = new ToggleSidebarReceiver();
		this.registerReceiver(this.toggleSidebarReceiver, new IntentFilter(
				"toggle"));

		// 注册打开设置广播
		this.openSettingsReceiver = new OpenSettingsReceiver();
		this.registerReceiver(this.openSettingsReceiver, new IntentFilter(
				"OPEN_SETTINGS"));

		if (AppConfiguration.PUSH_ENABLED) {
			registerPushNotification();
		}

		// 根据通知推送的信息，处理showNotification的通知
		if (getIntent().hasExtra("id") && getIntent().hasExtra("type")) {
			String id = getIntent().getStringExtra("id");

			if (getIntent().getStringExtra("type").equals("news")) {
				handleNewsNotification(id);
			} else {
				handleInfopagesNotification(id);
			}
		} else if (!handleUnreadNews()) {
			handleUnreadInfopages();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Same extras handling as onCreate, but without the unread-item fallback.
		if (intent.hasExtra("id") && intent.hasExtra("type")) {
			String id = intent.getExtras().getString("id");

			if (intent.getExtras().getString("type").equals("news")) {
				handleNewsNotification(id);
			} else {
				handleInfopagesNotification(id);
			}
		}
	}

	private boolean handleUnreadNews() {
		// Picks the newest unread event by startDate; executeSingle yields null when none match.
		Event event = new Select().from(Event.class).where("read = 0").orderBy("startDate DESC").executeSingle();

		if (event != null) {
			handleNewsNotification(event.eventId);
			return true;
		}

		return false;
	}

	private boolean handleUnreadInfopages() {
		// Picks the unread infopage with the lowest sort value.
		Infopage infopages = new Select().from(Infopage.class).where("read = 0").orderBy("sort ASC").executeSingle();

		if (infopages != null) {
			handleInfopagesNotification(infopages.infopageId);
			return true;
		}

		return false;
	}

	/**
	 * Clears notifications, then shows a non-cancelable dialog. "Later" just closes it, while
	 * "Read" opens the page if it is stored. Otherwise it downloads infopages behind a spinner and
	 * retries the lookup once, showing an error toast if the page is still missing or the download
	 * fails.
	 */
	private void handleInfopagesNotification(final String infopageId) {
		cancelNotifications();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.infopages_alert_title));
		builder.setMessage(getString(R.string.infopages_alert_message));
		builder.setNegativeButton(getString(R.string.infopages_alert_later), null);
		builder.setPositiveButton(getString(R.string.infopages_alert_read), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (!openInfopagesDetail(infopageId)) {
					// Download infopages
					final ProgressDialog progressDialog = new ProgressDialog(MasterActivity.this);
					progressDialog.setMessage(getString(R.string.infopages_alert_download));
					progressDialog.show();
					progressDialog.setCancelable(false);

					NetworkService.getInstance().downloadInfopages(null, Integer.MAX_VALUE, new NetworkService.OnInfopagesDownloadedListener() {

						@Override
						public void onSuccess(List<Infopage> allInfopages) {
							progressDialog.dismiss();

							if (!openInfopagesDetail(infopageId)) {
								Toast.makeText(MasterActivity.this, getString(R.string.infopages_alert_error), Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onError(String msg) {
							progressDialog.dismiss();
							Toast.makeText(MasterActivity.this, getString(R.string.infopages_alert_error), Toast.LENGTH_LONG).show();
						}
					}, MasterActivity.this);
				}
			}
		});
		builder.setCancelable(false).create().show();
	}

	/**
	 * Same flow as handleInfopagesNotification, but for events: it downloads events and opens
	 * NewsDetailsActivity instead of swapping a fragment.
	 */
	private void handleNewsNotification(final String eventId) {
		cancelNotifications();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.news_alert_title));
		builder.setMessage(getString(R.string.news_alert_message));
		builder.setNegativeButton(getString(R.string.news_alert_later), null);
		builder.setPositiveButton(getString(R.string.news_alert_read), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (!openNewsDetail(eventId)) {
					// Download news events
					final ProgressDialog progressDialog = new ProgressDialog(MasterActivity.this);
					progressDialog.setMessage(getString(R.string.news_alert_download));
					progressDialog.show();
					progressDialog.setCancelable(false);

					NetworkService.getInstance().downloadEvents(null, Integer.MAX_VALUE, new NetworkService.OnEventsDownloadedListener() {

						@Override
						public void onSuccess(List<Event> allEvents) {
							progressDialog.dismiss();

							if (!openNewsDetail(eventId)) {
								Toast.makeText(MasterActivity.this, getString(R.string.news_alert_error), Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onError(String msg) {
							progressDialog.dismiss();
							Toast.makeText(MasterActivity.this, getString(R.string.news_alert_error), Toast.LENGTH_LONG).show();
						}
					}, MasterActivity.this);
				}
			}
		});
		builder.setCancelable(false).create().show();
	}

	private boolean openInfopagesDetail(String infopagesID) {
		// The id is bound as a query parameter rather than concatenated into the clause.
		Infopage detailInfopages = new Select().from(Infopage.class).where("infopageId == ?", infopagesID).executeSingle();

		if (detailInfopages != null) {
			InfopagesFragment infopagesFragment = new InfopagesFragment();
			infopagesFragment.setInfopageId(infopagesID);

			// forceUpdate is true so the page is shown even when an InfopagesFragment for another
			// page is already displayed.
			switchToFragment(infopagesFragment, true);

			return true;
		}

		return false;
	}

	private boolean openNewsDetail(String eventId) {
		// Returns false when the event is not stored locally, which triggers the download path in
		// the caller.
		Event detailEvent = new Select().from(Event.class).where("eventId == ?", eventId).executeSingle();

		if (detailEvent != null) {
			Intent intent = new Intent(MasterActivity.this, NewsDetailsActivity.class);
			intent.putExtra("eventId", eventId);
			startActivity(intent);
			return true;
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears every notification of this app each time the activity comes to the foreground.
		cancelNotifications();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.toggleSidebarReceiver);
		unregisterReceiver(this.openSettingsReceiver);
	}

	/**
	 * 用于切换Main页面的Fragment
	 * 
	 * @param newFragment
	 * @param forceUpdate
	 */
	public void switchToFragment(Fragment newFragment, boolean forceUpdate) {
		// Without forceUpdate, a fragment of the same simple class name is not replaced. For
		// example, OPEN_SETTINGS while settings are shown only closes the menu.
		if (forceUpdate || !currentFragment.getClass().getSimpleName().equals(newFragment.getClass().getSimpleName())) {
			currentFragment = newFragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, newFragment).commitAllowingStateLoss();
		}

		// The menu is closed after any switch request, replaced or not.
		if (getSlidingMenu().isMenuShowing()) {
			toggle();
		}
	}

	/**
	 * Set on the UI thread in registerPushNotification and reassigned by the background task.
	 */
	private GoogleCloudMessaging gcm;
	private String regid;

	private void registerPushNotification() {
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			// registerInBackground runs whether or not a stored id was found, and it replaces
			// regid with the newly registered one.
			regid = getRegistrationId(this);

			// 注册App服务器
			registerInBackground();
		}
	}

	/**
	 * Returns "" when no id is stored or when the stored app version differs from the current one.
	 * For example, stored 5 and current 6 gives "".
	 */
	private String getRegistrationId(Context context) {
		SharedPreferences prefs = getSharedPreferences("gcm_prefs", MODE_PRIVATE);

		String id = prefs.getString("push_id", "");
		if (id == null || id.trim().length() == 0) {
			Log.i("PUSH", "Registration not found.");
			return "";
		}

		// Integer.MIN_VALUE is the default when no version was stored.
		int registeredVersion = prefs.getInt("app_version", Integer.MIN_VALUE);
		int currentVersion = Utils.getAppVersionInt(context);

		// App版本变化时需要重新注册
		if (registeredVersion != currentVersion) {
			Log.i("PUSH", "App version changed.");
			return "";
		}

		return id;
	}

	/**
	 * Registers with GCM on a worker thread, saves the id with the current version, then asks
	 * NetworkService on the UI thread to register the device. IOException only changes the logged
	 * message.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(MasterActivity.this);
					}
					regid = gcm.register(AppConfiguration.GOOGLE_PUSH_KEY);
					msg = "Device registered, registration ID=" + regid;

					// 注册ID并存储
					storeRegistrationId(MasterActivity.this, regid);

					// doInBackground runs off the main thread, so the NetworkService call is
					// posted back to it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 注册后台服务
							NetworkService.getInstance().registerDeviceForPush(MasterActivity.this);
						}
					});
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i("PUSH", msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Storing the version lets getRegistrationId detect an app update and force a new
	 * registration.
	 */
	private void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);
		int appVersion = Utils.getAppVersionInt(context);
		Log.i("PUSH", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("push_id", regId);
		editor.putInt("app_version", appVersion);
		// commit writes synchronously, which is acceptable here because the caller is a background
		// thread.
		editor.commit();
	}

	/**
	 * On a recoverable error it shows the Play Services dialog with request code 9000; otherwise
	 * it finishes the activity. Both cases return false and skip push registration.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	private void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	class OpenSettingsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MasterActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Not forced, so an already visible SettingsFragment is kept.
					switchToFragment(new SettingsFragment(), false);
				}
			});
		}
	}

	class ToggleSidebarReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MasterActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Opens the sidebar if closed and closes it if open.
					toggle();
				}
			});
		}
	}
	
	/**
	 * Uses the last known network location, then the last GPS location. If one exists it is passed
	 * straight to the listener; otherwise updates are requested from both providers with no
	 * minimum time or distance, and exceptions from that request are ignored.
	 */
	private void startGPS() {
		// 获取位置管理服务
		LocationManager locationManager;
		String serviceName = Context.LOCATION_SERVICE;
		locationManager = (LocationManager) this.getSystemService(serviceName);

		locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					// 获取纬度
					double latitude = location.getLatitude();
					// 获取经度
					double longitude = location.getLongitude();
					// 自动设置国家
					ReverseGeocoding rg = new ReverseGeocoding();
					rg.setContext(MasterActivity.this);
					rg.setListener(new ReverseGeocoding.ReverseGeocodingListener() {
						@Override
						public void onResultsFound(String result) {

							String[] countries = MasterActivity.this.getResources().getStringArray(R.array.countries);

							// The geocoder result is matched case-insensitively, e.g. "france"
							// matches "France" at index 2, which stores "France" and 2. With no
							// break, the last matching entry wins.
							for (int i=0; i<countries.length; i++) {
								if (countries[i].equalsIgnoreCase(result)) {
									sph.putValue(SharedPreferencesHelper.SETTING_COUNTRY, countries[i]);
									sph.putInt(SharedPreferencesHelper.SETTING_COUNTRY_INT, i);
									sph.commit();
								}
							}

							// Updates stop after any result, whether or not a country matched;
							// onFailure leaves them running.
							stopGPS();
						}

						@Override
						public void onFailure() {
						}
					});
					rg.execute(latitude, longitude);
				}
			}
		};

		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		 if ( location == null ) {
			 location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		 }

		if (location == null) {

			try {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			} catch (Exception e) {}
		} else {
			// Reuses the listener so a cached location and a live fix go through the same
			// geocoding path.
			locationListener.onLocationChanged(location);
		}
	}

	private void stopGPS() {
		try {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Any exception here is ignored, e.g. when startGPS never created the listener.
			locationManager.removeUpdates(locationListener);
		} catch(Exception e) {}
	}
}
