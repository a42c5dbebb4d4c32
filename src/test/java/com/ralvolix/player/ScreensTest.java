/*
 * Screen tests that drive the app's activities through Robolectric. Before each test the stub
 * account shop, site 1, is downloaded, so every screen starts with the same albums, genres and
 * songs. Host.open starts an activity and Host.row finds an adapter row by its text. Clicks on
 * views run handlers directly; dialog buttons are followed by Host.idle(0) so posted work finishes
 * before the asserts. next() takes the next activity intent the app has started, in start order,
 * and returns null once none is left.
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
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from a complete download, so screens have data without logging in.
		Host.download("shop", "1");
	}

	private static Intent next() {
		// Each call consumes one recorded intent, so a test calls it once per expected activity
		// start.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Runs the work the click posts to the main looper before the test reads results.
		Host.idle(0);
	}

	@Test
	public void albumsShowCommentsRenewalAndLoopTickThenATappedAlbumsSongs() {
		MainActivity albums = Host.open(MainActivity.class, null);
		View calm = Host.row(albums.playlistAdapter, R.id.table_title, "Calm");
		assertEquals("Slow songs for the morning", ((TextView) calm.findViewById(R.id.table_comment)).getText().toString());
		View archive = Host.row(albums.playlistAdapter, R.id.table_title, "Archive");
		// An album the subscription does not cover shows a renewal notice where its comment would
		// be.
		assertTrue(((TextView) archive.findViewById(R.id.table_comment)).getText().toString().startsWith("You need to renew"));

		Host.row(albums.playlistAdapter, R.id.table_title, "Drive").findViewById(R.id.table_loop).performClick();
		// State is reloaded from storage, so the assertion shows the tick was saved and not only
		// changed in memory.
		albums.api.restoreResults();
		// Drive is the second album, index 1.
		assertEquals("false", albums.api.getAlbums().get(1).get("loop"));

		calm.findViewById(R.id.table_title).performClick();
		// Tapping an album replaces the album list with its songs: the list is hidden, the header
		// takes the album name and Calm's two songs are shown.
		assertEquals(View.GONE, albums.findViewById(R.id.albums_genres_list).getVisibility());
		assertEquals("Calm", ((TextView) albums.findViewById(R.id.pods_top_title)).getText().toString());
		assertEquals(2, albums.adapter.getCount());
		// The opened screen and selection are stored as the autoplay target.
		assertEquals(MainActivity.class.getName(), Host.prefs().getString("autoplay_class", ""));
		assertEquals("Calm", Host.prefs().getString("autoplay_selected", ""));
	}

	@Test
	public void genresShowCommentsRenewalAndLoopTickThenATappedGenresSongs() {
		GenresActivity genres = Host.open(GenresActivity.class, null);
		assertEquals(View.VISIBLE, genres.findViewById(R.id.albums_genres_list).getVisibility());
		View rock = Host.row(genres.playlistAdapter, R.id.table_title, "Rock");
		assertEquals("Guitars", ((TextView) rock.findViewById(R.id.table_comment)).getText().toString());
		View jazz = Host.row(genres.playlistAdapter, R.id.table_title, "Jazz");
		assertTrue(((TextView) jazz.findViewById(R.id.table_comment)).getText().toString().startsWith("You need to renew"));

		rock.findViewById(R.id.table_loop).performClick();
		// Rock is the third genre, index 2. A tap on its loop box stores false.
		assertEquals("false", genres.api.getGenres().get(2).get("loop"));

		// On the genres screen the row image opens the genre as well as the title does.
		rock.findViewById(R.id.table_image).performClick();
		assertEquals(2, genres.adapter.getCount());
		assertEquals("Rock", ((TextView) genres.findViewById(R.id.pods_top_title)).getText().toString());
	}

	@Test
	public void songRowsPlayAndStoreTheirTicksAndDislikes() {
		MainActivity albums = Host.open(MainActivity.class, null);
		albums.showRecord("Drive");
		View motor = Host.row(albums.adapter, R.id.pods_title, "Motor");
		String id = albums.api.md5("/site1/drive/motor.mp3");

		motor.findViewById(R.id.pods_title).performClick();
		assertTrue(Host.player.isPlaying());
		assertEquals(id, Host.player.getSong());
		// The current playlist id is the list type, two spaces, then the album name.
		assertEquals("albums  Drive", Host.player.getCurrentPlaylist());

		motor.findViewById(R.id.pods_fav).performClick();
		motor.findViewById(R.id.pods_loop).performClick();
		assertEquals("true", albums.api.melodyList.get(id).get("is_fav"));
		// On an album screen the loop box changes only loop_albums; loop_genres keeps its value.
		assertEquals("false", albums.api.melodyList.get(id).get("loop_albums"));
		assertEquals("true", albums.api.melodyList.get(id).get("loop_genres"));

		CheckBox dislike = (CheckBox) motor.findViewById(R.id.pods_dislike);
		dislike.performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		assertTrue(report instanceof DislikeDialog);
		// Cancelling the report dialog rolls back both the check box and the stored flag.
		click(report, R.id.dd_cancel);
		assertFalse(dislike.isChecked());
		assertEquals("false", albums.api.melodyList.get(id).get("is_dislike"));

		dislike.performClick();
		report = ShadowDialog.getLatestDialog();
		((EditText) report.findViewById(R.id.dd_note)).setText("too loud");
		// Sending with a note keeps the box checked, stores the dislike and shows a thank-you
		// alert.
		click(report, R.id.dd_send);
		assertTrue(dislike.isChecked());
		assertEquals("true", albums.api.melodyList.get(id).get("is_dislike"));
		assertEquals("Thank you", Host.title(ShadowAlertDialog.getLatestAlertDialog()));

		ImageView artwork = (ImageView) motor.findViewById(R.id.pods_image);
		assertNotNull(((BitmapDrawable) artwork.getDrawable()).getBitmap());
		// The album's picture is dropped from the adapter's artwork cache. Row 1 is then rebound
		// into the same view, which shows that a bound row loses its old bitmap when no picture is
		// cached.
		albums.adapter.artwork.remove("Drive");
		albums.adapter.getView(1, motor, null);
		assertNull(((BitmapDrawable) artwork.getDrawable()).getBitmap());
	}

	@Test
	public void favouritesListTickedSongsAndUntickingRemovesTheRow() {
		MainActivity albums = Host.open(MainActivity.class, null);
		albums.api.setFavourites(albums.api.md5("/site1/calm/tide.mp3"), "true");
		FavouritesActivity favourites = Host.open(FavouritesActivity.class, null);
		assertEquals(1, favourites.adapter.getCount());
		View tide = Host.row(favourites.adapter, R.id.pods_title, "Tide");
		tide.findViewById(R.id.pods_fav).performClick();
		assertEquals(0, favourites.adapter.getCount());
		assertTrue(favourites.api.getFavourites().isEmpty());
	}

	@Test
	public void playlistsShowBuiltInAndSavedListsPlayRenameAndDelete() {
		MainActivity albums = Host.open(MainActivity.class, null);
		albums.api.addPlaylist("Quiet", new ArrayList<String>(Arrays.asList(albums.api.md5("/site1/calm/dawn.mp3"))));
		albums.api.addPlaylist("Loud", new ArrayList<String>(Arrays.asList(albums.api.md5("/site1/drive/road.mp3"))));
		PlaylistsActivity playlists = Host.open(PlaylistsActivity.class, null);
		// The two saved lists plus three other rows make five.
		assertEquals(5, playlists.playlistAdapter.getCount());

		Host.row(playlists.playlistAdapter, R.id.table_title, "Genres Playlist").findViewById(R.id.table_title).performClick();
		assertTrue(Host.player.isPlaying());
		assertEquals("loclist genres", Host.player.getCurrentPlaylist());
		// The Genres Playlist row plays all five songs of the download, under the id loclist
		// genres.
		assertEquals(5, Host.player.getSongs().size());

		View quiet = Host.row(playlists.playlistAdapter, R.id.table_title, "Quiet").findViewById(R.id.table_title);
		quiet.performLongClick();
		Dialog modify = ShadowDialog.getLatestDialog();
		((EditText) modify.findViewById(R.id.playlist_name)).setText("Loud");
		click(modify, R.id.pls_dialog_button);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You are attempting to overwrite an existing playlist", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		// After confirming, Loud holds Quiet's songs and Quiet no longer exists.
		assertEquals(Arrays.asList(albums.api.md5("/site1/calm/dawn.mp3")), playlists.api.customList.get("Loud"));
		assertNull(playlists.api.customList.get("Quiet"));

		Host.row(playlists.playlistAdapter, R.id.table_title, "Loud").findViewById(R.id.table_image).performLongClick();
		click(ShadowDialog.getLatestDialog(), R.id.pls_dialog_button_del);
		assertTrue(playlists.api.customList.isEmpty());
		// Deleting the last saved list makes the screen start itself again to show the new
		// contents.
		assertEquals(PlaylistsActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void saveStoresTheScreensSongsUnderANewName() {
		FavouritesActivity favourites = Host.open(FavouritesActivity.class, null);
		favourites.api.setFavourites(favourites.api.md5("/site1/drive/dust.mp3"), "true");
		favourites.findViewById(R.id.action_save_playlists).performClick();
		Dialog save = ShadowDialog.getLatestDialog();
		click(save, R.id.pls_dialog_button);
		// A blank name saves nothing.
		assertTrue(favourites.api.customList.isEmpty());

		favourites.findViewById(R.id.action_save_playlists).performClick();
		save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.playlist_name)).setText("Best");
		click(save, R.id.pls_dialog_button);
		assertEquals(Arrays.asList(favourites.api.md5("/site1/drive/dust.mp3")), favourites.api.customList.get("Best"));

		favourites.findViewById(R.id.action_save_playlists).performClick();
		save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.playlist_name)).setText("Best");
		// dawn is ticked after the dialog opens but before Save is pressed.
		favourites.api.setFavourites(favourites.api.md5("/site1/calm/dawn.mp3"), "true");
		click(save, R.id.pls_dialog_button);
		// Loud already exists, so nothing is written until the overwrite is confirmed.
		assertEquals(1, favourites.api.customList.get("Best").size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		// The confirmed list has both favourites, so the songs are read after the dialog was
		// opened, not when it was shown.
		assertEquals(2, favourites.api.customList.get("Best").size());
	}

	@Test
	public void overwritingAPlaylistFromThePlaylistsScreenReopensItOnceSaved() {
		PlaylistsActivity playlists = Host.open(PlaylistsActivity.class, null);
		playlists.api.addPlaylist("Best", new ArrayList<String>(Arrays.asList(playlists.api.md5("/site1/calm/dawn.mp3"))));
		Host.row(playlists.playlistAdapter, R.id.table_title, "Genres Playlist").findViewById(R.id.table_title).performClick();
		playlists.findViewById(R.id.action_save_playlists).performClick();
		Dialog save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.playlist_name)).setText("Best");
		click(save, R.id.pls_dialog_button);
		// No screen is started while the overwrite confirmation is still open.
		assertNull(next());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		PlaylistsActivity reopened = Host.open(PlaylistsActivity.class, next());
		// The reopened screen shows Best with the five songs of the list being played, replacing
		// its single saved song.
		assertEquals(5, reopened.api.customList.get("Best").size());
	}

	@Test
	public void theTopMenuOpensEachScreenWithTheThemeApplied() throws Exception {
		MainActivity albums = Host.open(MainActivity.class, null);
		// items and screens are parallel arrays; each menu button must start the screen at the
		// same index.
		int[] items = {R.id.menu_albums, R.id.menu_genres, R.id.menu_favourites, R.id.menu_playlist,
				R.id.menu_zones_playlist, R.id.menu_zones_schedule, R.id.menu_settings, R.id.menu_help};
		Class<?>[] screens = {MainActivity.class, GenresActivity.class, FavouritesActivity.class, PlaylistsActivity.class,
				ZonesPlaylistsActivity.class, ZonesScheduleActivity.class, LoginActivity.class, HelpDocActivity.class};
		for (int i = 0; i < items.length; i++) {
			albums.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
		assertEquals(View.GONE, albums.findViewById(R.id.menu_guide).getVisibility());
		// Menu icons and the logo are bitmaps rather than packaged drawables, which shows the
		// downloaded theme images were applied.
		assertTrue(((ImageButton) albums.findViewById(R.id.menu_albums)).getDrawable() instanceof BitmapDrawable);
		assertTrue(((ImageView) albums.findViewById(R.id.menu_logo)).getDrawable() instanceof BitmapDrawable);

		LoginActivity settings = Host.open(LoginActivity.class, null);
		assertEquals(0xFF102027, ((android.graphics.drawable.ColorDrawable) settings.findViewById(R.id.login_main).getBackground()).getColor());

		// Site 3 of the chain account is downloaded to check a different menu setup: favourites
		// and playlists are hidden and the guide button is shown.
		Host.download("chain", "3");
		MainActivity plain = Host.open(MainActivity.class, null);
		assertEquals(View.GONE, plain.findViewById(R.id.menu_favourites).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.menu_playlist).getVisibility());
		assertEquals(View.VISIBLE, plain.findViewById(R.id.menu_guide).getVisibility());
		plain.findViewById(R.id.menu_guide).performClick();
		// Tapping the guide button adds the overlay view to the screen.
		assertNotNull(plain.findViewById(R.id.overlay));
	}

	@Test
	public void helpOpensItsPageOnceAtStartAndOkGoesToAlbums() {
		((MPApp) RuntimeEnvironment.getApplication()).setIsHelp(true);
		Host.open(GenresActivity.class, null);
		Intent help = next();
		assertEquals(HelpDocActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("http://www.tunesync.example/help.html", help.getStringExtra("url"));
		// A second open of the same screen starts nothing, so the page appears only once.
		Host.open(GenresActivity.class, null);
		assertNull(next());

		HelpDocActivity page = Host.open(HelpDocActivity.class, help);
		assertEquals(help.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.web_help_doc)).getLastLoadedUrl());
		assertFalse(((CheckBox) page.findViewById(R.id.default_view)).isChecked());
		page.findViewById(R.id.default_view).performClick();
		// Ticking the box stores isHelp as 0, which keeps help from opening at the next start.
		assertEquals(0, Host.prefs().getInt("isHelp", 1));
		assertTrue(page.isDefaultView());

		page.findViewById(R.id.default_ok_button).performClick();
		// OK goes to the albums screen and closes the help page.
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}
}
