/*
 * Shows the playlists that PodsAPI returns in a grid, and fills the song list for the one picked.
 * showRecord maps the ids "albums", "genres" and "favour" to their own PodsAPI queries and treats
 * any other id as a custom playlist name. Taps arrive through PlaylistsAdapter, which calls
 * showRecordOnClick. A playlist named in the "isSelected" intent extra is shown as soon as the
 * screen is created.
 */
package com.ralvolix.player;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaylistsActivity extends BaseActivity {

	protected BaseActivity activity = null;
	protected boolean isOnClick     = false;

	protected ArrayList<HashMap<String, String>> getPlayLists() {
		return api.getPlaylists();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		loop_type = "loclist ";

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlists);
		
		// Setup playlists list
		GridView view = (GridView) findViewById(R.id.playlists_list);

		List<HashMap<String, String>> listData = getPlayLists();

		// Getting adapter by passing the playlists data
		PlaylistsAdapter adapter = new PlaylistsAdapter(this, listData, api);
		view.setAdapter(adapter);
		
		// Keep the playlists adapter for the album/songs list
		playlistAdapter = adapter;

		activity = this;

		// Show record
		String message = getIntent().getStringExtra("isSelected");
		
		// Set when the launching intent names a playlist to open at once.
		if (message != null) {
			showRecord(message);
		}

		autoplay();
	}
	
	
	/**
	 * isOnClick is true only during this call, so a tap also refreshes currentList and the song
	 * list on large layouts.
	 */
	protected void showRecordOnClick(String name) {
		isOnClick = true;
		showRecord(name);
		isOnClick = false;
	}
	
	/**
	 * If the query returns null or nothing, only the two name fields change. On a small layout the
	 * song list is always updated. On a large layout it is updated only for taps, while the pods
	 * list is refilled each time.
	 */
	protected void showRecord(final String name) {

		play_list_name = name;
		itemClicked    = name;

		ArrayList<HashMap<String, String>>  melodies;

		if (name.equals("albums")) {
			List<HashMap<String, String>> listData = api.getAlbums();
			melodies                               = api.getByAlbumGenre(listData, "albums");
		} else if (name.equals("genres")) {
			List<HashMap<String, String>> listData = api.getGenres();
			melodies                               = api.getByAlbumGenre(listData, "genres");
		} else if (name.equals("favour")) {
			melodies = api.getFavourites();
		} else {
			melodies = api.getCustomPlaylist(name);
		}
		
		if (melodies != null && melodies.size() != 0) {

			if (!is_large || isOnClick) {
				currentList = melodies;
				updateSongList(melodies, true);
			}

			if (is_large) {
				// Display the heading column of the songs list
				LinearLayout pods_title = (LinearLayout) findViewById(R.id.pods_header);
				pods_title.setVisibility(View.VISIBLE);

				// update list of songs
				ListView pods = (ListView) findViewById(R.id.pods_list);
				adapter = new PodsAdapter(activity, melodies, api, false);
				pods.setVisibility(View.VISIBLE);
				pods.setAdapter(adapter);
			}
		}
	}
}
