/*
 * Unit tests for the rules inside PodsAPI, PlayerService and DownloadService. The tests fill
 * PodsAPI's in-memory lists directly and then read them back through its getters. Song ids are
 * always md5 of the source path, so every lookup key here is built with api.md5. Tests that need
 * downloaded files or running services go through the Host helpers instead of building their own
 * state.
 */
package com.ralvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.os.PowerManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class RulesTest extends AppTest {
	private PodsAPI api;

	@Before
	public void setUp() throws Exception {
		// A new PodsAPI is built before every test, so lists filled by one test do not carry over
		// into the next.
		api = new PodsAPI("shop", "secret", "1", "", "", RuntimeEnvironment.getApplication());
	}

	/**
	 * Arguments are read as key, value, key, value; an odd count makes pairs[i + 1] throw
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static HashMap<String, String> map(String... pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Title is set to the source path so titles() returns paths. The song is stored under
	 * md5(source), the same key the API uses, and one tick value fills both loop_albums and
	 * loop_genres.
	 */
	private HashMap<String, String> song(String source, String album, String genre, String loop) {
		HashMap<String, String> song = map("source", source, "title", source, "album", album, "genre", genre,
				"loop_albums", loop, "loop_genres", loop);
		api.melodyList.put(api.md5(source), song);
		return song;
	}

	private static List<String> titles(List<HashMap<String, String>> songs) {
		ArrayList<String> titles = new ArrayList<String>();
		for (HashMap<String, String> song : songs) {
			titles.add(song.get("title"));
		}
		return titles;
	}

	@Test
	public void songIdsAreTheMd5OfTheSourceWithLeadingZerosKept() {
		// The expected values are the standard MD5 digests. The abc digest has 01 as its second
		// byte, so the expected string only matches if each byte is written as two hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", api.md5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", api.md5("abc"));
	}

	@Test
	public void songsFollowTheStoredOrderAndUnorderedOnesComeLast() {
		song("/a/1.mp3", "A", "G", "true");
		song("/a/2.mp3", "A", "G", "true");
		song("/a/3.mp3", "A", "G", "true");
		HashMap<String, Integer> order = new HashMap<String, Integer>();
		order.put(api.md5("/a/3.mp3"), 0);
		order.put(api.md5("/a/1.mp3"), 1);
		// The key is the list type, two spaces, then the album name, the same shape the player
		// reports as its current playlist.
		api.orderbyList.put("albums  A", order);
		api.saveOrderby();
		// The in-memory map is cleared after saving, so the assertion checks the order that
		// saveOrderby stored, not the map built above.
		api.orderbyList.clear();
		// 3.mp3 has position 0 and 1.mp3 has position 1. 2.mp3 has no stored position, so it goes
		// after both.
		assertEquals(Arrays.asList("/a/3.mp3", "/a/1.mp3", "/a/2.mp3"), titles(api.getPodsByAlbum("A")));
	}

	@Test
	public void theAlbumGenreLoopNeedsTheSongsTickAndItsAlbumOrGenreListed() {
		song("/a/in.mp3", "Looped", "Other", "true");
		song("/a/unticked.mp3", "Looped", "LoopedGenre", "false");
		song("/b/by-genre.mp3", "Off", "LoopedGenre", "true");
		song("/b/neither.mp3", "Off", "Other", "true");
		List<HashMap<String, String>> lists = Arrays.asList(map("name", "Looped", "loop", "true"),
				map("name", "LoopedGenre", "loop", "true"), map("name", "Off", "loop", "false"));
		// in.mp3 is kept through its looped album. unticked.mp3 is dropped despite its looped
		// genre because its own tick is false. by-genre.mp3 is kept through its genre alone.
		// neither.mp3 matches nothing, which leaves exactly two songs.
		List<String> loop = titles(api.getByAlbumGenre(lists, "albums"));
		assertEquals(2, loop.size());
		assertTrue(loop.containsAll(Arrays.asList("/a/in.mp3", "/b/by-genre.mp3")));
	}

	@Test
	public void zonePlaylistsAreScheduledGroupedAndTakeTheirImage() {
		song("/f/x.mp3", "Cover", "G", "true");
		api.albumsList.add(map("name", "Cover", "file", "COVER"));
		// Playlists name their folder by md5 of the folder path, which links these rows to
		// /f/x.mp3.
		String folder = api.md5("/f/");
		api.playList.add(map("title", "Day", "day", "1", "start_time", "0", "end_time", "3", "file", "", "albums", folder));
		api.playList.add(map("title", "Day", "day", "2", "start_time", "4", "end_time", "5", "file", "", "albums", folder));
		api.playList.add(map("title", "Own", "day", "-1", "start_time", "0", "end_time", "0", "file", "OWN", "albums", folder));
		api.playList.add(map("title", "Empty", "day", "-1", "start_time", "0", "end_time", "0", "file", "OWN", "albums", ""));

		// Both Day rows collapse into one entry. Day has no file of its own, so it takes COVER
		// from the album of its folder's song. Own keeps its own file. Empty has no folder and
		// ends up with an empty image.
		List<HashMap<String, String>> grouped = api.getZonesPlaylists(false, true);
		assertEquals(Arrays.asList("Day", "Own", "Empty"), titles(grouped));
		assertEquals(Arrays.asList("COVER", "OWN", ""),
				Arrays.asList(grouped.get(0).get("img"), grouped.get(1).get("img"), grouped.get(2).get("img")));

		// With the first flag set, only the two scheduled Day rows come back, in their stored
		// order; the second starts at slot 4.
		List<HashMap<String, String>> slots = api.getZonesPlaylists(true, false);
		assertEquals(2, slots.size());
		assertEquals("4", slots.get(1).get("start_time"));
		assertEquals(1, api.getZonesPlaylists(true, true).size());
		assertEquals(1, api.getZonesPlaylistSongs("playlist", "Day", false).size());
	}

	@Test
	public void customPlaylistsAreFoundByNameOrMd5AndLoseOneSongAtATime() {
		song("/c/1.mp3", "A", "G", "true");
		song("/c/2.mp3", "A", "G", "true");
		String one = api.md5("/c/1.mp3");
		// The stored list holds four ids, including one that matches no song and a repeat of the
		// first song.
		api.addPlaylist("Mine", new ArrayList<String>(Arrays.asList(one, "unknown", api.md5("/c/2.mp3"), one)));
		// Reading the list skips the unknown id but keeps the repeat, so three songs come back in
		// stored order.
		assertEquals(Arrays.asList("/c/1.mp3", "/c/2.mp3", "/c/1.mp3"), titles(api.getCustomPlaylist("Mine")));
		assertEquals(3, api.getCustomPlaylist(api.md5("Mine")).size());
		assertTrue(api.getCustomPlaylist("Other").isEmpty());

		// Only the first occurrence is removed. The unknown id is still kept in the stored list,
		// as the next assertion shows.
		api.removeCustomListSong("Mine", one);
		assertEquals(Arrays.asList("unknown", api.md5("/c/2.mp3"), one), api.customList.get("Mine"));
		api.renamePlaylist("Mine", "Mine");
		assertEquals(2, api.getCustomPlaylist("Mine").size());
	}

	@Test
	public void thePlayerWrapsAroundAndFollowsItsSongIntoANewList() {
		PlayerService player = Host.player;
		player.setPlayList(new ArrayList<String>(Arrays.asList("a", "b", "c")));
		// Positions wrap around: with three songs, -1 goes to the last index (2) and 3 goes back
		// to 0.
		assertEquals(2, (int) player.checkSongPosition(-1));
		assertEquals(0, (int) player.checkSongPosition(3));
		player.setSongPosition(1);
		// The current song b was at index 1. The new list has b at index 2, and getSong still
		// returns b, so the position follows the song.
		player.setPlayList(new ArrayList<String>(Arrays.asList("x", "y", "b")));
		assertEquals("b", player.getSong());
		// This list does not contain b, so the player settles on z, the only entry.
		player.setPlayList(new ArrayList<String>(Arrays.asList("z")));
		assertEquals("z", player.getSong());
	}

	@Test
	public void scheduledAdsPlayOnlyOnTodayInsideTheirSlot() throws Exception {
		Host.download("shop", "1");
		ZonesPlaylistsActivity zones = Host.open(ZonesPlaylistsActivity.class, null);
		Host.idle(0);
		// The periodic timer is cancelled, so only the two explicit runAds calls decide whether an
		// ad plays.
		zones.periodicalAdsTimer.cancel();
		zones.api.setFavourites(zones.api.md5("/site1/calm/dawn.mp3"), "true");
		zones.updateSongList(zones.api.getFavourites(), true);

		Calendar now = Calendar.getInstance();
		// Maps Calendar's Sunday=1..Saturday=7 onto Monday=1..Sunday=7. For example, Monday (2)
		// gives (2+5)%7+1 = 1 and Sunday (1) gives 6%7+1 = 7.
		int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// The current quarter-hour of the day, 0 to 95. For example, 10:05 gives 605/15 = 40.
		String slot = String.valueOf((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / 15);
		// The first ad is scheduled for tomorrow. The second is for today, but its start is the
		// slot with a 1 appended as text (40 becomes 401), so it lies ahead of now. Neither should
		// play.
		zones.api.adsList = new ArrayList<HashMap<String, String>>(Arrays.asList(
				map("day", String.valueOf(today % 7 + 1), "start_time", "0", "end_time", "95", "tracks", "2", "period", "0"),
				map("day", String.valueOf(today), "start_time", slot + "1", "end_time", "999", "tracks", "2", "period", "0")));
		zones.runAds();
		Host.idle(1);
		assertFalse(Host.player.isAdsPlay);

		// This ad starts and ends in the current slot of today, so it is the one that makes the
		// player switch into ad mode.
		zones.api.adsList.add(map("day", String.valueOf(today), "start_time", slot, "end_time", slot, "tracks", "2", "period", "0"));
		zones.runAds();
		Host.idle(1);
		assertTrue(Host.player.isAdsPlay);
	}

	@Test
	public void eachServiceHoldsOneWakeLockHoweverOftenStartedAndFreesItOnDestroy() {
		for (Service service : new Service[] {Host.player, Host.downloader}) {
			service.onStartCommand(null, 0, 1);
			// The lock from the first start is kept, so the test can check that the second start
			// does not leave it held after destroy.
			PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
			service.onStartCommand(null, 0, 2);
			service.onDestroy();
			assertFalse(first.isHeld());
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
	}

	@Test
	public void aFileTheServiceRefusesIsNotStoredAndFailsTheDownload() throws Exception {
		MainActivity main = Host.download("shop", "1");
		File dawn = main.getFileStreamPath(main.api.md5("/site1/calm/dawn.mp3") + ".mp3");
		HashMap<String, String> params = map("user", "shop", "password", "secret", "blog_id", "1", "file", "/site1/calm/none.mp3");
		// makeRequest is looked up as a declared method and made accessible, so the test can call
		// it directly.
		Method request = DownloadService.class.getDeclaredMethod("makeRequest", String.class, Map.class, String.class, String.class);
		request.setAccessible(true);
		// Asks for a file the stub service refuses, writing to dawn's file name. That file was
		// stored by the download above.
		request.invoke(Host.downloader, "file", params, dawn.getName(), "");
		assertEquals("url", Host.downloader.getResults());
		assertFalse(dawn.exists());
	}

	@Test
	public void theTimeLeftIsEstimatedFromTheDownloadRate() {
		DownloadService download = Host.downloader;
		// Before any download has started the estimate is only a waiting message.
		assertEquals("Waiting...", download.getEtl());
		download.start_time = System.currentTimeMillis() - 10000;
		download.downloaded = 2000000;
		download.total = 4000000;
		// 2,000,000 bytes in 10 s is 200,000 B/s. The 2,000,000 bytes left take 10 s.
		assertEquals("10s", download.getEtl());
		download.total = 2000000 * 400L;
		// 798,000,000 bytes left at 200,000 B/s is 3990 s, or 1h 6m 30s. The shown text drops the
		// seconds.
		assertEquals("1h 6m", download.getEtl());
		download.progress = 99;
		// At 99 percent the rate is no longer used and a fixed message is shown.
		assertEquals("Just finishing up", download.getEtl());
	}

	@Test
	public void aSecondSyncKeepsEachSongsOwnFlagsAndCountsItsOwnBytes() throws Exception {
		MainActivity main = Host.download("shop", "1");
		String tide = main.api.md5("/site1/calm/tide.mp3");
		File road = main.getFileStreamPath(main.api.md5("/site1/drive/road.mp3") + ".mp3");
		File dust = main.getFileStreamPath(main.api.md5("/site1/drive/dust.mp3") + ".mp3");
		// Two stored files are deleted, so the second sync has exactly these two to fetch again.
		road.delete();
		dust.delete();
		main.api.setFavourites(tide, "true");
		main.api.setLoop(tide, "false", "genres");
		main.api.setCounter(tide, "song");
		main.api.saveResults();

		main.api.sync();
		Host.awaitDownload();
		// The byte counter covers only the two re-fetched files, not songs already present.
		assertEquals(road.length() + dust.length(), Host.downloader.downloaded);
		HashMap<String, String> kept = main.api.melodyList.get(tide);
		assertEquals("true", kept.get("is_fav"));
		assertEquals("false", kept.get("loop_genres"));
		assertEquals("1", kept.get("counter"));
		HashMap<String, String> other = main.api.melodyList.get(main.api.md5("/site1/calm/dawn.mp3"));
		// dawn was never changed, so it keeps the default flags. This shows tide's values were not
		// applied to other songs.
		assertEquals("false", other.get("is_fav"));
		assertEquals("true", other.get("loop_genres"));
	}
}
