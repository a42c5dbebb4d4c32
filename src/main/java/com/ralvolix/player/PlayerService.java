/*
 * Plays song files stored in the app's private files as "<id>.mp3" from an ordered list of ids,
 * and interrupts them with ad breaks, using one MediaPlayer for songs and a second one for ads.
 * _start prepares and plays one song, records the play through PodsAPI and sets a completion
 * listener, so each song's end calls nextSong, which wraps around the list. playAds fades the song
 * down on the Handler, pauses it, and chains ads through playSingleAd's completion listener; it
 * then resumes the song and fades it back up. Bound clients reach the instance through
 * PlayerBinder, and START_STICKY plus a partial wake lock keep it running.
 */
package com.ralvolix.player;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class PlayerService extends Service  {

	/**
	 * Static, so these players are shared by every instance, and each onCreate replaces them.
	 */
	private static MediaPlayer player;
	private static MediaPlayer ads_player;
	PodsAPI api;
	PowerManager.WakeLock wl;
	
	private PlayerService service;

	/**
	 * Index into songs of the current song; it is passed through checkSongPosition when it moves,
	 * so it wraps instead of running off either end.
	 */
	Integer songPosition    = 0;
	/**
	 * Index into ads of the ad playing or due next; only the ad completion listener advances it.
	 */
	Integer adsPosition     = 0;
	/**
	 * When true, a break plays one ad and resumes the song, and the next break goes on with the
	 * following ad. When false, each break plays every ad from the first.
	 */
	Boolean isPeriodicalAds = false;
	Boolean isPause         = false;
	/**
	 * True from playAds until the break ends; start() refuses to resume the song meanwhile.
	 */
	Boolean isAdsPlay       = false;
	
	String startStr = "";
	private final IBinder playerBinder = new PlayerBinder();
	
	private ArrayList<String> songs;
	private ArrayList<String> ads;
	
	private String reference = "";

	private static final int INT_VOLUME_MAX = 100;
	private static final int INT_VOLUME_MIN = 0;
	/**
	 * Song volume on a 0..100 scale, moved only by updateVolume.
	 */
	int iVolume = INT_VOLUME_MAX;
	/**
	 * Compared in setCurrentPlaylist, so a change is logged only once.
	 */
	private String playlist = "none    ";

	@Override
	public void onCreate() {
		
		super.onCreate();
		player     = new MediaPlayer();
		ads_player = new MediaPlayer();
		songs      = new ArrayList<String>();
		ads        = new ArrayList<String>();
		
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
			}
		});
		
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			public void onPrepared(MediaPlayer mp) {
			}
		});
		
		service = this;

		// Missing preferences give empty strings to PodsAPI.
		SharedPreferences prefs = getSharedPreferences("config",MODE_PRIVATE);

		api = new PodsAPI( prefs.getString("api_username", "")
				         , prefs.getString("api_password", "")
				         , prefs.getString("blog_id", "")
				         , prefs.getString("customer_name", "")
				         , prefs.getString("location", "")
				         , service
		);

	}

	@Override
	public void onDestroy() {
		player.stop();
		ads_player.stop();
		player.release();
		ads_player.release();
		if (wl != null) {
			wl.release();
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start takes the wake lock, so no earlier one is left held; onDestroy
		// releases it.
		if (wl == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wl              = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player service");
			wl.acquire();
		}

		// START_STICKY asks Android to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return playerBinder;
	}

	public class PlayerBinder extends Binder {
		PlayerService getService() {
			return PlayerService.this;
		}
	}
	
	public boolean isPlaying() {
		return player.isPlaying();
	}
	
	/**
	 * Resumes the paused song without reloading it; during an ad break the call is ignored,
	 * because the break calls it itself when it ends.
	 */
	public void start() {
		if (!isAdsPlay) {
			player.start();
			isPause = false;
		}
	}
	
	/**
	 * Wraps past the end: with 3 songs at position 2, checkSongPosition(3) gives 0. An empty list
	 * resets the player instead.
	 */
	public void nextSong() {
		if (songs.size() == 0) {
			stop();
		} else {
			songPosition = checkSongPosition(songPosition+1);
			String song  = songs.get(songPosition);
			start(song);
		}
	}
	
	public void currentSong() {
		if (songs.size() == 0) {
			stop();
		} else {
			String song = songs.get(songPosition);
			start(song);
		}
	}
	
	/**
	 * From position 0, checkSongPosition(-1) gives the last index.
	 */
	public void prevSong() {
		if (songs.size() == 0) {
			stop();
		} else {
			songPosition = checkSongPosition(songPosition-1);
			String song  = songs.get(songPosition);
			start(song);
		}
	}

	public void stop() {
		player.reset();
		isPause = false;
	}

	/**
	 * Runs the fade steps one at a time on the looper of the thread that constructs the service.
	 */
	Handler handler          = new Handler();
	/**
	 * True while the volume climbs back after an ad break; cleared at full volume.
	 */
	private boolean not_possible_to_decrease = false;
	/**
	 * Each fade step waits fadeDelay / 100 ms: 2000 gives 20 ms, so the ten steps from 100 to 0
	 * take about 200 ms.
	 */
	private int fadeDelay = 2000;

	private void fadeAndPause() {
		player.pause();
		isPause = true;
	}

	/**
	 * Reposts itself until iVolume reaches 0, then pauses the song and opens the break. A
	 * periodical break goes on from adsPosition, wrapping to 0 past the end; any other break
	 * starts at 0.
	 */
	private void fadeAndPauseForAds() {

		final Runnable fade = new Runnable() {
			@Override
			public void run() {
				updateVolume(-1);

				if (iVolume == INT_VOLUME_MIN) {
					// faded out: pause the song and start the ads
					player.pause();
					isPause = true;

					if (!isPeriodicalAds) {
						adsPosition = 0;
					} else if (adsPosition > ads.size() - 1) {
						adsPosition = 0;
					}
					String first_ad = ads.get(adsPosition);
					playSingleAd(first_ad);

				} else {
					handler.postDelayed(this, fadeDelay / 100);
				}
			}
		};
		handler.postDelayed(fade, fadeDelay / 100);
	}

	/**
	 * Raises the volume in the same steps after a break. At full volume it resets fadeDelay to
	 * 2000, so a value from setFadeDelay lasts only until a fade-up ends.
	 */
	private void volumeUp() {

		final Runnable fade = new Runnable() {
			@Override
			public void run() {
				updateVolume(+1);

				if (iVolume == INT_VOLUME_MAX) {
					// full volume reached: restore the default fade delay
					not_possible_to_decrease = false;
					fadeDelay = 2000;
				} else {
					handler.postDelayed(this, fadeDelay / 100);
				}
			}
		};
		not_possible_to_decrease = true;
		handler.postDelayed(fade, fadeDelay / 100);

	}

	/**
	 * Loads the new song at once through _start; the volume is left as it is.
	 */
	private void fadeAndPlay() {
		_start();
	}

	/**
	 * Steps of 10 on the 0..100 scale, clamped; the log curve maps 0 to 0.0, 50 to about 0.15,
	 * 90 to 0.5 and 100 to 1.0.
	 */
	private void updateVolume(int change) {

		// increment or decrement depending on type of fade
		iVolume = iVolume + change * 10;

		// ensure iVolume stays within max and min bounds
		if (iVolume < INT_VOLUME_MIN) {iVolume = INT_VOLUME_MIN;}
		else if (iVolume > INT_VOLUME_MAX) {iVolume = INT_VOLUME_MAX;}

		// convert player volume to a float between 0 and 1
		float fVolume = iVolume == INT_VOLUME_MAX ? 1 : 1 - ((float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX));

		// change player volume
		player.setVolume(fVolume, fVolume);
	}

	/**
	 * Both branches reach _start, which reads the id stored here.
	 */
	public void start(String str) {
		startStr = str;

		if (player.isPlaying()) {
			fadeAndPlay();
		} else {
			_start();
		}
	}
	
	/**
	 * The reset lets a new data source be set in any player state. isPause is cleared even when
	 * loading fails. songPosition moves to the first list entry equal to startStr and stays put
	 * when the id is not in the list.
	 */
	protected void _start() {
		player.reset();
		// getFileStreamPath resolves the name inside the app's private files directory.
		File fl = getFileStreamPath(startStr+".mp3");
		// A song that can't be prepared is neither started nor counted.
		try (FileInputStream in = new FileInputStream(fl)) {
			player.setDataSource(in.getFD());
			player.prepare();
			player.start();
			api.setCounter(startStr, "song");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		isPause = false;
		
		if (songs != null) {
			// check song position
			for (int i = 0; i < songs.size(); i++) {
				if (songs.get(i).equals(startStr)) {
					setSongPosition(i);
					break;
				}
			}
			
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer arg0) {
					nextSong();
				}
			});
		}
	}
	
	/**
	 * Returns 0 while paused or stopped, not only when nothing is loaded.
	 */
	public int getDuration() {
		if (player != null && player.isPlaying()) {
			return player.getDuration();
		} else {
			return 0;
		}
	};
	
	public void seekTo(int progress) {
		player.seekTo(progress);
	}
		
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	};

	public int getCurrentPositionPercent() {
		// Integer division truncates before Math.round: 1,999 ms of 10,000 gives 199,900 / 10,000
		// = 19, not 20.
		return player.getDuration() == 0 ? 0 : Math.round(player.getCurrentPosition() * 100 / player.getDuration());
	};
	
	public void pause() {
		// Ignored when the song list is empty.
		if (songs.size() > 0) {
			fadeAndPause();
		}
	}
	
	protected void setSongPosition(Integer pos) {
		songPosition = checkSongPosition(pos);
	}
	
	/**
	 * On an empty list, negative input becomes -1 and other input becomes 0, so callers check the
	 * size before indexing with the result.
	 */
	protected Integer checkSongPosition(Integer pos) {
		// before the first song: wrap to the last one
		if (pos < 0) {
			pos = songs.size()-1;
		}
		
		// past the last song: wrap to the first one
		if (pos > songs.size()-1) {
			pos = 0;
		}
		
		return pos;
	}
	
	public String getSong() {
		return songs != null && songs.size() > 0 ? songs.get(songPosition) : "";
	}

	public ArrayList<String> getSongs() {
		// Returns the service's own list, so a caller's changes alter the queue.
		return songs;
	}

	/**
	 * Keeps the playing song selected across the swap. If "b" plays in [a, b, c], the new list [c,
	 * b] gives position 1. A missing id gives 0, and a repeated id gives its last copy. The new
	 * list is copied, not kept.
	 */
	public void setPlayList(ArrayList<String> list) {
		if (songs != null && songs.size() > 0) {
			songPosition      = checkSongPosition(songPosition);
			String curSongId  = songs.get(songPosition);

			songPosition = 0;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(curSongId)) {
					songPosition = i;
				}
			}
		}
		
		songs = new ArrayList<String>(list.size());
		
		for (int i = 0; i < list.size(); i++) {
			songs.add(list.get(i));
		}
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String ref) {
		reference = ref;
	}

	public String getCurrentPlaylist() {
		return playlist;
	}

	public void setCurrentPlaylist(String name) {
		// Null-aware comparison: only a real change of name is sent to logPlaylist.
		if (name == null ? playlist != null : !name.equals(playlist)) {
			api.logPlaylist(name);
		}

		playlist = name;
	}
	
	public void shuffleList() {
		if (songs.size() != 0) {
			// songPosition follows the playing song to wherever it landed.
			String curSongId = getSong();
			Collections.shuffle(songs);
			// With repeated ids, indexOf finds the first copy.
			songPosition = songs.indexOf(curSongId);
		}
	}
	
	public void setAds(String ads_string) {
		ads.clear();
		
		// An empty string leaves no ads, so playAds then does nothing.
		if (!ads_string.equals("")) {
			// One file per id: "7 8 9" gives "ad_7.mp3", "ad_8.mp3" and "ad_9.mp3".
			String[] adIds = ads_string.split(" ");
			
			for (String ad: adIds) {
				ads.add("ad_"+ad+".mp3");
			}
		}
	}
	
	/**
	 * Plays one ad file by name. Its completion listener counts the play, moves adsPosition on,
	 * and either plays the next ad or ends the break. A break ends after one ad when periodical,
	 * and otherwise after the last ad.
	 */
	public void playSingleAd(String ad) {
		ads_player.reset();
		File fl = getFileStreamPath(ad);
		boolean isPrepared = false;
		try (FileInputStream in = new FileInputStream(fl)) {
			ads_player.setDataSource(in.getFD());
			ads_player.prepare();
			isPrepared = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// An ad that can't be prepared is passed over uncounted, as if it had ended.
		final boolean isPlayed = isPrepared;
		MediaPlayer.OnCompletionListener onAdEnd = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				if (isPlayed) {
					api.setCounter(ads.get(adsPosition), "ads");
				}
				
				adsPosition++;
				
				if (isPeriodicalAds) {
					if (adsPosition > ads.size()-1) {
						adsPosition = 0;
					}
					
					ads_player.stop();
					// isAdsPlay must be cleared before start(), which does nothing while it is
					// true.
					isAdsPlay = false;
					start();
					volumeUp();
				} else if (adsPosition > ads.size()-1) {
					ads_player.stop();
					isAdsPlay = false;
					start();
					volumeUp();
				} else {	
					String ad = ads.get(adsPosition);
					playSingleAd(ad);
				}
			}
		};
		if (isPlayed) {
			ads_player.setOnCompletionListener(onAdEnd);
			ads_player.start();
		} else {
			// Nothing plays: the last ad's listener is dropped and the break goes on at once.
			ads_player.setOnCompletionListener(null);
			onAdEnd.onCompletion(ads_player);
		}
	}
	
	public void playAds() {
		if (ads == null || ads.size() == 0) {
			return;
		} else {
			// The flag is set before the fade, so start() calls during the fade cannot resume the
			// song.
			isAdsPlay = true;
			fadeAndPauseForAds();
		}
	}
	
	/**
	 * Scales every fade step; volumeUp puts it back to 2000 at full volume.
	 */
	public void setFadeDelay(int newFadeDelay) {
		fadeDelay = newFadeDelay;
	}
	
	/**
	 * Set by pause and by the ad fade; cleared by start, stop and _start.
	 */
	public Boolean isPaused() {
		return isPause;
	}
}
