/*
 * Checks playback on the catalogue of account "shop", site "1", which is synced before each test:
 * zone tiles, songs left out of a zone, the schedule, ads, missing files, the player bar and the
 * track-length limit. Each check drives the screens by clicks or direct calls. It then reads the
 * bound PlayerService through Host.player and the usage report through the api's full list. Every
 * media file lasts Host.SONG_MS, 180 seconds, so looper idles of that length move play from one
 * song or ad to the next.
 */
package com.ralvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class PlayTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		Host.download("shop", "1");
	}

	/**
	 * Tapping the title of the "Evening" tile starts that zone playlist; the open screen is
	 * returned for further calls.
	 */
	private static ZonesPlaylistsActivity playEvening() {
		ZonesPlaylistsActivity zones = Host.open(ZonesPlaylistsActivity.class, null);
		Host.row(zones.playlistAdapter, R.id.table_title, "Evening").findViewById(R.id.table_title).performClick();
		return zones;
	}

	/**
	 * The MediaPlayer sits in a private static field, so it is read by reflection with a null
	 * owner, and its volume is read from the shadow.
	 */
	private static float songVolume() throws Exception {
		Field player = PlayerService.class.getDeclaredField("player");
		player.setAccessible(true);
		return shadowOf((MediaPlayer) player.get(null)).getLeftVolume();
	}

	/** The files of the usage report's play log. */
	private static ArrayList<String> playedFiles(PodsAPI api) throws Exception {
		ArrayList<String> played = new ArrayList<String>();
		JSONArray log = new JSONObject(api.getFullList()).getJSONArray("time_log");
		for (int i = 0; i < log.length(); i++) {
			played.add(log.getJSONObject(i).getString("file"));
		}
		return played;
	}

	private static String text(BaseActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void zonePlaylistsShowTilesAndATappedTilePlaysItsFoldersSongs() {
		// "playlist" is eight characters long, so the player's list name is "playlistEvening" with
		// no padding.
		ZonesPlaylistsActivity zones = playEvening();
		assertEquals(2, zones.playlistAdapter.getCount());
		assertTrue(Host.player.isPlaying());
		assertEquals("playlistEvening", Host.player.getCurrentPlaylist());
		assertEquals(3, Host.player.getSongs().size());
	}

	@Test
	@Config(qualifiers = "large")
	public void aSongUntickedInAZoneIsKeptOutOfItsPlay() {
		ZonesPlaylistsActivity zones = playEvening();
		assertEquals(3, zones.adapter.getCount());
		// Unticking Road's loop box records it as disabled for this zone; playing Dust then
		// rebuilds the list without it, so three songs become two.
		Host.row(zones.adapter, R.id.pods_title, "Road").findViewById(R.id.pods_loop).performClick();
		Host.row(zones.adapter, R.id.pods_title, "Dust").findViewById(R.id.pods_title).performClick();
		assertTrue(Host.player.isPlaying());
		assertEquals(zones.api.md5("/site1/drive/dust.mp3"), Host.player.getSong());
		assertEquals(2, Host.player.getSongs().size());
		assertFalse(Host.player.getSongs().contains(zones.api.md5("/site1/drive/road.mp3")));
	}

	@Test
	public void theSchedulePlaysThePlaylistOfNow() {
		// The schedule screen starts on its own the playlist whose 15-minute slots cover the
		// current time.
		ZonesScheduleActivity schedule = Host.open(ZonesScheduleActivity.class, null);
		assertEquals(1, schedule.playlistAdapter.getCount());
		assertTrue(Host.player.isPlaying());
		assertEquals("scheduleAll day", Host.player.getCurrentPlaylist());
		assertEquals(5, Host.player.getSongs().size());
	}

	@Test
	public void nothingScheduledStartsNothing() throws Exception {
		// A second sync for account "chain", site "3", replaces the catalogue, and with nothing
		// scheduled now the player stays stopped.
		Host.download("chain", "3");
		Host.open(ZonesScheduleActivity.class, null);
		assertFalse(Host.player.isPlaying());
	}

	@Test
	public void aPeriodicalAdPlaysAfterItsPeriodAndTheSongComesBackAtFullVolume() throws Exception {
		playEvening();
		String song = Host.player.getSong();
		// The periodical ad needs real time to pass; idling one second then lets the looper handle
		// what came due.
		Thread.sleep(6500);
		Host.idle(1);
		assertTrue(Host.player.isAdsPlay);
		assertFalse(Host.player.isPlaying());

		// 181 seconds covers one ad of 180 seconds, after which the same song resumes at full
		// volume.
		Host.idle(Host.SONG_MS / 1000 + 1);
		assertFalse(Host.player.isAdsPlay);
		assertTrue(Host.player.isPlaying());
		assertEquals(song, Host.player.getSong());
		assertEquals(1.0f, songVolume(), 0.0f);
	}

	@Test
	public void aScheduledAdSetPlaysEveryAdInTurnButNotWhilePaused() throws Exception {
		ZonesPlaylistsActivity zones = playEvening();
		// The periodical timer is cancelled so only runAds's set plays; while paused it starts no
		// ad.
		zones.periodicalAdsTimer.cancel();
		Host.player.pause();
		zones.runAds();
		Host.idle(1);
		assertFalse(Host.player.isAdsPlay);

		Host.player.start();
		zones.runAds();
		// Each of the three ads takes one second to start and then 180 seconds to play.
		for (int ad = 0; ad < 3; ad++) {
			Host.idle(1);
			assertTrue(Host.player.isAdsPlay);
			assertFalse(Host.player.isPlaying());
			Host.idle(Host.SONG_MS / 1000);
		}
		Host.idle(1);
		assertTrue(Host.player.isPlaying());
		ArrayList<String> played = playedFiles(zones.api);
		assertTrue(played.containsAll(java.util.Arrays.asList("ad_2.mp3", "ad_3.mp3", "ad_4.mp3")));
	}

	@Test
	public void anAdOrSongWhoseFileIsGoneIsPassedOverUncounted() throws Exception {
		ZonesPlaylistsActivity zones = playEvening();
		zones.periodicalAdsTimer.cancel();
		String song = Host.player.getSong();
		zones.getFileStreamPath("ad_3.mp3").delete();
		zones.runAds();
		// With ad_3's file gone, one ad is still playing after 181 seconds; after another 181 the
		// set has ended, so only two ads played.
		Host.idle(Host.SONG_MS / 1000 + 1);
		assertTrue(Host.player.isAdsPlay);
		Host.idle(Host.SONG_MS / 1000 + 1);
		assertFalse(Host.player.isAdsPlay);
		assertTrue(Host.player.isPlaying());
		assertEquals(song, Host.player.getSong());

		ArrayList<String> songs = Host.player.getSongs();
		// The song after the current one, wrapping with modulo; deleting its file makes the first
		// skip stop on it and the second skip play the next.
		String gone = songs.get((songs.indexOf(song) + 1) % songs.size());
		zones.getFileStreamPath(gone + ".mp3").delete();
		zones.findViewById(R.id.bb_fwd).performClick();
		assertFalse(Host.player.isPlaying());
		assertEquals(gone, Host.player.getSong());
		zones.findViewById(R.id.bb_fwd).performClick();
		assertTrue(Host.player.isPlaying());

		ArrayList<String> played = playedFiles(zones.api);
		assertTrue(played.containsAll(java.util.Arrays.asList("ad_2.mp3", "ad_4.mp3")));
		assertFalse(played.contains("ad_3.mp3"));
		assertFalse(played.contains(zones.api.melodyList.get(gone).get("source")));
	}

	@Test
	public void thePlayerBarPlaysPausesSkipsSeeksAndShowsTheSong() {
		MainActivity albums = Host.open(MainActivity.class, null);
		// With nothing playing, play starts the albums loop from position 0.
		albums.findViewById(R.id.bb_play).performClick();
		assertTrue(Host.player.isPlaying());
		ArrayList<String> songs = Host.player.getSongs();
		assertEquals(5, songs.size());
		assertEquals(songs.get(0), Host.player.getSong());
		Host.idle(1);
		assertEquals(albums.api.getSongBySongMD5(songs.get(0)), text(albums, R.id.bb_track_name));
		// time(180000) gives 180000/60000 = 3 minutes and 180000/1000 % 60 = 0 seconds.
		assertEquals("3:00", text(albums, R.id.bb_full_time));
		assertEquals(View.VISIBLE, albums.findViewById(R.id.bb_shuffle).getVisibility());

		// Back from the first song wraps to the last of the five.
		albums.findViewById(R.id.bb_back).performClick();
		assertEquals(songs.get(4), Host.player.getSong());
		albums.findViewById(R.id.bb_fwd).performClick();
		assertEquals(songs.get(0), Host.player.getSong());

		SeekBar bar = (SeekBar) albums.findViewById(R.id.bb_progress_bar);
		// A user seek to 50 percent goes to 50 × 180000 / 100 = 90000 ms, shown as "1:30".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		Host.idle(1);
		assertEquals("1:30", text(albums, R.id.bb_current_time));

		albums.findViewById(R.id.bb_play).performClick();
		assertTrue(Host.player.isPaused());
		albums.findViewById(R.id.bb_play).performClick();
		assertTrue(Host.player.isPlaying());

		String playing = Host.player.getSong();
		// Shuffling reorders the list but never changes the song that is playing.
		for (int i = 0; i < 10; i++) {
			albums.findViewById(R.id.bb_shuffle).performClick();
			assertEquals(playing, Host.player.getSong());
		}
	}

	@Test
	public void maxTrackLengthMovesOnAndShuffleNeedsAllowing() {
		// A 30-second limit means checkTrackLength skips once the position reaches 30000 ms. The
		// song is unchanged after 29 ticks and the second song plays after 31. Without
		// allow_shuffle, onPostCreate hides the shuffle button.
		Host.prefs().edit().putInt("max_track_length", 30).putBoolean("allow_shuffle", false).commit();
		MainActivity albums = Host.open(MainActivity.class, null);
		assertEquals(View.GONE, albums.findViewById(R.id.bb_shuffle).getVisibility());
		albums.findViewById(R.id.bb_play).performClick();
		String first = Host.player.getSong();
		Host.idle(29);
		assertEquals(first, Host.player.getSong());
		Host.idle(2);
		assertEquals(Host.player.getSongs().get(1), Host.player.getSong());
	}
}
