/*
 * Drives the app's screens under Robolectric against a local HTTP server that serves a temporary
 * folder of media. It checks the launch flow, the menu, the intro, the splash, each tab's fetch
 * and download, and the interstitial flag. Before each test, startSite writes the media files and
 * starts the server on a free port, and stopSite closes it. Network answers arrive on
 * RequestNetwork's worker thread and are posted to the main looper, so waitFor sleeps in real time
 * and idles the looper until its condition holds. started and startedIntent drain the shared queue
 * of started activities, so each call sees only the starts since the previous drain.
 */
package com.valsalor.savegram;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import mediasite.MediaSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveGramTest {
	/**
	 * Each test gets a fresh folder that is removed afterwards, so files from one test never serve
	 * another.
	 */
	@Rule
	public TemporaryFolder media = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer site;
	private String base;

	@Before
	public void startSite() throws Exception {
		// These are blank 8 by 8 JPEGs: pic is a post photo, tvpic a photo under tv/, and user a
		// profile picture. The server answers with a photo for an id, or a profile for a name,
		// whose .jpg file exists.
		for (String photo : new String[] {"pic", "tvpic", "user"}) {
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(media.getRoot(), photo + ".jpg"));
		}
		for (String video : new String[] {"vid", "rv", "tvv"}) {
			// Only the presence of these files matters: the server answers with a video for any id
			// whose .mp4 file exists, and these ids match the post, reel and tv paths used below.
			Files.write(new File(media.getRoot(), video + ".mp4").toPath(), new byte[] {0, 0, 0, 24});
		}
		// Port 0 lets the system pick a free port, so base is built from the port the server
		// actually got.
		site = MediaSite.start(0, media.getRoot());
		base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
	}

	@After
	public void stopSite() {
		site.stop(0);
	}

	// --- the main screen, the intro, the splash and the menu ---

	@Test
	public void launcherAsksForStorageThenShowsFourTabs() {
		// The launch intent must resolve to MainActivity, and a first start without storage
		// permission must ask for both permissions with request code 1000.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertEquals(1000, shadowOf(main).getLastRequestedPermission().requestCode);
		assertEquals(List.of(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions));

		// Both answers are -1, which means denied; the four tabs are still expected afterwards.
		main.onRequestPermissionsResult(1000, new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, new int[] {-1, -1});
		idle();
		TabLayout tabs = main.findViewById(R.id.tablayout1);
		String[] titles = {"Post", "Reel", "IGTV", "Profile Picture"};
		Class<?>[] fragments = {VideoFragmentActivity.class, ReelFragmentActivity.class, IgtvFragmentActivity.class, ProfilepicFragmentActivity.class};
		assertEquals(4, tabs.getTabCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
			assertEquals(fragments[i], tab(main, i).getClass());
		}
	}

	@Test
	public void introOpensOnTheFirstRunOnly() {
		// The first launch stores done under intro and starts IntroActivity. started drains that
		// start, so the second launch is judged only on its own starts.
		launch(new Intent());
		assertEquals("done", prefs("intro").getString("intro", ""));
		assertTrue(started().contains(IntroActivity.class.getName()));
		launch(new Intent());
		assertFalse(started().contains(IntroActivity.class.getName()));
	}

	@Test
	public void splashOpensAndClosesItself() throws Exception {
		launch(new Intent());
		// The splash is built from the exact intent the main screen fired.
		Intent splash = startedIntent(SplashActivity.class);
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		assertFalse(activity.isFinishing());
		// The Timer runs on a real thread with a 2000 ms delay, so this has to wait in real time;
		// waitFor allows up to about 10 s.
		waitFor(activity::isFinishing);
	}

	@Test
	public void splashMenuItemTogglesTheSplash() {
		MainActivity main = launch(new Intent());
		assertTrue(started().contains(SplashActivity.class.getName()));
		MenuItem item = menuItem(main, "Splash Screen");
		assertTrue(item.isChecked());
		// Unchecking the item writes no under the key splashe in the splash preferences. The next
		// launch then starts no splash until the item is checked again.
		main.onOptionsItemSelected(item);
		assertFalse(item.isChecked());
		assertEquals("no", prefs("splash").getString("splashe", ""));

		main = launch(new Intent());
		assertFalse(started().contains(SplashActivity.class.getName()));
		item = menuItem(main, "Splash Screen");
		assertFalse(item.isChecked());
		main.onOptionsItemSelected(item);
		assertTrue(item.isChecked());
		launch(new Intent());
		assertTrue(started().contains(SplashActivity.class.getName()));
	}

	@Test
	public void menuOpensTheIntroMailPagesAndAbout() {
		MainActivity main = launch(new Intent());
		// Drains the launch's own starts, so each getNextStartedActivity call below returns what
		// the menu item fired.
		started();
		main.onOptionsItemSelected(menuItem(main, "View Introduction Page"));
		assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		main.onOptionsItemSelected(menuItem(main, "Contact Developer"));
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getData().toString().contains("subject=SaveGram"));

		HashSet<String> pages = new HashSet<>();
		for (String title : new String[] {"Rate App", "More Apps", "Instagram Page", "YouTube Channel", "Upgrade to Pro"}) {
			main.onOptionsItemSelected(menuItem(main, title));
			Intent page = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertTrue(page.getDataString().startsWith("https://"));
			pages.add(page.getDataString());
		}
		assertEquals(5, pages.size());

		main.onOptionsItemSelected(menuItem(main, "About"));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("SaveGram", shadowOf(about).getTitle().toString());
		assertEquals("Back", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void introDotsFollowNextUntilStartCloses() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ViewPager pager = intro.findViewById(R.id.viewpager1);
		TextView next = intro.findViewById(R.id.textview_next);
		int[] dots = {R.id.imageview1, R.id.imageview2, R.id.imageview3, R.id.imageview4, R.id.imageview5, R.id.imageview6};
		// There are six pages with one dot each. The current page's dot uses the filled drawable
		// and the rest use the outline, and the button reads Start only on the last page.
		assertEquals(6, pager.getAdapter().getCount());
		for (int page = 0; page < 6; page++) {
			assertEquals(page, pager.getCurrentItem());
			for (int dot = 0; dot < 6; dot++) {
				Drawable drawable = ((ImageView) intro.findViewById(dots[dot])).getDrawable();
				assertEquals(dot == page ? R.drawable.ic_fill : R.drawable.ic_outline, shadowOf(drawable).getCreatedFromResId());
			}
			assertEquals(page == 5 ? "Start" : "Next", next.getText().toString());
			assertFalse(intro.isFinishing());
			next.performClick();
			idle();
		}
		// Next on the last page closes the intro, and Skip closes it from the first page.
		assertTrue(intro.isFinishing());

		intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.textview_skip).performClick();
		assertTrue(intro.isFinishing());
	}

	// --- the tabs against the site stand-in ---

	@Test
	public void postTabPreviewsAndDownloadsVideosAndPhotos() throws Exception {
		View post = tab(launch(new Intent()), 0).getView();
		get(post, base + "p/vid/");
		WebView web = post.findViewById(R.id.webview1);
		// A video answer loads its video_url into the WebView. This check polls because the answer
		// comes back from the worker thread.
		waitFor(() -> (base + "vid.mp4").equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertDownload(post, base + "vid.mp4", ".mp4");

		get(post, base + "p/pic/");
		waitFor(() -> showsFetchedImage(post));
		// A photo answer hides the WebView. The photo is downloaded from the p/<id>/media/?size=l
		// address, not from the display_url in the JSON.
		assertEquals(View.GONE, web.getVisibility());
		assertDownload(post, base + "p/pic/media/?size=l", ".jpg");
	}

	@Test
	public void badLinksAndEmptyDownloadsSayInvalidLink() {
		MainActivity main = launch(new Intent());
		String[] paths = {"p/pic/", "reel/rv/", "tv/tvv/", "user/"};
		for (int i : new int[] {0, 1, 2, 3}) {
			View tab = tab(main, i).getView();
			get(tab, base.substring("http://".length()) + paths[i]);
			assertEquals("Invalid Link", ShadowToast.getTextOfLatestToast());
			// A download with no fetched address also says Invalid Link; text with no link at all
			// then resets the picture to the placeholder.
			tab.findViewById(R.id.button_download).performClick();
			assertEquals("Invalid Link", ShadowToast.getTextOfLatestToast());
			((EditText) tab.findViewById(R.id.edittext1)).setText("no link here");
			tab.findViewById(R.id.button_get).performClick();
			assertEquals("Invalid Link", ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.image, shadowOf(((ImageView) tab.findViewById(R.id.imageview1)).getDrawable()).getCreatedFromResId());
		}
		// None of these paths may have queued a download.
		assertEquals(0, downloads().getRequestCount());
	}

	@Test
	public void sharedPostLinkIsFetchedByThePostTab() throws Exception {
		// The ?igsh=abc after the last slash must not stop the fetch, and the shared text must
		// appear unchanged in the field.
		View post = share(base + "p/vid/?igsh=abc", 0);
		waitFor(() -> (base + "vid.mp4").equals(shadowOf((WebView) post.findViewById(R.id.webview1)).getLastLoadedUrl()));
		assertEquals(base + "p/vid/?igsh=abc", ((EditText) post.findViewById(R.id.edittext1)).getText().toString());
	}

	@Test
	public void reelTabFetchesPastedAndSharedReels() throws Exception {
		// A shared reel link opens the Reel tab at index 1, and a pasted link afterwards works the
		// same way.
		View reel = share(base + "reel/vid/?igsh=abc", 1);
		waitFor(() -> (base + "vid.mp4").equals(shadowOf((WebView) reel.findViewById(R.id.webview1)).getLastLoadedUrl()));
		get(reel, base + "reel/rv/");
		waitFor(() -> (base + "rv.mp4").equals(shadowOf((WebView) reel.findViewById(R.id.webview1)).getLastLoadedUrl()));
		assertDownload(reel, base + "rv.mp4", ".mp4");
	}

	@Test
	public void igtvTabDownloadsVideosOnlyAndReportsALoginWall() throws Exception {
		View igtv = tab(launch(new Intent()), 2).getView();
		get(igtv, base + "tv/tvv/");
		waitFor(() -> (base + "tvv.mp4").equals(shadowOf((WebView) igtv.findViewById(R.id.webview1)).getLastLoadedUrl()));
		assertDownload(igtv, base + "tvv.mp4", ".mp4");

		get(igtv, base + "tv/tvpic/");
		// tvpic has only a photo, which this tab rejects. gone has no file, so the server sends
		// the login-wall body.
		waitFor(() -> "Invalid Link".equals(ShadowToast.getTextOfLatestToast()));
		get(igtv, base + "tv/gone/");
		waitFor(() -> "Please wait a few minutes before you try again".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void profileTabDownloadsThePictureAndReportsALoginWall() throws Exception {
		View profile = tab(launch(new Intent()), 3).getView();
		get(profile, base + "user/");
		waitFor(() -> showsFetchedImage(profile));
		assertDownload(profile, base + "user.jpg", ".jpg");

		get(profile, base + "nobody/");
		// nobody has no .jpg file, so the server answers with the login-wall body.
		waitFor(() -> "Please wait a few minutes before you try again".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void interstitialShowsWhenADownloadFlagsItAndTheNextLoads() throws Exception {
		// Permissions are granted first, so the screen starts normally without a permission
		// request.
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		// The current ad is read by reflection, so a newly loaded ad can be told apart from the
		// first one.
		Field field = MainActivity.class.getDeclaredField("mInterstitialAd");
		field.setAccessible(true);
		Object first = field.get(main);
		assertNotNull(first);
		prefs("ads").edit().putString("ads", "ads").commit();
		// Setting the flag must make the running screen clear it and put a new ad object in place
		// of the first.
		waitFor(() -> prefs("ads").getString("ads", "").isEmpty());
		idle();
		assertNotNull(field.get(main));
		assertNotSame(first, field.get(main));

		// Once the screen stops, nothing polls the flag to show an ad over it.
		screen.pause().stop();
		prefs("ads").edit().putString("ads", "ads").commit();
		// Gives real time for any polling to run; afterwards the flag must still be set.
		Thread.sleep(400);
		idle();
		assertEquals("ads", prefs("ads").getString("ads", ""));
	}

	// --- helpers ---

	private MainActivity launch(Intent intent) {
		// Granting first avoids the permission request seen in the first test, so setup reaches
		// the tabs.
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/** Shares the text as another app does and returns the tab that the relaunched screen shows. */
	private View share(String text, int tab) {
		// Marking the intro done keeps IntroActivity from starting. started then empties the queue
		// so that startedIntent finds the relaunch.
		prefs("intro").edit().putString("intro", "done").commit();
		started();
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, send).create();
		// A launch by ACTION_SEND must finish at once and fire a new start of MainActivity.
		assertTrue(first.get().isFinishing());
		Intent relaunch = startedIntent(MainActivity.class);
		// As the system does: a screen that finishes in onCreate is not started, only destroyed.
		MainActivity second = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
		first.destroy();
		idle();
		// The relaunch must not show the splash, and the pager must open on the tab that matches
		// the link.
		assertFalse(started().contains(SplashActivity.class.getName()));
		ViewPager pager = second.findViewById(R.id.viewpager1);
		assertEquals(tab, pager.getCurrentItem());
		return tab(second, tab).getView();
	}

	private Fragment tab(MainActivity main, int position) {
		ViewPager pager = main.findViewById(R.id.viewpager1);
		// The fragment's view is read only after the pager has selected that position and the
		// looper has idled.
		pager.setCurrentItem(position);
		idle();
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	private void get(View tab, String link) {
		((EditText) tab.findViewById(R.id.edittext1)).setText(link);
		tab.findViewById(R.id.button_get).performClick();
	}

	private void assertDownload(View tab, String address, String extension) {
		// The ads flag is emptied first, so the final check proves that this click set it.
		int before = downloads().getRequestCount();
		prefs("ads").edit().putString("ads", "").commit();
		tab.findViewById(R.id.button_download).performClick();
		assertEquals(before + 1, downloads().getRequestCount());
		DownloadManager.Request request = downloads().getRequest(before);
		assertEquals(address, shadowOf(request).getUri().toString());
		String name = shadowOf(request).getDestination().getLastPathSegment();
		// The name is the 14-digit timestamp, with two digits each for day, month, hour, minute
		// and second and four for the year, then the extension.
		assertTrue(name, name.matches("\\d{14}\\" + extension));
		assertTrue(shadowOf(request).getDestination().getPath().contains("/Download/"));
		assertEquals("SaveGram", shadowOf(request).getTitle().toString());
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
		assertEquals("ads", prefs("ads").getString("ads", ""));
	}

	private boolean showsFetchedImage(View tab) {
		Drawable drawable = ((ImageView) tab.findViewById(R.id.imageview1)).getDrawable();
		// A BitmapDrawable that was not made from the placeholder resource means the fetched
		// picture was drawn.
		return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() != R.drawable.image;
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private MenuItem menuItem(MainActivity main, String title) {
		Menu menu = ((Toolbar) main.findViewById(R.id._toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The class names of the activities started since the last call. */
	private List<String> started() {
		List<String> names = new ArrayList<>();
		// Each getNextStartedActivity call removes the intent it returns, so this loop empties the
		// queue.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	private Intent startedIntent(Class<?> activity) {
		// Starts of other activities met along the way are consumed and lost.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (intent.getComponent().getClassName().equals(activity.getName())) {
				return intent;
			}
		}
		throw new AssertionError(activity.getSimpleName() + " was not started");
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as RequestNetwork's callbacks and the ad
		// load callback.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms each, about 10 s, before the closing assert fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
