/*
 * Checks where LaunchActivity sends the app: each case saves account and screen settings in the
 * "config" preferences, opens the launch screen and asserts on the intent it starts next. One case
 * follows that intent chain to a screen that is already playing, and one fires the
 * uncaught-exception handler the launch installs. AppTest gives each test fresh bound services and
 * closes its screens afterwards.
 */
package com.ralvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class LaunchTest extends AppTest {


	/**
	 * Opens the launch screen with no intent and returns the first activity intent it started.
	 */
	private Intent launch() {
		Host.open(LaunchActivity.class, null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void routesByAccountAndSavedScreen() {
		// No saved username or password sends the launch to login.
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());

		// With autoplay off, a saved screen and selection are ignored and the albums screen opens
		// with isAutoplay "N".
		Host.prefs().edit().putString("api_username", "shop").putString("api_password", "secret")
				.putString("autoplay_class", GenresActivity.class.getName()).putString("autoplay_selected", "Rock").commit();
		Intent plain = launch();
		assertEquals(MainActivity.class.getName(), plain.getComponent().getClassName());
		assertEquals("N", plain.getStringExtra("isAutoplay"));
		MainActivity albums = Host.open(MainActivity.class, plain);
		assertEquals(View.VISIBLE, albums.findViewById(R.id.albums_genres_list).getVisibility());

		// A saved class name that does not resolve falls back to the albums screen with an empty
		// selection.
		Host.prefs().edit().putBoolean("autoplay", true).putString("autoplay_class", "com.ralvolix.player.Gone").commit();
		Intent gone = launch();
		assertEquals(MainActivity.class.getName(), gone.getComponent().getClassName());
		assertEquals("", gone.getStringExtra("isSelected"));

		// The autoplay flag is still on from above, so the saved genres screen opens even with no
		// selection saved.
		Host.prefs().edit().putString("autoplay_class", GenresActivity.class.getName()).remove("autoplay_selected").commit();
		GenresActivity genres = Host.open(GenresActivity.class, launch());
		assertEquals(View.VISIBLE, genres.findViewById(R.id.albums_genres_list).getVisibility());
	}

	@Test
	public void autoplayOpensTheSavedScreenAndSelectionPlaying() throws Exception {
		Host.download("shop", "1");
		Host.prefs().edit().putBoolean("autoplay", true).putString("autoplay_class", GenresActivity.class.getName())
				.putString("autoplay_selected", "Rock").commit();
		// Host.follow opens each screen the launch chain starts, and idle(0) runs the work they
		// posted.
		Activity screen = Host.follow(launch());
		Host.idle(0);

		assertTrue(screen instanceof GenresActivity);
		assertEquals("Rock", ((TextView) screen.findViewById(R.id.pods_top_title)).getText().toString());
		assertTrue(Host.player.isPlaying());
		// "genres" is padded to eight characters before the selection name, as BaseActivity joins
		// loop_type and play_list_name.
		assertEquals("genres  Rock", Host.player.getCurrentPlaylist());
		assertEquals(2, Host.player.getSongs().size());
	}

	@Test
	public void anUncaughtExceptionRestartsLaunch() {
		// The launch replaces the JVM-wide default handler, so the earlier one is put back in
		// finally for the tests that follow.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			launch();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
			Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
			assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
			// ShadowProcess records the kill instead of ending the test JVM.
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
