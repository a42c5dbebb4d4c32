/*
 * Schedule variant of the zones screen: it turns grid taps off and sets loop_type before
 * super.onCreate reads is_adapter_click. runPlaylist opens the current schedule playlist and
 * highlights it in the grid.
 */
package com.ralvolix.player;

import android.os.Bundle;
import android.widget.TextView;

public class ZonesScheduleActivity extends ZonesActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		is_adapter_click = false;
		loop_type = "schedule";
		super.onCreate(savedInstanceState);	
		TextView hint = (TextView) findViewById(R.id.tm_text);
		if (hint != null) {
			hint.setText("Click schedule to start schedule play");
		}
    }
	
	
	@Override
	public void runPlaylist() {
		
		String message = getSchedulePlaylist();
		if (message.equals("")) {
			return;
		}
		
		// A changed playlist is remembered and opened as a tap, which refreshes the song list even
		// on large layouts; an unchanged one goes straight to showRecord, so there only the pods
		// list refreshes.
		if (!message.equals(savedPlaylist)) {		
			savedPlaylist = message; 
			showRecordOnClick(message);
		}
		else 
		{
			showRecord(message);			
		}
		PlaylistsView list = (PlaylistsView) findViewById(R.id.playlists_list);
		if (list != null) {
			list.setTheme( api.theme.get("highlight_playlist"), api.theme.get("label_paragraph_color"));
			list.setSelected(message);
		}				
		
		
	}
}
