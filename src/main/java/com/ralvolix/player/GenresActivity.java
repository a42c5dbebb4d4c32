/*
 * Screen showing genres in a themed AlbumsGenresView. Choosing a genre, or receiving one through
 * the isSelected extra, lists that genre's tracks. On small screens the grid is swapped for the
 * track list with a title. On large screens a header is shown and the grid stays visible.
 */
package com.ralvolix.player;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GenresActivity extends BaseActivity {
    protected BaseActivity activity = null;
        /**
         * Source of the grid rows, kept in its own method so it can be overridden.
         */
        protected ArrayList<HashMap<String, String>> getPlayLists() {
        return api.getGenres();
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        loop_type = "genres  ";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genres);

        AlbumsGenresView view = (AlbumsGenresView)findViewById(R.id.albums_genres_list);
        view.setTheme(api.theme.get("highlight_playlist"), api.theme.get("label_paragraph_color"), api.theme.get("label_field_color"));

        List<HashMap<String, String>> listData = getPlayLists();

        AlbumsGenresAdapter adapter = new AlbumsGenresAdapter(this, listData, api);
        view.setAdapter(adapter);
        // Kept as playlistAdapter so the base activity can reach the genre grid's adapter.
        playlistAdapter = adapter;

        // This must be set before showRecord runs below, because showRecord passes this field to
        // PodsAdapter.
        activity = this;

        // LaunchActivity always sends this extra, possibly empty; only a non-empty name opens a
        // genre.
        String message = getIntent().getStringExtra("isSelected");
        if(message != null && !message.equals("")) {
            showRecord(message);
        }
        autoplay();
    }

    void showRecord(String name) {
        play_list_name = name;
        // Both the play list name and the clicked item are set to the genre name before its tracks
        // load.
        itemClicked = name;

        if(!is_large) {
            AlbumsGenresView albums = (AlbumsGenresView) findViewById(R.id.albums_genres_list);
            albums.setVisibility(View.GONE);

            TextView pods_title = (TextView) findViewById(R.id.pods_top_title);
            pods_title.setText(name);
            pods_title.setVisibility(View.VISIBLE);
        }
        else {
            LinearLayout pods_title = (LinearLayout) findViewById(R.id.pods_header);
            pods_title.setVisibility(View.VISIBLE);
        }

        ListView pods = (ListView)findViewById(R.id.pods_list);

        ArrayList<HashMap<String, String>> res = api.getPodsByGenre(name);
        adapter = new PodsAdapter(activity, res, api, false);
        pods.setVisibility(View.VISIBLE);
        pods.setAdapter(adapter);
    }
}
