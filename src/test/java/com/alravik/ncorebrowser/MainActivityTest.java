/*
 * Runs MainActivity under Robolectric the way a user would, against the local HTTPS server from
 * SiteStub, whose address goes into MainActivity.SiteURL once for the class. All AsyncTasks go to
 * one single-thread executor, so runTask can wait for background work and then idle the main
 * looper to deliver the results. Most tests log in first, then check views, preferences, alerts,
 * toasts, intents and the cached torrent file. SiteStub's static sessions and served lists are
 * shared across tests.
 */
package com.alravik.ncorebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsServer;

import site.SiteStub;

/** The jobs of MainActivity as its user runs them, against the site's stand-in in stubs/. */
// The stand-in serves TLS from the JDK's providers, which Conscrypt would displace in the sandbox
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static HttpsServer site;
	// The AsyncTasks' background thread, which a test can wait for
	private static final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Holds the activity last built by start(), for the tests that pause, resume or save its
	 * state.
	 */
	private ActivityController<MainActivity> controller;

	@BeforeClass
	public static void startSite() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the address; SiteURL
		// must be set before any activity is built.
		site = SiteStub.start(0);
		MainActivity.SiteURL = "https://localhost:" + site.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	private MainActivity start() {
		// Set before building so that tasks started during setup already use the shared thread;
		// setup() takes the activity through create, start and resume.
		ShadowPausedAsyncTask.overrideExecutor(background);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	// Runs an action that starts the AsyncTask, waits for its background work, then delivers its result
	private static void runTask(Runnable action) throws Exception {
		action.run();
		// The single thread runs jobs in order, so when this empty job is done every earlier one
		// is too; past ten seconds get throws and the test fails.
		background.submit(() -> {}).get(10, TimeUnit.SECONDS);
		// Idling runs the results that the finished tasks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity login(String user, String pass, boolean remember) throws Exception {
		MainActivity activity = start();
		((EditText) activity.findViewById(R.id.edit_User)).setText(user);
		((EditText) activity.findViewById(R.id.edit_Pass)).setText(pass);
		((CheckBox) activity.findViewById(R.id.cb_RememberMe)).setChecked(remember);
		// Returns only once the login task's result has reached the activity.
		runTask(() -> activity.findViewById(R.id.btn_login).performClick());
		return activity;
	}

	private static SharedPreferences prefs() {
		// Tests seed this file before start() or check it afterwards.
		return RuntimeEnvironment.getApplication().getSharedPreferences("nCoreBrowser", Context.MODE_PRIVATE);
	}

	private static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.lv_torrents);
	}

	// A row's name and size line, as CustomAdapterView shows them
	private static String[] row(ListView lv, int position) {
		// Child 0 of a row is the logo and child 1 a group of name and size TextViews; getView is
		// called directly, outside any list layout.
		ViewGroup text = (ViewGroup) ((ViewGroup) lv.getAdapter().getView(position, null, lv)).getChildAt(1);
		return new String[] { ((TextView) text.getChildAt(0)).getText().toString(), ((TextView) text.getChildAt(1)).getText().toString() };
	}

	private static void scrollToEnd(ListView lv) throws Exception {
		AbsListView.OnScrollListener listener = shadowOf(lv).getOnScrollListener();
		int count = lv.getAdapter().getCount();
		// A visible count equal to the item count puts the last row on screen.
		listener.onScroll(lv, 0, count, count);
		// Only the settle to idle is wrapped, since that is where the next page's request is
		// expected to start.
		runTask(() -> listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
	}

	private static String alertTitle() {
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getText().toString();
	}

	@Test
	public void startShowsLoginFormWithRememberedUser() {
		prefs().edit().putString("nCoreName", "teszt").putString("nCorePass", "titok").putBoolean("StoreLogin", true).commit();
		MainActivity activity = start();

		assertEquals("teszt", ((EditText) activity.findViewById(R.id.edit_User)).getText().toString());
		assertEquals("titok", ((EditText) activity.findViewById(R.id.edit_Pass)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_RememberMe)).isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ac_search).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_search).getVisibility());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Belépés", menu.getItem(0).getTitle());
		assertEquals("Beállítások", menu.getItem(1).getTitle());
		assertEquals("Kilépés", menu.getItem(2).getTitle());
	}

	@Test
	public void loginFillsListFromFirstPageAndRemembersUser() throws Exception {
		MainActivity activity = login(SiteStub.USER, SiteStub.PASS, true);

		assertEquals(View.GONE, activity.findViewById(R.id.edit_User).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ac_search).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_search).getVisibility());
		// 32 entries at 25 a page give 25 rows; entry 1 is 157286400 bytes, printed as 0.15 GiB.
		assertEquals(25, list(activity).getAdapter().getCount());
		assertArrayEquals(new String[] { "Egri csillagok 1990", "0.15 GiB" }, row(list(activity), 0));
		assertEquals("teszt", prefs().getString("nCoreName", null));
		assertTrue(prefs().getBoolean("StoreLogin", false));
	}

	@Test
	public void wrongPasswordAlertsAndForgetsUser() throws Exception {
		prefs().edit().putString("nCoreName", "teszt").putBoolean("StoreLogin", true).commit();
		// A wrong password gets the login form back instead of a redirect, so no list is built and
		// the remembered name and flag are expected to be cleared.
		MainActivity activity = login(SiteStub.USER, "rossz", false);

		assertEquals("CAPTCHA védelem!", alertTitle());
		assertNull(list(activity).getAdapter());
		assertEquals("", prefs().getString("nCoreName", null));
		assertFalse(prefs().getBoolean("StoreLogin", true));
	}

	@Test
	public void loginWithoutNetworkAlerts() {
		MainActivity activity = start();
		// With no active network no request is expected, so the click is not wrapped in runTask.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.btn_login).performClick();

		assertEquals("Hiba a kapcsolódáskor", alertTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
	}

	@Test
	public void searchByButtonAndByEnter() throws Exception {
		MainActivity activity = login(SiteStub.USER, SiteStub.PASS, false);
		EditText search = (EditText) activity.findViewById(R.id.ac_search);
		search.setText("egri");
		runTask(() -> activity.findViewById(R.id.btn_search).performClick());

		ListView lv = list(activity);
		// The Egri titles are entries 1, 7, 13, 19, 25 and 31; row 1 is entry 7, which is
		// 1101004800 bytes with 20 seeders and 20 leechers.
		assertEquals(6, lv.getAdapter().getCount());
		assertArrayEquals(new String[] { "Egri csillagok 1996", "1.1 GB | seeder: 20 | leecher: 20" }, row(lv, 1));
		assertNotNull(((ImageView) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0)).getDrawable());

		search.setText("Debian");
		// Enter must search like the button; Debian matches entries 3, 9, 15, 21 and 27.
		runTask(() -> search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals("Debian Live 1992", row(lv, 0)[0]);
	}

	@Test
	public void scrollingToTheEndLoadsNextPageThenToasts() throws Exception {
		MainActivity activity = login(SiteStub.USER, SiteStub.PASS, false);
		ListView lv = list(activity);

		// Page two starts at entry 26 and holds the last 7, so the list grows from 25 to 32.
		scrollToEnd(lv);
		assertEquals(32, lv.getAdapter().getCount());
		assertEquals("A Pál utcai fiúk 2021", row(lv, 31)[0]);

		// Page three would start past entry 32, so it comes back empty and a toast is expected
		// instead.
		scrollToEnd(lv);
		assertEquals(32, lv.getAdapter().getCount());
		assertEquals("A keresés nem adott vissza további találatot!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingRowSavesTorrentAndOpensIt() throws Exception {
		MainActivity activity = login(SiteStub.USER, SiteStub.PASS, false);
		// Position 2 is entry 3, whose 16-byte name appears in the bencoded file as 4:name16:.
		runTask(() -> list(activity).performItemClick(null, 2, 2));

		File file = new File(activity.getCacheDir(), "nCore_temp.torrent");
		// ISO-8859-1 maps each byte to one char, so the binary piece hash cannot upset the string
		// checks.
		String torrent = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(torrent.startsWith("d8:announce"));
		assertTrue(torrent.contains("4:name16:Debian Live 1992"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals(101, MainActivity.ActionSelector);
	}

	@Test
	public void downloadAlertsWithoutTorrentAppOrSession() throws Exception {
		MainActivity activity = login(SiteStub.USER, SiteStub.PASS, false);
		// Unresolved startActivity calls now throw ActivityNotFoundException, as on a device with
		// no torrent app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		runTask(() -> list(activity).performItemClick(null, 0, 0));
		assertEquals("Nincs telepített torrent kliens!", alertTitle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// The old cookie is now unknown, so the download gets an HTML page instead of a torrent.
		SiteStub.sessions.clear();
		runTask(() -> list(activity).performItemClick(null, 0, 0));
		assertEquals("Lejárt munkamenet", alertTitle());
	}

	@Test
	public void keepAliveAfterPauseUntilResume() throws Exception {
		MainActivity activity = login(SiteStub.USER, SiteStub.PASS, false);
		controller.pause();
		SiteStub.served.clear();

		// Ten seconds in the background are expected to bring one profile request as a keep-alive,
		// and three more minutes one more.
		runTask(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)));
		assertEquals(List.of("GET /profile.php"), SiteStub.served);
		assertEquals(101, MainActivity.ActionSelector);
		runTask(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)));
		assertEquals(2, SiteStub.served.size());

		controller.resume();
		// Six minutes after resume pass without a request, so resume is expected to stop the
		// keep-alive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertEquals(2, SiteStub.served.size());

		// A row tapped while the keep-alive is still out is downloaded, then the list's state comes back
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks are held rather than run, so the keep-alive from the next pause and the click's
		// download are both queued before either runs, and then run in that order.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		list(activity).performItemClick(null, 2, 2);
		runTask(() -> held.forEach(background::execute));
		byte[] torrent = Files.readAllBytes(new File(activity.getCacheDir(), "nCore_temp.torrent").toPath());
		assertTrue(new String(torrent, StandardCharsets.ISO_8859_1).contains("4:name16:Debian Live 1992"));
		assertEquals(101, MainActivity.ActionSelector);
	}

	@Test
	public void settingsMenuShowsToast() {
		MainActivity activity = start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		assertEquals("Hamarosan!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyMovesAppToBackground() {
		MainActivity activity = start();
		// Back is expected to be consumed and the task sent behind others, not finished.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void instanceStateKeepsValidLogin() throws Exception {
		login(SiteStub.USER, SiteStub.PASS, false);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("titok", state.getString("ValidPass"));

		// A new activity built from the bundle is expected to restore the valid login's name and
		// password.
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		assertEquals("teszt", restored.validUserName);
		assertEquals("titok", restored.validUserPass);
	}

	@Test
	public void openFileReadsCachedTorrent() throws Exception {
		MainActivity activity = start();
		try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "nCore_temp.torrent"))) {
			out.write("d4:infodee".getBytes(StandardCharsets.ISO_8859_1));
		}
		// The URI names x.torrent, yet the bytes read back are those of nCore_temp.torrent.
		ParcelFileDescriptor fd = activity.openFile(Uri.parse("content://com.alravik.ncorebrowser/x.torrent"), "r");
		try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
			assertEquals("d4:infodee", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	public void unknownCategoryRowHasNoLogo() {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<Device> devices = new ArrayList<Device>(Collections.singletonList(new Device("Ismeretlen", "dátum", "semmi", "1 B", 0, 0, 100)));
		// A category with no known logo leaves the image empty, and the row's id is the Device id.
		ViewGroup row = (ViewGroup) new nCoreAdapter(context, devices).getView(0, null, null);
		assertNull(((ImageView) row.getChildAt(0)).getDrawable());
		assertEquals(100, row.getId());
	}
}
