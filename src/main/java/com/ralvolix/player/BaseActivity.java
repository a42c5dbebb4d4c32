package com.ralvolix.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The screen every page of the app extends: it loads the saved subscription, binds the player and
 * download services, and runs the top menu, the player bar, the first-run guide and usage reports.
 */
public class BaseActivity extends Activity {

	PodsAPI api;
	SharedPreferences prefs;

	/** Eight characters wide; subclasses set it before super.onCreate. */
	String loop_type = "none    ";
	String play_list_name = "";
	String itemClicked = "";
	boolean is_large = false;

	PodsAdapter adapter;
	BaseAdapter_ playlistAdapter;

	PlayerService pls;
	DownloadService download;
	Boolean isDownload = false;

	/** The songs of the list shown on this screen. */
	ArrayList<HashMap<String, String>> currentList = new ArrayList<HashMap<String, String>>();
	String savedPlaylist = "";

	private boolean isAutoplay = false;
	private int ticks = 0;
	private final Handler ticker = new Handler();

	private static final int[] MENU_IDS = {R.id.menu_albums, R.id.menu_genres, R.id.menu_favourites,
			R.id.menu_playlist, R.id.menu_zones_playlist, R.id.menu_zones_schedule, R.id.menu_settings,
			R.id.menu_help, R.id.menu_guide};
	private static final Class<?>[] MENU_SCREENS = {MainActivity.class, GenresActivity.class,
			FavouritesActivity.class, PlaylistsActivity.class, ZonesPlaylistsActivity.class,
			ZonesScheduleActivity.class, LoginActivity.class, HelpDocActivity.class, null};

	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			pls = ((PlayerService.PlayerBinder) service).getService();
			// The service's own api is never restored; plays are counted on this screen's one.
			pls.api = api;
			startAutoplay();
			runPlaylist();
			updateBar();
		}

		public void onServiceDisconnected(ComponentName name) {
			pls = null;
		}
	};

	private ServiceConnection downloadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			download = ((DownloadService.DownloadBinder) service).getService();
			isDownload = true;
			// A change made while the service was unbound is sent now.
			if (prefs.getInt("isSendLog", 0) == 1) {
				logChange();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			isDownload = false;
		}
	};

	private final Runnable tick = new Runnable() {
		public void run() {
			updateBar();
			checkTrackLength();
			// Once a minute: schedule play follows the timetable, and a due sync runs.
			if (++ticks % 60 == 0) {
				runPlaylist();
				checkSync();
			}
			ticker.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("config", MODE_PRIVATE);
		is_large = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;

		api = new PodsAPI(prefs.getString("api_username", ""), prefs.getString("api_password", ""),
				prefs.getString("blog_id", ""), prefs.getString("customer_name", ""),
				prefs.getString("location", ""), this);
		api.restoreResults();

		Intent player = new Intent(this, PlayerService.class);
		startService(player);
		bindService(player, playerConnection, BIND_AUTO_CREATE);
		Intent downloader = new Intent(this, DownloadService.class);
		startService(downloader);
		bindService(downloader, downloadConnection, BIND_AUTO_CREATE);

		// The help page opens once at start while it is asked for.
		MPApp app = (MPApp) getApplication();
		if (app.getIsHelp() && !prefs.getString("help_url", "").equals("") && prefs.getInt("isHelp", 1) == 1) {
			app.setIsHelp(false);
			startActivity(helpIntent());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupMenu();

		SeekBar bar = (SeekBar) findViewById(R.id.bb_progress_bar);
		if (bar != null) {
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && pls != null) {
						pls.seekTo(progress * pls.getDuration() / 100);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}
		View shuffle = findViewById(R.id.bb_shuffle);
		if (shuffle != null && !prefs.getBoolean("allow_shuffle", false)) {
			shuffle.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ticker.post(tick);
	}

	@Override
	protected void onPause() {
		ticker.removeCallbacks(tick);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindService(playerConnection);
		unbindService(downloadConnection);
		super.onDestroy();
	}

	protected ArrayList<HashMap<String, String>> getPlayLists() {
		return new ArrayList<HashMap<String, String>>();
	}

	void showRecord(String name) {
	}

	public void checkBlogField() {
	}

	/** Schedule play: ZonesScheduleActivity starts the playlist of the hour. */
	public void runPlaylist() {
	}

	/** The top menu: the current screen's item on, the others off, theme images and hidden items. */
	private void setupMenu() {
		for (int i = 0; i < MENU_IDS.length; i++) {
			ImageButton item = (ImageButton) findViewById(MENU_IDS[i]);
			if (item == null) {
				continue;
			}
			String name = getResources().getResourceEntryName(MENU_IDS[i]);
			if ("1".equals(api.theme.get(name + "_hide"))) {
				item.setVisibility(View.GONE);
				continue;
			}
			String state = name + (getClass() == MENU_SCREENS[i] ? "_on" : "_off");
			Bitmap image = api.getImage(state);
			int drawable = getResources().getIdentifier(state, "drawable", getPackageName());
			if (image != null) {
				item.setImageBitmap(image);
			} else if (drawable != 0) {
				item.setImageResource(drawable);
			}
		}
		ImageView logo = (ImageView) findViewById(R.id.menu_logo);
		Bitmap image = api.getImage("logo");
		if (logo != null && image != null) {
			logo.setImageBitmap(image);
		}
	}

	public void menuClick(View v) {
		for (int i = 0; i < MENU_IDS.length; i++) {
			if (v.getId() != MENU_IDS[i]) {
				continue;
			}
			if (MENU_SCREENS[i] == null) {
				showOverlay();
				return;
			}
			Intent intent = MENU_SCREENS[i] == HelpDocActivity.class ? helpIntent() : new Intent(this, MENU_SCREENS[i]);
			finish();
			startActivity(intent);
		}
	}

	private Intent helpIntent() {
		Intent intent = new Intent(this, HelpDocActivity.class);
		intent.putExtra("url", prefs.getString("help_url", ""));
		intent.putExtra("title", "Help");
		intent.putExtra("checkbox", "1");
		return intent;
	}

	public void savePlaylist(View v) {
		new SavePlaylistDialog(this).show();
	}

	/** The first-run guide: each tap shows the next slide, the last one closes it. */
	public void showOverlay() {
		final View overlay = getLayoutInflater().inflate(R.layout.overlay, null);
		final ImageView image = (ImageView) overlay.findViewById(R.id.overlay_image);
		final int[] slides = {R.drawable.over_slide_1, R.drawable.over_slide_2, R.drawable.over_slide_3};
		image.setImageResource(slides[0]);
		overlay.setOnClickListener(new View.OnClickListener() {
			int slide = 0;

			public void onClick(View v) {
				if (++slide < slides.length) {
					image.setImageResource(slides[slide]);
				} else {
					((ViewGroup) overlay.getParent()).removeView(overlay);
				}
			}
		});
		addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** HelpDocActivity stores the default-view tick inverted: checked writes 0 to "isHelp". */
	public boolean isDefaultView() {
		return prefs.getInt("isHelp", 1) == 0;
	}

	public void setButtonTheme(ImageButton imb, String on, String off) {
		if (imb != null) {
			Bitmap bgpon = api.getImage(on);
			Bitmap bgpoff = api.getImage(off);
			if (bgpon != null || bgpoff != null) {
				// The empty state set matches every state, so it goes last.
				StateListDrawable sld = new StateListDrawable();
				if (bgpon != null) {
					BitmapDrawable bg = new BitmapDrawable(getResources(), bgpon);
					sld.addState(new int[]{android.R.attr.state_pressed}, bg);
					sld.addState(new int[]{android.R.attr.state_focused}, bg);
				}
				if (bgpoff != null) {
					sld.addState(new int[]{}, new BitmapDrawable(getResources(), bgpoff));
				}
				imb.setImageDrawable(sld);
			}
		}
	}

	public void setCheckboxTheme(CheckBox box, String on, String off, String onDrawable, String offDrawable) {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{android.R.attr.state_checked}, themeDrawable(on, onDrawable));
		sld.addState(new int[]{}, themeDrawable(off, offDrawable));
		box.setButtonDrawable(sld);
	}

	private Drawable themeDrawable(String name, String drawable) {
		Bitmap image = api.getImage(name);
		if (image != null) {
			return new BitmapDrawable(getResources(), image);
		}
		return getResources().getDrawable(getResources().getIdentifier(drawable, "drawable", getPackageName()));
	}

	/** Hands the list's songs to the player under this screen's name; play starts it unless it is already playing. */
	protected void updateSongList(ArrayList<HashMap<String, String>> list, boolean play) {
		if (pls == null) {
			return;
		}
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> disabled = api.disabledZoneSongs.get(play_list_name);
		boolean isZone = loop_type.startsWith("playlist") || loop_type.startsWith("schedule");
		for (HashMap<String, String> song : list) {
			String id = api.md5(song.get("source"));
			// A song unticked on a zone screen is kept out of that zone's play.
			if (!(isZone && disabled != null && disabled.contains(id))) {
				ids.add(id);
			}
		}
		String name = loop_type + play_list_name;
		boolean isPlayingIt = pls.isPlaying() && name.equals(pls.getCurrentPlaylist());
		pls.setPlayList(ids);
		pls.setCurrentPlaylist(name);
		if (play && !isPlayingIt) {
			pls.setSongPosition(0);
			pls.currentSong();
		}
	}

	public void playOneSong(String id) {
		if (pls != null) {
			updateSongList(currentList, false);
			pls.start(id);
			updateBar();
		}
	}

	/** The songs this screen loops: albums and genres by their loop ticks, favourites, or the list shown. */
	private ArrayList<HashMap<String, String>> getLoopList() {
		if (loop_type.equals("albums  ")) {
			return api.getByAlbumGenre(api.getAlbums(), "albums");
		} else if (loop_type.equals("genres  ")) {
			return api.getByAlbumGenre(api.getGenres(), "genres");
		} else if (loop_type.equals("favour  ")) {
			return api.getFavourites();
		}
		return currentList;
	}

	/** What play starts on this screen: the list shown, or the screen's loop while none is shown. */
	private ArrayList<HashMap<String, String>> getScreenList() {
		return currentList.isEmpty() ? getLoopList() : currentList;
	}

	private void handToPlayer(ArrayList<HashMap<String, String>> list) {
		if (pls != null && pls.getCurrentPlaylist().equals(loop_type + play_list_name)) {
			updateSongList(list, false);
		}
	}

	public void updateCurrentSongList() {
		handToPlayer(getLoopList());
	}

	public void updateCurrentSongList(ArrayList<HashMap<String, String>> data) {
		currentList = data;
	}

	public void updateCurrentSongListAndList(ArrayList<HashMap<String, String>> data) {
		currentList = data;
		handToPlayer(data);
	}

	/** Marks this screen's list to start playing once the player is bound, when the launch asks for it. */
	protected void autoplay() {
		isAutoplay = "Y".equals(getIntent().getStringExtra("isAutoplay"));
		if (pls != null) {
			startAutoplay();
		}
	}

	private void startAutoplay() {
		if (isAutoplay) {
			isAutoplay = false;
			// Zone screens fill their list only once the player is there.
			if (currentList.isEmpty() && !play_list_name.equals("")) {
				showRecord(play_list_name);
			}
			updateSongList(getScreenList(), true);
		}
	}

	/** Remembers the screen and its selection for the next launch. */
	public void setReference(String id) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("autoplay_class", getClass().getName());
		editor.putString("autoplay_selected", id);
		editor.commit();
		if (pls != null) {
			pls.setReference(id);
		}
	}

	/** The zone playlist scheduled for now (day 1 = Monday, 15-minute slots), or "". */
	protected String getSchedulePlaylist() {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
		int slot = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) / 15;
		for (HashMap<String, String> playlist : api.getZonesPlaylists(true, false)) {
			if (Integer.parseInt(playlist.get("day")) == day && slot >= Integer.parseInt(playlist.get("start_time"))
					&& slot <= Integer.parseInt(playlist.get("end_time"))) {
				return playlist.get("title");
			}
		}
		return "";
	}

	public void logChange() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("isSendLog", 1);
		editor.commit();
		if (pls != null) {
			api.setPlayMode(pls.getCurrentPlaylist().substring(0, 8).trim());
		}
		if (isDownload) {
			download.sendLog(api, prefs, this);
		}
	}

	private void checkSync() {
		long next = prefs.getLong("next_sync", 0);
		if (next > 0 && System.currentTimeMillis() > next && isDownload && !download.is_executed) {
			api.sync();
		}
	}

	private void checkTrackLength() {
		int max = prefs.getInt("max_track_length", 0);
		if (pls != null && max > 0 && pls.isPlaying() && pls.getCurrentPosition() >= max * 1000) {
			pls.nextSong();
		}
	}

	public void playPause(View v) {
		if (pls != null) {
			if (pls.isPlaying()) {
				pls.pause();
			} else if (pls.isPaused()) {
				pls.start();
			} else {
				updateSongList(getScreenList(), true);
			}
			updateBar();
		}
	}

	public void nextSong(View v) {
		if (pls != null) {
			pls.nextSong();
			updateBar();
		}
	}

	public void prevSong(View v) {
		if (pls != null) {
			pls.prevSong();
			updateBar();
		}
	}

	public void shuffle(View v) {
		if (pls != null) {
			pls.shuffleList();
		}
	}

	/** The player bar: title, times, progress and play/pause, and the playing row and album or genre highlighted. */
	protected void updateBar() {
		TextView title = (TextView) findViewById(R.id.bb_track_name);
		if (pls == null || title == null) {
			return;
		}
		String song = pls.getSong();
		boolean active = pls.isPlaying() || pls.isPaused();
		title.setText(active ? api.getSongBySongMD5(song) : "");
		((TextView) findViewById(R.id.bb_current_time)).setText(active ? time(pls.getCurrentPosition()) : "");
		((TextView) findViewById(R.id.bb_full_time)).setText(pls.isPlaying() ? time(pls.getDuration()) : "");
		((SeekBar) findViewById(R.id.bb_progress_bar)).setProgress(pls.isPlaying() ? pls.getCurrentPositionPercent() : 0);
		((ImageButton) findViewById(R.id.bb_play)).setImageResource(pls.isPlaying() ? R.drawable.pause : R.drawable.play);

		PodsView pods = (PodsView) findViewById(R.id.pods_list);
		if (pods != null) {
			pods.setTheme(api.theme.get("highlight_playlist"), api.theme.get("label_field_color"));
			pods.setSelected(song);
		}
		AlbumsGenresView grid = (AlbumsGenresView) findViewById(R.id.albums_genres_list);
		if (grid != null) {
			grid.setSelected(loop_type.equals("genres  ") ? api.getGenreBySong(song) : api.getAlbumBySong(song));
		}
	}

	private static String time(int ms) {
		return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
	}
}
