/*
 * Playlist variant of the zones screen: it sets loop_type to "playlist" before base setup, opens
 * the playlist named by the "isSelected" intent extra, then calls autoplay. Its tap override keeps
 * isOnClick false, so on large layouts a tap fills only the pods list.
 */
package com.ralvolix.player;

import android.os.Bundle;
import android.widget.TextView;

public class ZonesPlaylistsActivity extends ZonesActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		loop_type = "playlist";
		
		super.onCreate(savedInstanceState);	
		TextView hint = (TextView) findViewById(R.id.tm_text);
		if (hint != null) {
			hint.setText("Click to choose a playlist then click a track to start playing music");
		}
		

		String message = getIntent().getStringExtra("isSelected");
		if (message != null && !message.equals("")) {
			showRecord(message);
		}		
		
		autoplay();
    }
         
	@Override
	protected void showRecordOnClick(String name) {
		isOnClick = false;
		showRecord(name);
		
		
	}
}
