/*
 * Album browser: getPlayLists fills the albums list from api.getAlbums, and showRecord swaps in
 * the pods of a chosen album. On small screens the albums list is hidden and the album name shown
 * as a title; on large ones a pods header appears instead. onCreate may open an album named by the
 * isSelected extra, then calls autoplay and clears the application's help flag.
 */
package com.ralvolix.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivity {
	@Override
	protected ArrayList<HashMap<String, String>> getPlayLists() {
		return api.getAlbums();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the value is already in place during the base class setup.
		loop_type = "albums  ";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Intent intent = getIntent();

		AlbumsGenresView view = (AlbumsGenresView) findViewById(R.id.albums_genres_list);
		view.setTheme(api.theme.get("highlight_playlist"), api.theme.get("label_paragraph_color"), api.theme.get("label_field_color"));

		List<HashMap<String, String>> listData = getPlayLists();

		// And a custom Adapter
		AlbumsGenresAdapter adapter = new AlbumsGenresAdapter(this, listData, api);
		view.setAdapter(adapter);

		playlistAdapter = adapter;

		String message = intent.getStringExtra("isSelected");
		// A non-empty "isSelected" extra opens that album's pods directly, without waiting for a tap.
		if (message != null && !message.equals("")) {
			showRecord(message);
		}
		autoplay();

		((MPApp) this.getApplication()).setIsHelp(false);
	} 
	@Override
	protected void showRecord(String name) {
		play_list_name = name;
		itemClicked    = name;
		
		if (!is_large) {
			AlbumsGenresView view = (AlbumsGenresView) findViewById(R.id.albums_genres_list);
			view.setVisibility(View.GONE);

			TextView pods_title = (TextView) findViewById(R.id.pods_top_title);
			pods_title.setText(name);
			pods_title.setVisibility(View.VISIBLE);
		}
		else {
			LinearLayout pods_title = (LinearLayout) findViewById(R.id.pods_header);
			pods_title.setVisibility(View.VISIBLE);
		}

		ListView pods = (ListView) findViewById(R.id.pods_list);
		// Each call rebuilds the pods list for the given album name and replaces the adapter shown
		// before.
		ArrayList<HashMap<String, String>> res = api.getPodsByAlbum(name);
		adapter = new PodsAdapter(this,res,api,false);

		pods.setVisibility(View.VISIBLE);
		pods.setAdapter(adapter);
	}
}
