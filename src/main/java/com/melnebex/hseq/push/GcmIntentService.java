/*
 * Handles push messages delivered by GcmBroadcastReceiver: onHandleIntent reads the "id" and
 * "type" extras and passes them to sendNotification. That method posts a notification that opens
 * SplashActivity with the same extras. The intent is completed through the receiver even when it
 * carries no extras, so the receiver's wake lock is released on every path.
 */
package com.melnebex.hseq.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melnebex.hseq.SplashActivity;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class GcmIntentService extends IntentService {
	public static final int	NOTIFICATION_ID		= 1;
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Log.i("PUSH", "Got push");
		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			// Post notification of received message
			String type = null;
			String id = null;
			try {
				id = extras.getString("id");
				type = extras.getString("type");
				Log.i("PUSH", "id: " + id + " - type: " + type);
				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Called even if reading the extras threw; sendNotification does nothing when id is
			// null.
			sendNotification(id,type);
			
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String pid, String ptype) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(pid != null) {
			// Used both as the PendingIntent request code and as the notification id, so a message
			// with the same id replaces the earlier notification, while different ids stack.
			int messageID = pid.hashCode(); 
			
			Intent i = new Intent(this, SplashActivity.class);
			i.putExtra("id", pid);
			i.putExtra("type", ptype);
			// Starting an activity from a service context requires a new task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ONE_SHOT lets the pending intent fire once, so tapping the notification
			// launches the splash screen a single time.
			PendingIntent pendingIntent = 
			    PendingIntent.getActivity(this, messageID, i, PendingIntent.FLAG_ONE_SHOT);
			
			try {
				//Get language
				SharedPreferencesHelper sph = new SharedPreferencesHelper(this);
				String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
				// Setting the locale before the getString calls below makes the notification text
				// follow the language stored in preferences; any failure leaves the current
				// locale.
				LanguageUtil.setDefaultLocale(getApplicationContext(), lang);
			} catch (Exception e) {}
			
			
			String msg;
			// Any type other than "news", including null, gets the info pages text.
			if("news".equals(ptype))
				msg = getString(R.string.news_notification);
			else
				msg = getString(R.string.infopages_notification);
			
			// Lollipop and later get a separate small icon, and the accent colour is taken from a
			// resource.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_launcher : R.drawable.lollipop_icon))
					.setContentTitle(getResources().getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setColor(this.getResources().getColor(R.color.bandColor))
					.setContentText(msg)
					.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);
	
			mNotificationManager.notify(messageID, mBuilder.build());
		}
	}
}
