/*
 * Screen listing the favourite tracks in pods_list through a PodsAdapter, then starting autoplay.
 * loop_type and play_list_name are assigned before super.onCreate, so they already hold these
 * values while the base creation code runs.
 */
package com.ralvolix.player;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouritesActivity extends BaseActivity {
    protected BaseActivity activity = null;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        loop_type = "favour  ";
        play_list_name = "";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);

        ListView view = (ListView)findViewById(R.id.pods_list);

        ArrayList<HashMap<String, String>> res = api.getFavourites();
        adapter = new PodsAdapter(this, res, api, true);
        view.setAdapter(adapter);

        activity = this;
        autoplay();
    }

    }
