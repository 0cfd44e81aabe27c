package com.melnebex.hseq;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.Photogallery;
import com.melnebex.hseq.util.DeviceUuidFactory;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * News events, their photo galleries, info pages, the info text, read tracking and push
 * registration from the server at AppConfiguration.BASE_DOMAIN. Each call runs its request in an
 * AsyncTask; the rows are stored through the models and the listener is called on the main thread.
 * Events and info pages are requested for the app's uid and the country set in the settings.
 */
public class NetworkService {

	public interface OnEventsDownloadedListener {
		void onSuccess(List<Event> events);

		void onError(String error);
	}

	public interface OnInfopagesDownloadedListener {
		void onSuccess(List<Infopage> infopages);

		void onError(String error);
	}

	public interface OnPhotogalleryDownloadedListener {
		void onSuccess(String photogalleryId);

		void onError(String error);
	}

	public interface OnInfoTextDownloadedListener {
		void onSuccess();

		void onError(String error);
	}

	public interface TrackReadListener {
		void onSuccess();
	}

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static NetworkService instance;

	public static synchronized NetworkService getInstance() {
		if (instance == null) {
			instance = new NetworkService();
		}
		return instance;
	}

	private NetworkService() {
	}

	/**
	 * Downloads up to limit events (from the date "yyyy-MM-dd HH:mm:ss" on, or all when from is
	 * null) and stores them as Event rows, keeping the local read/sent flags. A download of all
	 * events also deletes the rows the server no longer has.
	 */
	public void downloadEvents(final String from, final int limit, final OnEventsDownloadedListener listener, Context context) {
		String url = url("news/api/events", context) + "&limit=" + limit + (from != null ? "&from=" + enc(from) : "");
		final List<Event> events = new ArrayList<Event>();
		new Request(url, "") {
			@Override
			void onReply(String reply) throws Exception {
				JsonArray array = JsonParser.parseString(reply).getAsJsonArray();
				for (JsonElement element : array) {
					JsonObject o = element.getAsJsonObject();
					Event event = new Select().from(Event.class).where("eventId = ?", str(o, "id")).executeSingle();
					if (event == null) {
						event = new Event();
						event.eventId = str(o, "id");
					}
					event.title = str(o, "title_en");
					event.titleNo = str(o, "title_no");
					event.content = str(o, "content_en");
					event.contentNo = str(o, "content_no");
					event.startDate = date(str(o, "start_date"));
					event.photoThumb = str(o, "photo_thumb");
					event.photoDevice = str(o, "photo_device");
					event.photoOriginal = str(o, "photo_original");
					event.photogalleryId = str(o, "photogallery_id");
					event.save();
					events.add(event);
				}
				if (from == null && limit == Integer.MAX_VALUE) {
					deleteOthers(Event.class, events);
				}
			}

			@Override
			void onStored() {
				listener.onSuccess(events);
			}

			@Override
			void onFailure(String error) {
				listener.onError(error);
			}
		}.execute();
	}

	/**
	 * Downloads up to limit info pages and stores them as Infopage rows, keeping the local
	 * read/sent flags. A download of all pages also deletes the rows the server no longer has.
	 */
	public void downloadInfopages(final String from, final int limit, final OnInfopagesDownloadedListener listener, Context context) {
		String url = url("info/api/pages", context) + "&limit=" + limit + (from != null ? "&from=" + enc(from) : "");
		final List<Infopage> infopages = new ArrayList<Infopage>();
		new Request(url, "") {
			@Override
			void onReply(String reply) throws Exception {
				JsonArray array = JsonParser.parseString(reply).getAsJsonArray();
				for (JsonElement element : array) {
					JsonObject o = element.getAsJsonObject();
					Infopage infopage = new Select().from(Infopage.class).where("infopageId = ?", str(o, "id")).executeSingle();
					if (infopage == null) {
						infopage = new Infopage();
						infopage.infopageId = str(o, "id");
					}
					infopage.title = str(o, "title_en");
					infopage.titleNo = str(o, "title_no");
					infopage.content = str(o, "content_en");
					infopage.contentNo = str(o, "content_no");
					infopage.photoThumb = str(o, "photo_thumb");
					infopage.photoOriginal = str(o, "photo_original");
					infopage.sort = o.has("sort") ? o.get("sort").getAsInt() : 0;
					infopage.save();
					infopages.add(infopage);
				}
				if (from == null && limit == Integer.MAX_VALUE) {
					deleteOthers(Infopage.class, infopages);
				}
			}

			@Override
			void onStored() {
				listener.onSuccess(infopages);
			}

			@Override
			void onFailure(String error) {
				listener.onError(error);
			}
		}.execute();
	}

	/** After a download of all rows: deletes the stored rows of the model that it did not bring. */
	private static <T extends Model> void deleteOthers(Class<T> model, List<T> downloaded) {
		List<T> stored = new Select().from(model).execute();
		for (T row : stored) {
			if (!downloaded.contains(row)) {
				row.delete();
			}
		}
	}

	/**
	 * Downloads one photo gallery and stores it as a Photogallery row and its Photo rows.
	 */
	public void downloadPhotogallery(final OnPhotogalleryDownloadedListener listener, Context context, final String photogalleryId) {
		String url = url("news/api/gallery", context) + "&id=" + enc(photogalleryId);
		new Request(url, "") {
			@Override
			void onReply(String reply) throws Exception {
				JsonObject o = JsonParser.parseString(reply).getAsJsonObject();
				Photogallery gallery = new Select().from(Photogallery.class).where("photogalleryId = ?", photogalleryId).executeSingle();
				if (gallery == null) {
					gallery = new Photogallery();
					gallery.photogalleryId = photogalleryId;
				}
				gallery.title = str(o, "title");
				gallery.save();
				if (o.has("photos")) {
					for (JsonElement element : o.getAsJsonArray("photos")) {
						JsonObject p = element.getAsJsonObject();
						Photo photo = new Select().from(Photo.class).where("photoId = ?", str(p, "id")).executeSingle();
						if (photo == null) {
							photo = new Photo();
							photo.photoId = str(p, "id");
						}
						photo.photogalleryId = photogalleryId;
						photo.title = str(p, "title");
						photo.deviceUrl = str(p, "photo_device");
						photo.originalUrl = str(p, "photo_original");
						photo.creationDate = date(str(p, "creation_date"));
						photo.save();
					}
				}
			}

			@Override
			void onStored() {
				listener.onSuccess(photogalleryId);
			}

			@Override
			void onFailure(String error) {
				listener.onError(error);
			}
		}.execute();
	}

	/**
	 * Downloads the info text of each language and stores it as that language's Infotext row.
	 */
	public void downloadInfotext(Context context, final OnInfoTextDownloadedListener listener) {
		new Request(url("info/api/text", context), "") {
			@Override
			void onReply(String reply) throws Exception {
				for (JsonElement element : JsonParser.parseString(reply).getAsJsonArray()) {
					JsonObject o = element.getAsJsonObject();
					Infotext infotext = new Select().from(Infotext.class).where("language = ?", str(o, "language")).executeSingle();
					if (infotext == null) {
						infotext = new Infotext();
						infotext.language = str(o, "language");
					}
					infotext.content = str(o, "content");
					infotext.save();
				}
			}

			@Override
			void onStored() {
				listener.onSuccess();
			}

			@Override
			void onFailure(String error) {
				listener.onError(error);
			}
		}.execute();
	}

	/** Tells the server this device has read the event; onSuccess only when it answered ok. */
	public void trackNewsRead(Context context, String eventId, TrackReadListener listener) {
		trackRead("news/api/read", context, eventId, listener);
	}

	/** Tells the server this device has read the info page; onSuccess only when it answered ok. */
	public void trackInfopageRead(Context context, String infopageId, TrackReadListener listener) {
		trackRead("info/api/read", context, infopageId, listener);
	}

	private void trackRead(String route, Context context, String id, final TrackReadListener listener) {
		String body = "uid=" + enc(AppConfiguration.UID) + "&id=" + enc(id) + "&device=" + enc(deviceId(context));
		new Request(AppConfiguration.BASE_DOMAIN + "backend.php?r=" + route, body) {
			@Override
			void onReply(String reply) throws Exception {
				if (!"ok".equals(str(JsonParser.parseString(reply).getAsJsonObject(), "ret"))) {
					throw new Exception(reply);
				}
			}

			@Override
			void onStored() {
				listener.onSuccess();
			}

			@Override
			void onFailure(String error) {
				Log.d("NetworkService", "track read: " + error);
			}
		}.execute();
	}

	/**
	 * Sends the push registration id (stored by MasterActivity in the "gcm_prefs" preferences) with
	 * the device, country and language, so the server pushes this country's news and info pages.
	 */
	public void registerDeviceForPush(Context context) {
		String pushId = context.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE).getString("push_id", "");
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		String body = "uid=" + enc(AppConfiguration.UID) + "&os=Android&device=" + enc(deviceId(context))
				+ "&push_id=" + enc(pushId)
				+ "&country=" + enc(sph.getValue(SharedPreferencesHelper.SETTING_COUNTRY))
				+ "&language=" + enc(sph.getValue(SharedPreferencesHelper.LANGUAGE));
		new Request(AppConfiguration.BASE_DOMAIN + "backend.php?r=push/api/register", body) {
			@Override
			void onReply(String reply) {
				Log.i("PUSH", "Registered on server: " + reply);
			}

			@Override
			void onStored() {
			}

			@Override
			void onFailure(String error) {
				Log.i("PUSH", "Server registration failed: " + error);
			}
		}.execute();
	}

	private static String url(String route, Context context) {
		String country = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.SETTING_COUNTRY);
		return AppConfiguration.BASE_DOMAIN + "backend.php?r=" + route + "&uid=" + enc(AppConfiguration.UID)
				+ (country != null && country.length() > 0 ? "&country=" + enc(country) : "");
	}

	private static String deviceId(Context context) {
		// The same device id LoginActivity sends as "unioncode".
		return new DeviceUuidFactory(context).getDeviceUuid().toString();
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static Date date(String s) throws ParseException {
		return s == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(s);
	}

	/**
	 * Posts body to url in the background; onReply (which stores the rows) or onFailure then runs
	 * on the main thread.
	 */
	private abstract static class Request extends AsyncTask<Void, Void, String> {
		private final String url;
		private final String body;
		private String error;

		Request(String url, String body) {
			this.url = url;
			this.body = body;
		}

		/** Reads the reply and stores the rows; throwing makes it a failure. */
		abstract void onReply(String reply) throws Exception;

		/** Tells the listener after onReply went through. */
		abstract void onStored();

		abstract void onFailure(String error);

		@Override
		protected String doInBackground(Void... params) {
			try {
				return new HttpsURLConnectionHelper().getPostData(url, body);
			} catch (Exception e) {
				error = String.valueOf(e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String reply) {
			if (reply == null) {
				onFailure(error);
				return;
			}
			try {
				onReply(reply);
			} catch (Exception e) {
				Log.w("NetworkService", "Bad reply from " + url, e);
				onFailure(String.valueOf(e.getMessage()));
				return;
			}
			onStored();
		}
	}
}
