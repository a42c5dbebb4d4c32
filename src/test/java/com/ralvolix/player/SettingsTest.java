/*
 * Tests of the settings screen and the account flows it starts against the stub service. These
 * cover a good login, refused logins, choosing between two sites, running out of space,
 * cancelling, the usage report, expired songs and the automatic resync. login() only fills the
 * fields and presses the button. The outcome is read through Host.awaitDownload, which waits for
 * the download and returns the dialog it shows, or null when none appears.
 */
package com.ralvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

public class SettingsTest extends AppTest {


	private LoginActivity login(String user, String password) throws Exception {
		LoginActivity login = Host.open(LoginActivity.class, null);
		// Host.idle(0) runs the screen's startup work, so later field values are not overwritten
		// by the saved ones.
		Host.idle(0);
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_login).performClick();
		return login;
	}

	private Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void settingsShowSavedFieldsVersionAndTheGuideOnce() {
		Host.prefs().edit().putString("api_username", "shop").putString("location", "Front desk").commit();
		LoginActivity first = Host.open(LoginActivity.class, null);
		assertEquals("shop", ((EditText) first.findViewById(R.id.login_username)).getText().toString());
		assertEquals("Front desk", ((EditText) first.findViewById(R.id.login_location)).getText().toString());
		assertEquals("1.0.1", ((TextView) first.findViewById(R.id.login_version)).getText().toString());
		View guide = first.findViewById(R.id.overlay);
		// The guide has three slides; each tap moves on, and the third removes the overlay.
		for (int slide = 0; slide < 3; slide++) {
			assertNotNull(first.findViewById(R.id.overlay));
			guide.performClick();
		}
		assertNull(first.findViewById(R.id.overlay));
		// A second open does not show the guide again.
		assertNull(Host.open(LoginActivity.class, null).findViewById(R.id.overlay));
	}

	@Test
	public void termsAndLicenseOpenTheirPages() {
		LoginActivity login = Host.open(LoginActivity.class, null);
		login.viewTerms(null);
		Intent terms = next();
		assertEquals(HelpDocActivity.class.getName(), terms.getComponent().getClassName());
		// With no license or terms address saved, the terms page is the service's terms mode.
		assertEquals("http://pods-service.example/api.php?mode=terms", terms.getStringExtra("url"));
		Host.prefs().edit().putString("license_url", "http://www.tunesync.example/license.html").commit();
		login.viewLicense(null);
		assertEquals("http://www.tunesync.example/license.html", next().getStringExtra("url"));
	}

	@Test
	public void aGoodAccountDownloadsSongsSettingsAndTheme() throws Exception {
		LoginActivity login = login("shop", "secret");
		AlertDialog done = Host.awaitDownload();
		assertEquals("Download complete", Host.title(done));

		PodsAPI api = login.api;
		assertEquals(5, api.melodyList.size());
		for (HashMap<String, String> song : api.melodyList.values()) {
			File stored = login.getFileStreamPath(api.md5(song.get("source")) + ".mp3");
			// Each stored file is named md5(source).mp3, and its length must equal the size the
			// service reported for that song.
			assertEquals(Long.parseLong(song.get("size")), stored.length());
		}
		assertEquals(3, api.getAlbums().size());
		assertEquals(4, api.getGenres().size());
		assertEquals(2, api.getZonesPlaylists(false, true).size());
		assertEquals(8, api.adsList.size());
		assertTrue(login.getFileStreamPath("ad_4.mp3").length() > 0);
		assertEquals("FF7043", api.theme.get("highlight_playlist"));
		assertNotNull(api.getImage("logo"));
		assertTrue(Host.prefs().getBoolean("allow_shuffle", false));
		assertEquals("http://www.tunesync.example/help.html", Host.prefs().getString("help_url", ""));

		done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle(0);
		// The dialog's neutral button starts the albums screen; opening it with that intent shows
		// the three downloaded albums.
		MainActivity main = Host.open(MainActivity.class, next());
		assertEquals(3, main.playlistAdapter.getCount());
	}

	@Test
	public void wrongPasswordAndUnknownAccountAreRefused() throws Exception {
		login("shop", "wrong");
		assertEquals("Password is incorrect", Host.title(Host.awaitDownload()));
		login("nobody", "secret");
		assertEquals("User name unknown", Host.title(Host.awaitDownload()));
	}

	@Test
	public void twoSitesAskForOneAndTheChosenOneDownloads() throws Exception {
		LoginActivity login = login("chain", "secret");
		AlertDialog ask = Host.awaitDownload();
		assertEquals("Site selection required", Host.title(ask));
		Spinner sites = (Spinner) login.findViewById(R.id.login_blog_id);
		assertEquals(View.VISIBLE, sites.getVisibility());
		// The chain account has two sites, so login stops and asks for one; the site spinner
		// becomes visible with both entries.
		assertEquals(2, sites.getCount());

		ask.dismiss();
		sites.setSelection(1);
		login.findViewById(R.id.login_login).performClick();
		assertEquals("Download complete", Host.title(Host.awaitDownload()));
		// Choosing the second entry and logging in again downloads site 3 and stores it as
		// blog_id.
		assertEquals("3", Host.prefs().getString("blog_id", ""));
		assertEquals("Reel", login.api.getSongBySongMD5(login.api.md5("/site3/folk/reel.mp3")));
	}

	@Test
	public void noFreeSpaceStopsTheDownload() throws Exception {
		// The data directory is reported with zero free blocks.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 0, 0);
		LoginActivity login = login("shop", "secret");
		assertEquals("No free space", Host.title(Host.awaitDownload()));
		// The download stops before any song is stored.
		assertTrue(login.api.melodyList.isEmpty());
	}

	@Test
	public void cancelEndsTheDownloadWithoutADialog() throws Exception {
		// The download waits behind this task until Cancel has been pressed.
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		login("shop", "secret");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle(0);
		hold.countDown();
		// A cancelled download shows no dialog and records cancelled as its result.
		assertNull(Host.awaitDownload());
		assertEquals("cancelled", Host.downloader.getResults());
	}

	@Test
	public void aChangeSendsTheUsageReport() throws Exception {
		MainActivity main = Host.download("shop", "1");
		PodsAPI api = main.api;
		String dawn = api.md5("/site1/calm/dawn.mp3");
		api.setDislike(dawn, "true", "too loud");
		api.setCounter(dawn, "song");
		api.logPlaylist("albums  Calm");
		File logs = new File("stubs/logs");
		// Counts the files already sent, so the check below sees exactly one new report.
		int before = logs.exists() ? logs.list().length : 0;

		Host.prefs().edit().putInt("isSendLog", 1).commit();
		main.logChange();
		// Waits at most 200 × 25 ms = 5 s, stopping once the flag is no longer 1.
		for (int i = 0; i < 200 && Host.prefs().getInt("isSendLog", 1) == 1; i++) {
			Thread.sleep(25);
		}
		File[] sent = logs.listFiles();
		assertEquals(before + 1, sent.length);
		// Files are sorted by name, and the last one is read as the new report.
		java.util.Arrays.sort(sent);
		JSONObject report = new JSONObject(new String(Files.readAllBytes(sent[sent.length - 1].toPath())));
		assertEquals("device-1", report.getJSONObject("device").getString("deviceid"));
		JSONObject song = report.getJSONObject(dawn);
		assertEquals(1, song.getInt("isDislike"));
		assertEquals("too loud", song.getString("DislikeReason"));
		assertEquals(1, song.getInt("isPlayed"));
		assertEquals("/site1/calm/dawn.mp3", report.getJSONArray("time_log").getJSONObject(0).getString("file"));
		assertEquals("albums  Calm", report.getJSONArray("playlist_log").getJSONObject(0).getString("file"));

		// After a report is sent, the dislike reason and both logs are absent from the next full
		// list, so they are sent only once.
		JSONObject again = new JSONObject(api.getFullList());
		assertFalse(again.getJSONObject(dawn).has("DislikeReason"));
		assertFalse(again.has("time_log"));
		assertFalse(again.has("playlist_log"));
	}

	@Test
	public void anExpiredSongIsRemovedWithItsFileAndTheAlertShows() throws Exception {
		MainActivity main = Host.download("chain", "2");
		String gone = main.api.md5("/site2/old/gone.mp3");
		// gone.mp3 is already expired at download time, so its file is never stored.
		assertFalse(main.getFileStreamPath(gone + ".mp3").exists());

		((MPApp) main.getApplication()).setIsExpired(true);
		MainActivity restarted = Host.open(MainActivity.class, null);
		assertNull(restarted.api.melodyList.get(gone));
		// A song that is only close to expiry stays in the list.
		assertEquals("Soon", restarted.api.getSongBySongMD5(restarted.api.md5("/site2/old/soon.mp3")));
		boolean alert = false;
		// Other dialogs may be shown as well, so every shown dialog is searched for the expiry
		// alert.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			alert |= dialog instanceof AlertDialog && "Subscriptions now expired".equals(Host.title((AlertDialog) dialog));
		}
		assertTrue(alert);
	}

	@Test
	public void aScreenSyncsByItselfOnceNextSyncHasPassed() throws Exception {
		Host.download("shop", "1");
		long next = Host.prefs().getLong("next_sync", 0);
		assertTrue(next > System.currentTimeMillis());
		// next_sync is moved into the past to make the next screen sync on its own.
		Host.prefs().edit().putLong("next_sync", System.currentTimeMillis() - 1000).commit();

		Host.open(GenresActivity.class, null);
		Host.idle(60);
		// After 60 idle seconds, either the download is running or it has already stored a result.
		assertTrue(Host.downloader.is_executed || !Host.downloader.getResults().equals(""));
		assertEquals("Download complete", Host.title(Host.awaitDownload()));
		// A finished sync sets next_sync into the future again, so it does not repeat at once.
		assertTrue(Host.prefs().getLong("next_sync", 0) > System.currentTimeMillis());
	}
}
