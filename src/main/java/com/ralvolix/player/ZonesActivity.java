/*
 * Shows zone playlists in a grid and, while the activity is started, runs ad playback on the
 * shared player pls. onCreate fills the grid through getPlayLists and a ZonesAdapter, whose taps
 * come back into showRecordOnClick and showRecord to load a playlist's songs. onStart chooses one
 * of two timer modes from api.adsList: a fixed interval for an ad with a positive period, or else
 * a check of the weekly schedule every quarter hour. onStop cancels both timers, so each onStart
 * builds new ones.
 */
package com.ralvolix.player;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ZonesActivity extends BaseActivity {

	Timer scheduleAdsTimer;
	Timer periodicalAdsTimer;
	String periodicalTracks;
	protected BaseActivity activity = null;
	
	
	/**
	 * Subclasses must set this before super.onCreate: it enables taps in the adapter and is passed
	 * inverted to getZonesPlaylists.
	 */
	Boolean is_adapter_click = true;

	@Override
	protected ArrayList<HashMap<String, String>> getPlayLists() {
		return api.getZonesPlaylists(!is_adapter_click, true);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlists);

		GridView view = (GridView) findViewById(R.id.playlists_list);

		List<HashMap<String, String>> listData = getPlayLists();
		ZonesAdapter adapter = new ZonesAdapter(this, listData, api, is_adapter_click);
		view.setAdapter(adapter);

		playlistAdapter = adapter;
		// showRecord builds its PodsAdapter from this field, so showRecord relies on onCreate
		// having run.
		activity = this;
		
		ImageButton save_playlist_btn = (ImageButton)findViewById(R.id.action_save_playlists);
		save_playlist_btn.setVisibility(View.GONE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TextView tm_descr = (TextView) findViewById(R.id.tm_descr);
		if (tm_descr != null) {
			tm_descr.setText("Playlists with no albums will not play");
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		// With no ads list no timer is created, and onStop then finds both timers null.
		if (api.adsList == null) {
			return;
		}

		ArrayList<HashMap<String, String>> ads = api.adsList;
		int period = 0;
		// The first ad with a positive period wins; if none has one, period ends as the last ad's
		// value (zero or less, or 0 for an empty list) and the scheduled mode below is used.
		for (HashMap<String, String> ad : ads) {
			period = Integer.parseInt(ad.get("period"));
			if (period > 0) {
				periodicalTracks = ad.get("tracks");
				break;
			}
		}

		if (period > 0) { // periodical ads.(not schedule ads)
			final Handler periodicalAdsHandler = new Handler();
			periodicalAdsTimer = new Timer();
			// Runs on the Timer's own thread: it reloads results and re-reads the first
			// positive-period ad's tracks there, then posts runPeriodicalAds to the handler
			// created on the thread that called onStart.
			TimerTask doPeriodicalAdsAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					api.restoreResults();
					ArrayList<HashMap<String, String>> ads = api.adsList;
					for (HashMap<String, String> ad : ads) {
						int period = Integer.parseInt(ad.get("period"));
						if (period > 0) {
							periodicalTracks = ad.get("tracks");
							break;
						}
					}

					periodicalAdsHandler.post(new Runnable() {
						public void run() {
							runPeriodicalAds();
						}
					});
				}
			};

			// Seconds to milliseconds; a period of 300 gives a first run after 300000 ms and one
			// every 300000 ms after that.
			period = period * 1000;
			/* Start first ad after above-specified period seconds. And, each ad is playing after above-specified period seconds.*/
			periodicalAdsTimer.schedule(doPeriodicalAdsAsynchronousTask, period, period);
			return;
		}

		// The delay aligns to quarter hours of the epoch clock: 7 minutes past such a boundary
		// gives 15 min - 7 min + 2 s = 8 min 2 s before the first check.
		final Handler scheduleAdsHandler = new Handler();
		scheduleAdsTimer = new Timer();
		TimerTask doAdsAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				// Unlike the periodical task, restoreResults runs inside the posted Runnable, so
				// both it and runAds run on the handler's thread.
				scheduleAdsHandler.post(new Runnable() {
					public void run() {
						api.restoreResults();
						runAds();
					}
				});
			}
		};

		// ad part : This is the part of playing ad,
		long delay = 15 * 60 * 1000 - System.currentTimeMillis() % (15 * 60 * 1000) + 2 * 1000;
		/* Start first check 2 seconds after the next exact 15 minute line, and then another every 15 minutes. */
		scheduleAdsTimer.schedule(doAdsAsynchronousTask, delay, 15 * 60 * 1000);
	}
	
	@Override
	protected void onStop() {
		// A cancelled Timer cannot be scheduled again, which is why onStart always creates new
		// ones.
		if (scheduleAdsTimer != null) {
			scheduleAdsTimer.cancel();
		}

		if (periodicalAdsTimer != null) {
			periodicalAdsTimer.cancel();
		}
		super.onStop();
	}
	

	public void runAds() {

		if (pls == null || api.adsList == null) {
			return;
		}

		// Ads only interrupt music that is already playing.
		if (pls.isPlaying() == false ) {
			return;
		}
		   Calendar c = Calendar.getInstance();
		   int dayOfWeek = c.get(Calendar.DAY_OF_WEEK); // 1: sunday, 2: monday, ... 7: saturday
		   if (dayOfWeek == Calendar.SUNDAY) dayOfWeek = 7;
		   else dayOfWeek--; // 1: monday, 2: tuesday, ... 7: sunday

		   int hour = c.get(Calendar.HOUR_OF_DAY);
		   int min = c.get(Calendar.MINUTE);
		   int slot =  Math.round((hour*60 + min)/15); // index of the current 15-minute slot of the day, as 00:15 -> 1, and 01:30 -> 6 ...

		   ArrayList<HashMap<String, String>> ads = api.adsList;
		   for (HashMap<String, String> ad:ads) {
			   int ad_dayOfWeek = Integer.parseInt(ad.get("day"));
			   int ad_ST = Integer.parseInt(ad.get("start_time"));
			   int ad_ET = Integer.parseInt(ad.get("end_time"));

			   // Slot bounds are inclusive; at 14:07 on a Tuesday (day 2, slot 847/15 = 56) an ad
			   // with day 2, start_time 56 and end_time 59 matches. Each matching ad gets its own
			   // setAds and playAds call.
			   if (dayOfWeek == ad_dayOfWeek &&  slot >= ad_ST && slot <= ad_ET ) {
			      pls.setAds(ad.get("tracks"));
			      // Tells the player that these ads came from the schedule, not from the
			      // periodical timer.
			      pls.isPeriodicalAds = false;
			      pls.playAds();
			   }
		   }
	}
 	
	public void runPeriodicalAds() {

		if (pls == null || api.adsList == null) {
			return;
		}

		if (pls.isPlaying() == false ) {
			return;
		}

		// periodicalTracks holds the tracks last read from the first positive-period ad; an empty
		// string means nothing is played.
		if (!periodicalTracks.equals("")) {
			pls.setAds(periodicalTracks);
			pls.isPeriodicalAds = true;
			pls.playAds();
		}
	}	
	
	protected void showRecordOnClick(String name) {
		// isOnClick forces showRecord to refresh the song list even on large layouts, and is reset
		// so that later calls that are not taps do not.
		isOnClick = true;
		showRecord(name);
		isOnClick = false;		
	}
	
	protected boolean isOnClick = false;
	@Override
	protected void showRecord(String name) {
		// Stored before the lookup, so the name changes even when the playlist turns out to have
		// no songs.
		play_list_name = name;	
		ArrayList<HashMap<String, String>> melodies = api.getZonesPlaylistSongs(loop_type, name, false);
		if (melodies == null || melodies.size() == 0) {
			return;
		}	

		// Small layouts always refresh the song list; large ones only when the call came from a
		// tap.
		if (!is_large || isOnClick == true ) {
			if (pls != null) {
				currentList = melodies;
				updateSongList(melodies, true);		
			}
		}
		

		if (is_large) {		
			
			// Large layouts also show the songs in the pods list through a new PodsAdapter, which
			// replaces the adapter field.
			LinearLayout pods_title = (LinearLayout) findViewById(R.id.pods_header);
			pods_title.setVisibility(View.VISIBLE);
			ListView pods = (ListView) findViewById(R.id.pods_list);
			adapter = new PodsAdapter(activity, melodies, api, false);
			pods.setVisibility(View.VISIBLE);
			pods.setAdapter(adapter);
		}
	}
}
