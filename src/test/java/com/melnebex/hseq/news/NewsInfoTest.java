/*
 * Robolectric tests that drive MasterActivity through the news list, event details, photo gallery,
 * info pages, the info text and the questions asked after a push or on a later start, against the
 * stub server held in the inherited server field. Each test puts events, photos, pages or files on
 * that server, opens a module, triggers a load and waits for the result. It then checks the views
 * shown, the rows stored through ActiveAndroid, the reads reported back to the server and the
 * activities started. The helpers force a pull-to-refresh, answer dialogs by message, rebuild a
 * push intent through SplashActivity and wait for photo loads.
 */
package com.melnebex.hseq.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.melnebex.hseq.AppTestBase;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.SplashActivity;
import com.melnebex.hseq.infopages.InfopagesFragment;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;

import no.melnebex.hseq.ilc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/** News, info pages, info; and the push question MasterActivity asks. */
public class NewsInfoTest extends AppTestBase {
	/**
	 * Prefix of the photo URLs handed to the server in event, photo and page fields; putPicture
	 * registers the matching paths.
	 */
	private static final String HOST = "http://www.incidentlog.example";

	@Test
	public void newsListDetailsGalleryAndPhoto() throws Exception {
		// With nothing on the server yet, the first load leaves the list empty, so the placeholder
		// must be visible.
		MasterActivity master = startLoggedIn();
		openModule(master, "NEWS");
		waitFor(() -> !refreshing(master));
		assertEquals(View.VISIBLE, shown(master, R.id.placeholder).getVisibility());

		// The pictures are put before the events and pages that name them, so every later image
		// load finds a file.
		putPicture("/files/e2.png");
		putPicture("/files/p1.png");
		putPicture("/files/p2.png");
		server.addEvent("e1", "2026-03-02 08:00:00", "Fire drill", "Brannovelse", "Drill at noon", "Ovelse kl 12");
		// e2 is built as a JsonObject rather than through the plain addEvent form, so that photo
		// and gallery fields can be added to it.
		JsonObject e2 = event("e2", "2026-05-20 09:00:00", "New helmets", "Nye hjelmer");
		e2.addProperty("photo_thumb", HOST + "/files/e2.png");
		e2.addProperty("photo_device", HOST + "/files/e2.png");
		e2.addProperty("photo_original", HOST + "/files/e2.png");
		// This id ties e2 to gallery g1, whose two photos are added next; e1 has no gallery and no
		// photo.
		e2.addProperty("photogallery_id", "g1");
		server.addEvent(e2);
		server.addPhoto("g1", "p1", "Old helmet", "2026-05-19 10:00:00", HOST + "/files/p1.png", HOST + "/files/p1.png");
		server.addPhoto("g1", "p2", "New helmet", "2026-05-20 10:00:00", HOST + "/files/p2.png", HOST + "/files/p2.png");

		// Events added after the first load appear only once a refresh runs, so the list is pulled
		// down.
		swipeDown(master);
		ListView list = (ListView) shown(master, R.id.listView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && !refreshing(master));
		assertEquals(View.GONE, shown(master, R.id.placeholder).getVisibility());
		// Rows are newest first: e2 (2026-05-20) is above e1 (2026-03-02), and e1's day column
		// shows "02" from its start date.
		assertEquals("Nye hjelmer", rowText(list, 0, R.id.title));
		assertEquals("Brannovelse", rowText(list, 1, R.id.title));
		assertEquals("02", rowText(list, 1, R.id.day));
		// The led on row 0 is visible while e2 is unread.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.led).getVisibility());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		NewsDetailsActivity details = follow(master, NewsDetailsActivity.class);
		assertEquals("Nye hjelmer", text(details, R.id.title));
		// The content comes from the event helper, which appends " tekst" to the Norwegian title.
		assertEquals("Nye hjelmer tekst", text(details, R.id.content));
		// Opening details marks the stored row read at once; sending the read to the server and
		// setting sent to 1 happen later, hence the wait.
		assertEquals(1, stored("e2").read);
		waitFor(() -> server.getReads().size() == 1 && stored("e2").sent == 1);
		assertEquals("e2", server.getReads().get(0).get("id").getAsString());
		shows(details);

		click(details, R.id.image);
		ImageFullScreenActivity eventPhoto = follow(details, ImageFullScreenActivity.class);
		assertEquals("Nye hjelmer", text(eventPhoto, R.id.navbarTitle));
		shows(eventPhoto);

		// The gallery is opened from details again, so the full-screen photo has not replaced
		// details as the activity followed from.
		click(details, R.id.buttonGallery);
		NewsGalleryActivity gallery = follow(details, NewsGalleryActivity.class);
		assertEquals("Nye hjelmer", text(gallery, R.id.navbarTitle));
		GridView grid = (GridView) gallery.findViewById(R.id.gridView);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Grid cells are newest first: p2 (2026-05-20) is at 0, so clicking position 1 opens p1,
		// "Old helmet", with p1's URL.
		assertEquals("New helmet", rowText(grid, 0, R.id.title));
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		ImageFullScreenActivity photo = follow(gallery, ImageFullScreenActivity.class);
		assertEquals("Old helmet", text(photo, R.id.navbarTitle));
		assertEquals(HOST + "/files/p1.png", photo.getIntent().getStringExtra("url"));
		shows(photo);

		// Pausing and resuming master while details closes makes the list redraw, so row 0's led
		// is now hidden because e2 has been read.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(master);
		details.finish();
		instrumentation.callActivityOnResume(master);
		idle();
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.led).getVisibility());

		// e1 has no photo: no progress bar shows, clicking the image starts nothing, and its
		// gallery reports that photos are unavailable.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		NewsDetailsActivity noPhotos = follow(master, NewsDetailsActivity.class);
		assertEquals(View.GONE, noPhotos.findViewById(R.id.progress).getVisibility());
		click(noPhotos, R.id.image);
		assertNull(shadowOf(noPhotos).getNextStartedActivity());
		click(noPhotos, R.id.buttonGallery);
		NewsGalleryActivity empty = follow(noPhotos, NewsGalleryActivity.class);
		waitFor(() -> empty.findViewById(R.id.empty_placeholder_layout).getVisibility() == View.VISIBLE);
		assertEquals(empty.getString(R.string.news_photos_unavailable), text(empty, R.id.label1));
	}

	@Test
	public void serverDownShowsErrorAndKeepsStoredNews() throws Exception {
		MasterActivity master = startWithTwoEventsListed();
		ListView list = (ListView) shown(master, R.id.listView);

		// With the server stopped, a refresh has to fail.
		server.stop();
		// The toast record is cleared first, so the toast checked below comes from this refresh.
		ShadowToast.reset();
		swipeDown(master);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !refreshing(master));
		assertEquals(master.getString(R.string.news_error), ShadowToast.getTextOfLatestToast());
		// The failed refresh keeps both listed events and both stored rows, and the placeholder
		// stays hidden.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, new Select().from(Event.class).execute().size());
		assertEquals(View.GONE, shown(master, R.id.placeholder).getVisibility());
	}

	@Test
	public void nextStartOffersTheNewestUnreadEvent() throws Exception {
		MasterActivity master = startWithTwoEventsListed();
		ListView list = (ListView) shown(master, R.id.listView);

		// A second app start on the same stored data asks about unread news; both events are
		// unread, and answering opens e2, the newer one.
		MasterActivity next = open(startApp(), MasterActivity.class);
		read(R.string.news_alert_message);
		assertEquals("e2", follow(next, NewsDetailsActivity.class).getIntent().getStringExtra("eventId"));
	}

	@Test
	public void eventsGoneFromTheServerLeaveTheList() throws Exception {
		MasterActivity master = startWithTwoEventsListed();
		ListView list = (ListView) shown(master, R.id.listView);

		server.stop();
		// A fresh server with only e2 stands for e1 having been removed upstream.
		server = new no.melnebex.stubserver.HseqServer();
		server.start();
		server.addEvent("e2", "2026-05-20 09:00:00", "New helmets", "Nye hjelmer", "Helmets", "Hjelmer");
		swipeDown(master);
		waitFor(() -> list.getAdapter().getCount() == 1 && !refreshing(master));
		assertEquals("Nye hjelmer", rowText(list, 0, R.id.title));
		// The refresh deletes e1's stored row too, not just its list row.
		assertNull(stored("e1"));
	}

	@Test
	public void infopagesPageThroughAndShowPicture() throws Exception {
		MasterActivity master = startLoggedIn();
		openModule(master, "INFOPAGES");
		View placeholder = shown(master, R.id.placeholder);
		// The pages are added only after the module has shown its empty state.
		waitFor(() -> placeholder.getVisibility() == View.VISIBLE);

		putPicture("/files/i1.png");
		// i2 is added before i1, but i1 has sort 1, so the pager shows it first.
		server.addInfopage("i2", 2, "Contacts", "Kontakter", "<p>Call us</p>", "<p>Ring oss</p>");
		JsonObject first = new JsonObject();
		first.addProperty("id", "i1");
		first.addProperty("sort", 1);
		first.addProperty("title_en", "Rules");
		first.addProperty("title_no", "Regler");
		first.addProperty("content_en", "<p>Wear a helmet</p>");
		first.addProperty("content_no", "<p>Regel #1: bruk hjelm 100% av tiden</p>");
		first.addProperty("photo_thumb", HOST + "/files/i1.png");
		first.addProperty("photo_original", HOST + "/files/i1.png");
		server.addInfopage(first);

		// Switching to another module and back reloads the pages from the server.
		openModule(master, "NEWS");
		openModule(master, "INFOPAGES");
		ViewPager pager = (ViewPager) shown(master, R.id.pager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		assertEquals(View.GONE, shown(master, R.id.placeholder).getVisibility());
		assertEquals(0, pager.getCurrentItem());
		// The page's HTML goes into the WebView wrapped in a body element, with the '#' and '%' in
		// the text kept as given.
		assertTrue(shadowOf((WebView) page(pager, "Regler").findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
				.contains("<body><p>Regel #1: bruk hjelm 100% av tiden</p></body>"));
		// Showing a page reports it as read: only i1 has been shown so far.
		waitFor(() -> readIds().equals("i1"));

		// Turning to page 1 adds i2 to the reads, in that order, and marks its stored row as sent.
		pager.setCurrentItem(1);
		idle();
		assertEquals(1, pager.getCurrentItem());
		page(pager, "Kontakter");
		waitFor(() -> readIds().equals("i1,i2") && storedPage("i2").sent == 1);

		pager.setCurrentItem(0);
		idle();
		// The first page's picture opens full screen under the page title.
		page(pager, "Regler").findViewById(R.id.imageView).performClick();
		ImageFullScreenActivity photo = follow(master, ImageFullScreenActivity.class);
		assertEquals("Regler", text(photo, R.id.navbarTitle));
		shows(photo);
		// After returning to i1 and opening its photo, the sleep and idle let pending work run,
		// and the read count still has to be two.
		Thread.sleep(300);
		idle();
		assertEquals(2, server.getReads().size());
	}

	@Test
	public void infoTextInNorwegianThenEnglishAndItsButtons() throws Exception {
		// Only the Norwegian info text is set here; the English text checked later is not set by
		// this test.
		server.putInfotext("no", "Velkommen til Northwind sin app");
		MasterActivity master = startLoggedIn();
		openModule(master, "INFO");
		WebView web = (WebView) shown(master, R.id.webView);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("Velkommen til Northwind sin app"));
		// The loaded text holds more than the server text, including a privacy policy part.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Privacy Policy"));

		// Share starts a chooser that wraps an ACTION_SEND intent whose subject is in the current
		// language.
		click(master, R.id.ImageButtonShare);
		Intent chooser = shadowOf(master).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("En app for HMS og kvalitet!", share.getStringExtra(Intent.EXTRA_SUBJECT));
		click(master, R.id.ImageButtonLogo);
		Intent vendor = shadowOf(master).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, vendor.getAction());
		assertEquals("http://www.vendor.example", vendor.getDataString());

		// Choosing the second spinner entry in the language dialog and confirming restarts
		// MasterActivity, followed here as english.
		click(master, R.id.buttonSettings);
		click(master, R.id.etLanguage);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
		idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MasterActivity english = follow(master, MasterActivity.class);
		openModule(english, "INFO");
		WebView englishWeb = (WebView) shown(english, R.id.webView);
		assertTrue(shadowOf(englishWeb).getLastLoadDataWithBaseURL().data.startsWith("This is Northwind app"));
		click(english, R.id.ImageButtonShare);
		Intent englishShare = shadowOf(english).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("An app for HSE and Quality!", englishShare.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void pushForAMissingItemTellsSoAndANewPushOpensItsPage() throws Exception {
		// The pages exist so that the later push for i2 has a target; e99 and i9 match nothing on
		// the server.
		server.addInfopage("i1", 1, "Rules", "Regler", "<p>Helmet</p>", "<p>Hjelm</p>");
		server.addInfopage("i2", 2, "Contacts", "Kontakter", "<p>Call</p>", "<p>Ring</p>");
		startLoggedIn();

		// The activity is built from the intent the splash screen would start for a news push
		// about e99.
		ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class, push("e99", "news")).setup();
		MasterActivity master = controller.get();
		ShadowToast.reset();
		read(R.string.news_alert_message);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Answering the question for a missing event ends in an error toast, and no details screen
		// opens.
		assertEquals(master.getString(R.string.news_alert_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(master).getNextStartedActivity());

		// A new push reaches the running activity through newIntent rather than a new start.
		controller.newIntent(push("i2", "infopage"));
		read(R.string.infopages_alert_message);
		waitFor(() -> shownFragment(master) instanceof InfopagesFragment);
		ViewPager pager = (ViewPager) shown(master, R.id.pager);
		// Answering opens the info pages module at i2's position, 1 because of its sort, and marks
		// i2 read.
		waitFor(() -> pager.getAdapter() != null && pager.getCurrentItem() == 1);
		assertEquals(1, storedPage("i2").read);

		ShadowToast.reset();
		// With the server down, the push for i9 cannot be resolved, so the infopages error toast
		// is expected.
		server.stop();
		controller.newIntent(push("i9", "infopage"));
		read(R.string.infopages_alert_message);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(master.getString(R.string.infopages_alert_error), ShadowToast.getTextOfLatestToast());
	}

	/** Puts two events on the server, starts the app and waits until the news module lists both. */
	private MasterActivity startWithTwoEventsListed() throws Exception {
		server.addEvent("e1", "2026-03-02 08:00:00", "Fire drill", "Brannovelse", "Drill", "Ovelse");
		server.addEvent("e2", "2026-05-20 09:00:00", "New helmets", "Nye hjelmer", "Helmets", "Hjelmer");
		MasterActivity master = startLoggedIn();
		openModule(master, "NEWS");
		ListView list = (ListView) shown(master, R.id.listView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && !refreshing(master));
		return master;
	}

	/** Answers "read now" to the question with this message, the last one shown. */
	private static void read(int message) {
		// Dialogs are walked from the last shown backwards, so the newest open dialog with a
		// matching message is answered, and dismissed or other dialogs are skipped.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
				AlertDialog dialog = (AlertDialog) shown.get(i);
				if (RuntimeEnvironment.getApplication().getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()))) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					// The main looper is run after the click, so work started by the answer
					// happens before the caller goes on.
					idle();
					return;
				}
			}
		}
		// Reached when no open alert shows this message.
		throw new AssertionError("no question shown");
	}

	/** What the push's notification opens: the splash screen with id and type, which starts MasterActivity. */
	private static Intent push(String id, String type) throws Exception {
		// The extras id and type are the fields the splash screen is given here for a push.
		Intent push = new Intent().putExtra("id", id).putExtra("type", type);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
		waitFor(() -> {
			// A touch is sent on each round until the splash screen has started an activity.
			splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The started intent must target MasterActivity; it is returned to be used as that
		// activity's intent.
		assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Waits until the screen's photo is loaded (Picasso hides the progress bar), letting Picasso's batches go. */
	private static void shows(android.app.Activity screen) throws Exception {
		waitFor(() -> {
			// Each round moves the main looper on by 250 ms, so delayed image work can finish
			// before the progress bar is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return screen.findViewById(R.id.progress).getVisibility() == View.GONE;
		});
	}

	/** A view of the fragment shown (the sidebar has views with the same ids). */
	private static View shown(MasterActivity master, int id) {
		return shownFragment(master).getView().findViewById(id);
	}

	private static boolean refreshing(MasterActivity master) {
		// The layout's spinner state tells whether a refresh is still running.
		return ((SwipeRefreshLayout) shown(master, R.id.swipe_container)).isRefreshing();
	}

	/**
	 * Pulls the list down far enough for SwipeRefreshLayout to refresh, then ends its spinner's move, which
	 * Robolectric never draws (the layout tells its listener from that animation's end).
	 */
	private static void swipeDown(MasterActivity master) throws Exception {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) shown(master, R.id.swipe_container);
		// All events share one down time t; the event times grow with y so the moves read as one
		// drag.
		long t = SystemClock.uptimeMillis();
		float x = swipe.getWidth() / 2f;
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		// Twenty moves go from y 20 to 780 in steps of 40, and the up comes at 800, well past the
		// distance that starts a refresh.
		for (int y = 20; y <= 800; y += 40) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
		assertTrue(swipe.isRefreshing());
		// The listener is read from a private field of the support library class; if that field is
		// renamed, this throws NoSuchFieldException.
		Field spinnerMoved = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
		spinnerMoved.setAccessible(true);
		((Animation.AnimationListener) spinnerMoved.get(swipe)).onAnimationEnd(null);
		idle();
	}

	private static View page(ViewPager pager, String title) {
		// Only pages the pager has built as children can be found, so the wanted page must be
		// current or close to it.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (((TextView) child.findViewById(R.id.tvTitle)).getText().toString().equals(title)) {
				return child;
			}
		}
		throw new AssertionError("no page " + title);
	}

	private String readIds() {
		StringBuilder ids = new StringBuilder();
		for (JsonObject read : server.getReads()) {
			// Ids are joined in the order the server got them, e.g. "i1,i2" after page 0 then page
			// 1.
			ids.append(ids.length() > 0 ? "," : "").append(read.get("id").getAsString());
		}
		return ids.toString();
	}

	private static Infopage storedPage(String infopageId) {
		// executeSingle gives the first matching row, or null when there is none, as the
		// assertNull on e1 expects.
		return new Select().from(Infopage.class).where("infopageId = ?", infopageId).executeSingle();
	}

	private static Event stored(String eventId) {
		return new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
	}

	private static JsonObject event(String id, String date, String titleEn, String titleNo) {
		JsonObject e = new JsonObject();
		e.addProperty("id", id);
		e.addProperty("start_date", date);
		e.addProperty("title_en", titleEn);
		e.addProperty("title_no", titleNo);
		// Content is the title plus " text" or " tekst", e.g. "Nye hjelmer tekst" for e2.
		e.addProperty("content_en", titleEn + " text");
		e.addProperty("content_no", titleNo + " tekst");
		return e;
	}

	private void putPicture(String path) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 30 by 20 RGB image is encoded as PNG in memory, enough for the image loader to decode.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		server.putFile(path, png.toByteArray());
	}

	private static String rowText(android.widget.AdapterView<?> list, int position, int id) {
		// A new row view is built for the position, with no view to reuse, and the text of the
		// given TextView is read from it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
