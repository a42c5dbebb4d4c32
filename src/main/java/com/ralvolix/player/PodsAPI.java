/*
 * Keeps a music catalogue in memory and persists it. The catalogue holds songs, albums, genres,
 * zone playlists, custom playlists, sort orders, ads, sites and theme values, all as maps of
 * strings, and each collection is written to its own private serialized file named from
 * resultsFileName. sync drives the download object held by the activity, polling its progress
 * every three seconds on a Handler; when the result is "ok" it reloads everything through
 * restoreResults, which also drops expired songs. Song records are addressed throughout by the MD5
 * hex of their "source" path, and the favourite, dislike, loop and playlist setters change records
 * in place and then rewrite every file through saveResults. getFullList builds a JSON report of
 * device details, per-song flags and play logs, and clears the logs and one-shot fields it
 * reports.
 */
package com.ralvolix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.format.Time;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodsAPI { 
	
    /**
     * Set by sync and handed to the download's own sync call; both the first start and any restart
     * from the polling loop use it.
     */
    protected Boolean is_blog_check;
	protected String customer_name;
	protected String location;
    protected String play_mode;
    
	protected String lastCallResults;
	protected String lastCallXML;
	protected String lastCallInfo;
	
    /**
     * Prefix for every private file this class reads or writes, such as "settings-files.ini",
     * "settings-orderby.ini" and "settings-log.ini" with the default. Changing it after data has
     * been saved points every restore at different files, so the old data is not found.
     */
    public String resultsFileName = "settings";
    
    protected String username;
    protected String password;
    protected String blog_id;

    
	// provides access to content and data
	private Context context;
	/**
	 * Set only by the BaseActivity constructor and null after the Context one. sync reads it
	 * without a check; restoreResults checks it before clearing the expiry flag.
	 */
	private BaseActivity activity;

	/**
	 * A single builder is reused for every alert, so a title, message or neutral button set for
	 * one alert stays in place until the next alert replaces it.
	 */
	AlertDialog.Builder mAlertDialog;
	private ProgressDialog mDialog;
	
	/**
	 * Always this instance. The polling Runnable in sync uses it because inside that Runnable
	 * "this" is the Runnable.
	 */
	protected PodsAPI link = null;
	
	/**
	 * Song records keyed by a string that this class only iterates and removes by. Each record's
	 * fields include source, title, album, genre, expired, is_fav, is_dislike, dislike_text,
	 * loop_<type>, counter, time and orderby.
	 */
	public HashMap<String, HashMap<String, String>> melodyList;
	/**
	 * Album entries matched on "name", with an optional "loop" flag and a "file" image used by
	 * getZonesPlaylists.
	 */
	public ArrayList<HashMap<String, String>> albumsList;
	public ArrayList<HashMap<String, String>> genresList;
	/**
	 * Zone playlists, each with title, file, day, start_time, end_time and albums. The albums
	 * field is a space-separated list of MD5 hashes of song folder paths ending in "/".
	 */
	public ArrayList<HashMap<String, String>> playList;
	/**
	 * Custom playlist name to the MD5s of its songs' source paths, in play order.
	 */
	public HashMap<String, ArrayList<String>> customList;
	public HashMap<String, ArrayList<String>> disabledZoneSongs;
	/**
	 * Sort order key, for example "favour  " or "albums  Rock", mapped to song MD5 and then to
	 * position. It is stored in its own file by saveOrderby, not by saveResults.
	 */
	public HashMap<String, HashMap<String, Integer>> orderbyList;
	public ArrayList<HashMap<String, String>> adsList;
	public ArrayList<HashMap<String, String>> blogsList;
	public HashMap<String, String> theme;

	/**
	 * Leaves activity, mAlertDialog and mDialog null, so this instance suits the storage and query
	 * methods. Use the BaseActivity constructor wherever sync or the expiry alerts in
	 * restoreResults may run, since they use those fields.
	 */
	public PodsAPI(String username, String password, String blog_id, String customer_name, String location, Context context) {
		
		this.username = username;
		this.password = password;
		this.blog_id = blog_id;
		this.customer_name = customer_name;
		this.location = location;

		this.context = context;
        
		melodyList = new HashMap<String, HashMap<String, String>>();
        albumsList = new ArrayList<HashMap<String,String>>();
        genresList = new ArrayList<HashMap<String,String>>();
        playList = new ArrayList<HashMap<String,String>>();
        disabledZoneSongs = new HashMap<String, ArrayList<String>>();
        customList = new HashMap<String, ArrayList<String>>();
        orderbyList = new HashMap<String, HashMap<String, Integer>>();
        

        adsList = new ArrayList<HashMap<String,String>>();
        blogsList = new ArrayList<HashMap<String,String>>();
        theme = new HashMap<String,String>();
		
        link = this;
	}
	
	/**
	 * Same setup as the Context constructor, plus the activity reference and both dialogs, which
	 * are bound to this activity.
	 */
	public PodsAPI(String username, String password, String blog_id, String customer_name, String location, BaseActivity context) {
		
		this.username = username;
		this.password = password;
		this.blog_id = blog_id;
		this.customer_name = customer_name;
		this.location = location;

		this.context = context;
        activity = context;
        
		melodyList = new HashMap<String, HashMap<String, String>>();
        albumsList = new ArrayList<HashMap<String,String>>();
        genresList = new ArrayList<HashMap<String,String>>();
        playList = new ArrayList<HashMap<String,String>>();
        disabledZoneSongs = new HashMap<String, ArrayList<String>>();
        customList = new HashMap<String, ArrayList<String>>();
        orderbyList = new HashMap<String, HashMap<String, Integer>>();

        adsList = new ArrayList<HashMap<String,String>>();
        blogsList = new ArrayList<HashMap<String,String>>();
        theme = new HashMap<String,String>();		
		
		mAlertDialog = new AlertDialog.Builder(context);
        mDialog = new ProgressDialog(context);
			
		// Default button, which just closes the alert. sync replaces it for a completed download.
		mAlertDialog.setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                }
	            }); 
		
        link = this;

	}
	
	public void sync() {
		sync(false);
	}

	/**
	 * Shows one of three things. If the activity reports that the download service is unavailable,
	 * or there is no connected network, an alert is shown. Otherwise a progress dialog that cannot
	 * be dismissed by back is shown and a Runnable polls the download every 3 s until it reports a
	 * result. The only way to stop it from the dialog is the Cancel button, which cancels the
	 * download.
	 */
	public void sync(Boolean ibc) {
		
        is_blog_check = ibc;
        
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// isDownload is read from the activity; when false the download is never started.
		if (activity.isDownload == false) {

			mAlertDialog.setTitle("Download");
            mAlertDialog.setMessage("Problem with connection to the download service");
            mAlertDialog.show();

		} else {
			
			// Requires an active network that is both available and connected.
			if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
				mDialog.setTitle("Waiting to connect...");
				mDialog.setMessage("If you cancel before the download has completed some media will not be available to you.");
				mDialog.setCancelable(false);
				mDialog.setMax(100);
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	// Cancelling the download makes it report "cancelled", which the poller
				    	// turns into no alert at all.
				    	activity.download.cancel();
				        dialog.dismiss();
				    }
				});
				mDialog.show();

                // The download is started only if it has not already run, so calling sync again
                // while it runs only reattaches the dialog and a new poller.
                if (!activity.download.is_executed) activity.download.sync(this, context, is_blog_check);
		        // Created on the calling thread, so it needs a Looper there; the Runnable and its
		        // reposts run on that thread.
		        final Handler handler = new Handler();
		        Runnable checkDownload = new Runnable()
		        {
		            public void run()
		            {
		            	
		            	try {
		            	
			            	int res = activity.download.getProgress();
			            	String etl = activity.download.getEtl();
			            	String results = activity.download.getResults();
			            	String rtitle = activity.download.getTitle();

							String title = "";
							String message = "";

							
			                mDialog.setProgress(res);
			                // Html.fromHtml returns styled text, but string concatenation turns it
			                // into plain text, so the bold markup is not shown.
			                mDialog.setMessage(Html.fromHtml("<b>Estimation time left: " + etl + "</b>")+"\nIf you cancel before the download has completed some media will not be available to you.");
			                
			        		// Polling continues while progress is below 100 and no result is set.
			        		// For example, res 40 with results "" reposts in 3 s. res 100 with
			        		// results "" enters the else branch, matches no known result, and
			        		// reaches the final branch, which reposts.
			        		if (res != 100 && results.equals("")) {
                                // The title only changes once progress is above zero, so it reads
                                // "Waiting to connect..." until data starts arriving.
                                if (res>0) mDialog.setTitle("Downloading "+rtitle);
								handler.postDelayed(this, 3000);
	
			        		} else {
			        			
			        			// The progress dialog closes before the result is classified, so
			        			// results that keep polling in the final branch continue with no
			        			// dialog shown.
			        			mDialog.dismiss();
			        			
			        			Boolean isDialog = true;
								
								if (results.equals("space")) {

		        					title = "No free space";
		        					// lastCallInfo from the download supplies the detail appended
		        					// to this message and to the "total" message.
		        					message = "There is no enough space on your phone." + activity.download.lastCallInfo;

								} else if (results.equals("account")) {

		        					title = "User name unknown";
		        					message = "Please try again adding your user account name and your password, or a zone pass key.";

								} else if (results.equals("deviceid")) {

		        					title = "Devices limit exceed";
		        					message = "You have exceeded the devices limit for your account.";

								} else if (results.equals("password")) {

		        					title = "Password is incorrect";
		        					message = "The details you entered have been rejected. " +
		        							"This maybe because the user name is incorrect, the admin password is incorrect, the zone access key is incorrect, " +
		        							"or your account has the maximum number of devices connected to it. Please check the most likely and then open " +
		        							"a ticket at the help centre for assistance."; 

								} else if (results.equals("total")) {

                                title = "The subscription has no music.";
		        					message = activity.download.lastCallInfo;

								} else if (results.equals("blog")) {

                                    title = "Site selection required";
		        					message = "This account has got a few possible sites to download subscription from. Please select one.";
		        					
		        					// The activity is asked to deal with choosing a site, and the
		        					// alert is still shown.
		        					activity.checkBlogField();
		        					
								} else if (results.equals("ok")) {
									
									// Reloads every collection from the files the download wrote
									// and prunes expired songs before the alert is built. If
									// restoreResults shows its own expiry alert, that alert still
									// uses the builder's earlier button.
									restoreResults();
									mAlertDialog.setNeutralButton("OK",
                                            new DialogInterface.OnClickListener() {
						                        public void onClick(DialogInterface dialog, int id) {
											        // Finishes the current activity and opens
											        // MainActivity, so the reloaded catalogue is shown
											        // in a new screen. This button stays on the shared
											        // builder for later alerts.
											        Intent myIntent = new Intent(context,MainActivity.class);
											        ((Activity) context).finish();
											        context.startActivity(myIntent);
						                        }
						                    }); 
									
		        					title = "Download complete";
		        					message = "Your music download has successfully completed. Please now browse and play your music.";

								} else if (results.equals("cancelled")) {
										
		        					isDialog = false;

								} else {

									// For any other result the download is restarted if it is not
									// running, and polling continues. link and link.context are
									// needed because "this" here is the Runnable.
									if (!activity.download.is_executed) activity.download.sync(link, link.context, is_blog_check);
									
				        			handler.postDelayed(this, 3000);
									return;
								}
	                
		        			mDialog.dismiss();

                               if (isDialog) {

			                        mAlertDialog.setTitle(title);
		                            mAlertDialog.setMessage(message);
	    		                    
	    		                    // Stores the alert title as the device message, which
	    		                    // getFullList sends once and then clears.
	    		                    setDeviceMessage(title);
	    		                    
									mAlertDialog.show();
		        			
                                }                           	
			        		}
		            	
		            	} catch(Exception e){
							// An exception also ends polling, because the Runnable is not
							// reposted.
							e.printStackTrace();
						}
		            }
		        };
		        // The first check runs 3 s after sync returns.
		        handler.postDelayed(checkDownload, 3000);
		        
	        } else {
	        	
				mAlertDialog.setTitle("No internet connection");
	            mAlertDialog.setMessage("Cannot download as no network connection has been found.");
	            mAlertDialog.show();	        	
	        }
		}
        
	}
    
        /**
         * Writes nine collections, each with Java serialization into its own private file,
         * replacing the old contents. If one write throws, the remaining files keep their previous
         * contents, so the files can disagree until the next full save. orderbyList and the logs
         * are not written here.
         */
        public void saveResults() {
            try {
                FileOutputStream fos = context.openFileOutput(resultsFileName + "-files.ini", Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(melodyList);
                os.close();
                
                fos = context.openFileOutput(resultsFileName + "-albums.ini", Context.MODE_PRIVATE);
                ObjectOutputStream osa = new ObjectOutputStream(fos);
                osa.writeObject(albumsList);
                osa.close();
                
                fos = context.openFileOutput(resultsFileName + "-genres.ini", Context.MODE_PRIVATE);
                ObjectOutputStream osg = new ObjectOutputStream(fos);
                osg.writeObject(genresList);
                osg.close();

                fos = context.openFileOutput(resultsFileName + "-playlist.ini", Context.MODE_PRIVATE);
                ObjectOutputStream osp = new ObjectOutputStream(fos);
                osp.writeObject(playList);
                osp.close();

                fos = context.openFileOutput(resultsFileName + "-zone-songs.ini", Context.MODE_PRIVATE);
                ObjectOutputStream oszs = new ObjectOutputStream(fos);
                oszs.writeObject(disabledZoneSongs);
                oszs.close();
                
                fos = context.openFileOutput(resultsFileName + "-custom.ini", Context.MODE_PRIVATE);
                ObjectOutputStream osc = new ObjectOutputStream(fos);
                osc.writeObject(customList);
                osc.close();

                fos = context.openFileOutput(resultsFileName + "-ads.ini", Context.MODE_PRIVATE);
                ObjectOutputStream asc = new ObjectOutputStream(fos);
                asc.writeObject(adsList);
                asc.close();

                fos = context.openFileOutput(resultsFileName + "-blogs.ini", Context.MODE_PRIVATE);
                ObjectOutputStream blogs = new ObjectOutputStream(fos);
                blogs.writeObject(blogsList);
                blogs.close();
                
                fos = context.openFileOutput(resultsFileName + "-theme.ini", Context.MODE_PRIVATE);
                ObjectOutputStream asl = new ObjectOutputStream(fos);
                asl.writeObject(theme);
                asl.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        @SuppressWarnings("unchecked")
		public void restoreResults() {
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-files.ini");
                ObjectInputStream is = new ObjectInputStream(fis);
                melodyList = (HashMap<String, HashMap<String, String>>) is.readObject();
                is.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-albums.ini");
                ObjectInputStream isa = new ObjectInputStream(fis);
                albumsList = (ArrayList<HashMap<String,String>>) isa.readObject();
                isa.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-genres.ini");
                ObjectInputStream isg = new ObjectInputStream(fis);
                genresList = (ArrayList<HashMap<String,String>>) isg.readObject();
                isg.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-playlist.ini");
                ObjectInputStream isp = new ObjectInputStream(fis);
                playList = (ArrayList<HashMap<String,String>>) isp.readObject();
                isp.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-zone-songs.ini");
                ObjectInputStream iszs = new ObjectInputStream(fis);
                disabledZoneSongs = (HashMap<String, ArrayList<String>>) iszs.readObject();
                iszs.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-custom.ini");
                ObjectInputStream isc = new ObjectInputStream(fis);
                customList = (HashMap<String, ArrayList<String>>) isc.readObject();
                isc.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-ads.ini");
                ObjectInputStream isal = new ObjectInputStream(fis);
                adsList = (ArrayList<HashMap<String,String>>) isal.readObject();
                isal.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-blogs.ini");
                ObjectInputStream iblogs = new ObjectInputStream(fis);
                blogsList = (ArrayList<HashMap<String,String>>) iblogs.readObject();
                iblogs.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-theme.ini");
                ObjectInputStream isl = new ObjectInputStream(fis);
                theme = (HashMap<String,String>) isl.readObject();
                isl.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
            
            
            // Hide the favourites and playlist menus when no theme is allowed
            if (theme == null || theme.get("is_theme") == null || !theme.get("is_theme").equals("1")) {
            	// For example, a theme with is_theme "0" or no is_theme entry gets both hide flags
            	// set to "1". This change is kept in memory only until the next saveResults.
            	theme.put("menu_favourites_hide", "1");
            	theme.put("menu_playlist_hide", "1");
            }
            
            // Remove expired records
            Boolean is_exp_soft = false;
            Boolean is_exp = false;
            // Time values are in local time; the comparisons below depend only on their absolute
            // milliseconds.
            Time now = new Time();
            now.setToNow();
            Time next_day = new Time();
            // 86400*1000 is evaluated in int arithmetic as 86,400,000 ms, which fits, and is then
            // added to a long.
            next_day.set(now.toMillis(false)+86400*1000);
            // Once the loop ends, a song whose "expired" time has passed has been removed along
            // with its stored file md5(source) + ".mp3". Both sides are shifted by one day. For expired =
            // 1,700,000,000, mt is 1,700,086,400 s, and the record goes once now + 86,400 s passes
            // that.
            for (Iterator<Map.Entry<String, HashMap<String, String>>> it = melodyList.entrySet().iterator(); it.hasNext();)
            {
               Map.Entry<String, HashMap<String, String>> entry = it.next();
	           String key = entry.getKey();
	           HashMap<String, String> value = entry.getValue();
	           Time mt = new Time();
	           String expired = value.get("expired");
	           if (expired != null && !expired.equals("")) {
		           // expired is read as seconds since the epoch. A non-numeric value throws
		           // NumberFormatException out of restoreResults, because there is no catch around
		           // the loop.
		           Long time = Long.parseLong(expired) + 86400;
		           mt.set(time*1000);
		           if (next_day.after(mt)) {
		        	   is_exp = true;
		               // Removing through the iterator rather than the map keeps the loop from
		               // throwing ConcurrentModificationException.
		               it.remove();
		               // The song's audio is stored in the app's private files under its source
		               // MD5 with ".mp3", the same MD5 used as the song id elsewhere.
		               context.deleteFile(md5(value.get("source"))+".mp3");
		           }
		           else if (now.after(mt)) {
			        	   is_exp_soft = true;
		           	   }
	           }
            }
        
            
            // The alert appears only when the application's getIsExpired() is true. Only in this
            // branch is the pruned map saved, so without the flag the same records are pruned
            // again on the next restore from the unchanged file.
            if (is_exp && ((MPApp)((BaseActivity)context).getApplication()).getIsExpired()) {
            	saveResults();
                
    			mAlertDialog.setTitle("Subscriptions now expired");
                setDeviceMessage("Subscriptions now expired");
                mAlertDialog.setMessage("Your subscription for the music has expired.");
                mAlertDialog.show();                
            } 
            else if (is_exp_soft && ((MPApp)((BaseActivity)context).getApplication()).getIsExpired()) {
	        		mAlertDialog.setTitle("Subscriptions now expired");
                    setDeviceMessage("Subscriptions now expired");
	        		mAlertDialog.setMessage("Your subscription period has expired. Please login to your account from this app to enable your next subscription period.");
	                mAlertDialog.show();	        		
	        	}
            
            // Clears the flag after one restore, so the expiry alert appears at most once each
            // time the flag is set.
            if (activity != null) ((MPApp)activity.getApplication()).setIsExpired(false);
        }
        
    	/**
    	 * Stored apart from the other collections. Because sortList reloads orderbyList from this
    	 * file, a new order only takes effect in sorts after this is called.
    	 */
    	public void saveOrderby() {
            try {
                FileOutputStream fos = context.openFileOutput(resultsFileName + "-orderby.ini", Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(orderbyList);
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    	@SuppressWarnings("unchecked")
        public void restoreOrderby() {
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-orderby.ini");
                ObjectInputStream is = new ObjectInputStream(fis);
                orderbyList = (HashMap<String, HashMap<String, Integer>>) is.readObject();
                is.close();
            } catch (FileNotFoundException e)
            {       
            } catch (IOException e) {
            
            } catch (ClassNotFoundException e) {
            
            }
        }

		public ArrayList<HashMap<String, String>> getGenres() {
			
			return genresList;
		}

		public ArrayList<HashMap<String, String>> getAlbums() {
			
			return albumsList;
		}
		
		/**
		 * Favourites are songs whose is_fav equals "true", sorted with the key "favour  ". Keys
		 * must match the stored orderbyList keys exactly, including the two spaces.
		 */
		public ArrayList<HashMap<String, String>> getFavourites() {
			
			return getFiles("is_fav", "true", "favour  ");
		}

		public ArrayList<HashMap<String, String>> getPodsByGenre(String genre) {
			
			return getFiles("genre", genre, "genres  " + genre);
		}
		
		public ArrayList<HashMap<String, String>> getPodsByAlbum(String album) {
			
			return getFiles("album", album, "albums  " + album);
		}
		
		/**
		 * A linear scan with exact string equality. The returned records are the same maps held in
		 * melodyList, so the "orderby" values written by sortList end up in the stored songs.
		 */
		private ArrayList<HashMap<String, String>> getFiles(String att, String val, String order) {

			ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
			
			for (HashMap<String, String> value : melodyList.values()) {
				if (value.get(att) != null && value.get(att).equals(val)) ret.add(value);
			}
			
			ret = sortList(ret, order);
			
			return ret;			
		}
		
		public int isPodsByGenre(String genre) {
			
			return isFiles("genre", genre, "genres_" + genre);
		}

		public int isPodsByAlbum(String album) {
			
			return isFiles("album", album, "albums_" + album);
		}		
		
		/**
		 * Returns 1 at the first song whose attribute equals val, and 0 otherwise, including when
		 * the catalogue is empty.
		 */
		private int isFiles(String att, String val, String order) {

			for (HashMap<String, String> value : melodyList.values()) {
				if (value.get(att) != null && value.get(att).equals(val)) return(1);
			}
			
			return 0;			
		}
		
		/**
		 * Tags every record with "orderby", set to its stored position or 999 when unlisted, and
		 * sorts ascending only when the key has an order map. For example, positions {a:2, b:0}
		 * with c unlisted give b, a, c. Collections.sort is stable, so records tied at 999 keep
		 * the scan order. Without a map, the list stays in melodyList's hash iteration order.
		 */
		private ArrayList<HashMap<String, String>> sortList(ArrayList<HashMap<String, String>> ret, String order) {

			// Get the order by list
			restoreOrderby();
			HashMap<String, Integer> orderby = orderbyList.get(order);

			for (int i=0;i<ret.size();i++) {

				HashMap<String, String> value = ret.get(i);
				Integer ord = 999;
				if (orderby != null) {
					ord = orderby.get(md5(value.get("source")));
					if (ord == null) ord = 999;
				}
				value.put("orderby", ord.toString());
			}
			
			if (orderby != null) {
				Collections.sort(ret, new Comparator<HashMap<String, String>> () {
	        			@Override
	        			public int  compare(HashMap<String, String> song1, HashMap<String, String> song2)
	        			{
	                		Integer int1 = Integer.parseInt(song1.get("orderby"));
	                		Integer int2 = Integer.parseInt(song2.get("orderby"));

	        				return int1.compareTo(int2);
	        					
	        			} } );
			}
			
			return ret;
		}
		
		/**
		 * Returns the 32-character lowercase hex MD5 of the string's bytes in the default charset.
		 * Any exception, including one from a null input, is printed and null is returned.
		 */
		public String md5(String s) {
		    MessageDigest m;
		    String hash = null;
			try {
				m = MessageDigest.getInstance("MD5");
				m.update(s.getBytes());
		        byte[] byteData = m.digest();

		        StringBuffer sb = new StringBuffer();
		         for (int i = 0; i < byteData.length; i++) {
		         // Adding 0x100 and dropping the first hex digit pads each byte to two digits. For
		         // example, 0x0a becomes 266, then "10a", then "0a".
		         sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		        }

		        hash = sb.toString();
		        
			} catch (Exception e) {
				e.printStackTrace();
			}
		     
		     return hash;     
		}
		
        public String getResults() {
            return lastCallResults;
        }

    	
        /**
         * id is the MD5 of the song's source. Only the first match is changed. loop_favour mirrors
         * is_fav, so any value other than "true" turns the favourites loop off, and every
         * collection is saved.
         */
        public void setFavourites(String id, String val) {
        	
			for (HashMap<String, String> value : melodyList.values()) {
				if (md5(value.get("source")).equals(id)) {
					value.put("is_fav", val);
					if (val.equals("true")) value.put("loop_favour", "true");
					else value.put("loop_favour", "false"); 
					saveResults();
					break;
				}
			}
		}
        
        /**
         * Returns an empty map when the file is missing or unreadable, so callers can add to it
         * and save it back.
         */
        @SuppressWarnings("unchecked")
		private HashMap<String, ArrayList<Integer>> readLogList(String logType) {
        	
			HashMap<String, ArrayList<Integer>> logList = new HashMap<String, ArrayList<Integer>>();
            try {
                FileInputStream fis = context.openFileInput(resultsFileName + "-"+logType+".ini");
                ObjectInputStream iscl = new ObjectInputStream(fis);
                logList = (HashMap<String, ArrayList<Integer>>) iscl.readObject();
                iscl.close();
            } catch (FileNotFoundException e) {       
            } catch (IOException e) {
            } catch (ClassNotFoundException e) {
            }
        	return logList;
        }
        
        private void saveLogList(HashMap<String, ArrayList<Integer>> logList, String logType) {
	
            try {
                FileOutputStream fos = context.openFileOutput(resultsFileName + "-"+logType+".ini", Context.MODE_PRIVATE);
                ObjectOutputStream lsc = new ObjectOutputStream(fos);
                lsc.writeObject(logList);
                lsc.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
	
        /**
         * Appends the current epoch second to the "log" file. For "song" the entry is filed under
         * the song's source path, and the record's counter and time fields are updated. For "ads"
         * it is filed under the id itself. The record changes are not saved here; they reach disk
         * with the next saveResults. Any other type, or a song id that matches nothing, logs under
         * the key "".
         */
        public void setCounter(String id, String type) {
        	
        	HashMap<String, ArrayList<Integer>> logList = readLogList("log");
        	Integer time = (int) (new Date().getTime()/1000);
        	String song = "";
        	if (type.equals("song")) {
        		for (HashMap<String, String> value : melodyList.values()) {
        			if (md5(value.get("source")).equals(id)) {
        				String counter = value.get("counter");
        				// A missing counter starts from "0", so the first play stores "1".
        				if (counter == null) counter = "0"; 
        				int val = Integer.parseInt(counter);
        				value.put("counter", Integer.toString(val+1));
        				value.put("time", Integer.toString(time));
        				song = value.get("source");
        				break;
        			}
        		}
        	}
        	
        	if (type.equals("ads")) song = id;
        	
        	ArrayList<Integer> times = logList.get(song);
        	if (times == null) { times = new ArrayList<Integer>(); }
        	times.add(time);
		
        	logList.put(song, times);
		
        	saveLogList(logList, "log");
 
        }

        /**
         * Appends the current epoch second to the playlist's entry in the "logpls" file, which
         * getFullList reports as playlist_log.
         */
        public void logPlaylist(String pls_name) {
            HashMap<String, ArrayList<Integer>> logPlayList = readLogList("logpls");
            	
        	ArrayList<Integer> times = logPlayList.get(pls_name);
        	if (times == null) { times = new ArrayList<Integer>(); }
        	Integer time = (int) (new Date().getTime()/1000);
        	times.add(time);
		
        	logPlayList.put(pls_name, times);
		
        	saveLogList(logPlayList, "logpls");
        }
        
        /**
         * Stores the flag and reason on the first song whose source MD5 equals id. getFullList
         * sends the reason once and then removes it.
         */
        public void setDislike(String id, String val, String text) {
        	
			for (HashMap<String, String> value : melodyList.values()) {
				if (md5(value.get("source")).equals(id)) {
					value.put("is_dislike", val);
					value.put("dislike_text", text);
					saveResults();
					break;
				}
			}
		}
        
        /**
         * The flag is stored as "loop_" plus the type, for example "loop_albums", "loop_genres" or
         * "loop_favour", the keys getFullList and getByAlbumGenre read.
         */
        public void setLoop(String id, String val, String loop_type) {
        	
 			for (HashMap<String, String> value : melodyList.values()) {
				if (md5(value.get("source")).equals(id)) {
					value.put("loop_"+loop_type, val);
					saveResults();
					break;
				}
			}
		}
        
		/**
		 * The first album and the first genre whose name equals id each get the flag, so a name
		 * used for both an album and a genre is set in both places. Each change is saved
		 * immediately.
		 */
		public void setGlobalLoop(String id, String val) {
			
			for (HashMap<String, String> v : albumsList) {
				if (v.get("name").equals(id)) {
					v.put("loop", val);
					saveResults();
					break;
				}
			}
			for (HashMap<String, String> v : genresList) {
				if (v.get("name").equals(id)) {
					v.put("loop", val);
					saveResults();
					break;
				}
			}		
		}
		
		/**
		 * data is the album or genre list. A song is returned when its loop_<type> is "true" and
		 * its album or genre names an entry whose own loop is "true". Results are sorted with
		 * loop_type alone as the order key.
		 */
		public ArrayList<HashMap<String, String>> getByAlbumGenre(List<HashMap<String, String>> data, String loop_type) {
				
			ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();

			// Prepare map album and genre list below
			HashMap<String, Integer> list = new HashMap<String, Integer>();
			for (HashMap<String, String> v : data) {
				if (v.get("loop") != null && v.get("loop").equals("true")) list.put(v.get("name"), 1);
			}
				
			for (HashMap<String, String> value : melodyList.values()) {
				if (value.get("loop_"+loop_type) != null && value.get("loop_"+loop_type).equals("true") && (list.get(value.get("album"))!=null || list.get(value.get("genre"))!=null)) {
					ret.add(value);
				}
			}
			
			ret = sortList (ret, loop_type);
			
			return ret;
		}
		
		/**
		 * Returns "" when no song's source MD5 matches, and null when a match has no album field.
		 */
		public String getAlbumBySong(String song) {
			
			for (HashMap<String, String> value : melodyList.values()) {
				if (md5(value.get("source")).equals(song)) {
					return value.get("album");
				}
			}
			return "";
		}
		
		public String getGenreBySong(String song) {
			
			for (HashMap<String, String> value : melodyList.values()) {
				if (md5(value.get("source")).equals(song)) {
					return value.get("genre");
				}
			}
			return "";
		}

		public String getSongBySongMD5(String song) {
				
			for (HashMap<String, String> value : melodyList.values()) {
				if (md5(value.get("source")).equals(song)) {
					return value.get("title");
				}
			}
			return "";
		}
		
		/**
		 * Three built-in playlists come first, followed by one entry per custom playlist in hash
		 * order. "img" holds a drawable resource id written as a string.
		 */
		public ArrayList<HashMap<String, String>> getPlaylists() {
			
			ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
			
				HashMap<String, String> plra = new HashMap<String, String>();
				plra.put("title", "Albums Playlist");
				plra.put("id", "albums");
				plra.put("img", String.valueOf(R.drawable.menu_albums_on));
				ret.add(plra);
				
				HashMap<String, String> plrf = new HashMap<String, String>();
				plrf.put("title", "Favourites Playlist");
				plrf.put("id", "favour");
				plrf.put("img", String.valueOf(R.drawable.menu_favourites_on));
				ret.add(plrf);
				
				HashMap<String, String> plrg = new HashMap<String, String>();
				plrg.put("title", "Genres Playlist");
				plrg.put("id", "genres");
				plrg.put("img", String.valueOf(R.drawable.menu_genres_on));
				ret.add(plrg);
				
			for (String name: customList.keySet()){

            	HashMap<String, String> plrc = new HashMap<String, String>();
            	plrc.put("title", name);
            	plrc.put("id", name);
            	plrc.put("img", String.valueOf(R.drawable.menu_playlist_on));
            	ret.add(plrc);
			}
				
			return ret;
		}
		
		/**
		 * With is_schedule, entries whose day is "-1" are skipped. With is_group, only the first
		 * entry of each title is kept. The image comes from the album entry of a song whose folder
		 * MD5 is listed in albums; because the break only leaves the albumsList loop, the last
		 * such song scanned decides it. The schedule fields are copied only when scheduling
		 * without grouping.
		 */
		public ArrayList<HashMap<String, String>> getZonesPlaylists(Boolean is_schedule, Boolean is_group) {
			
			ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> isg = new HashMap<String, String>();
				
			for (HashMap<String,String> v : playList){
				
					if (!(is_schedule && v.get("day").equals("-1")) && !(is_group && isg.get(v.get("title")) != null)) {
				
					HashMap<String, String> plrc = new HashMap<String, String>();
					plrc.put("title", v.get("title"));
					plrc.put("id", v.get("title"));
						
					String img = "";
					if (!v.get("albums").equals("")) {
						String albums [] = v.get("albums").split(" ");
						for (String al : albums) {
						
							for (HashMap<String, String> value : melodyList.values()) {
								String source = value.get("source");
								File file = new File(source);
	                       		String dir = file.getParentFile().getPath()+"/";
								if (md5(dir).equals(al)) {
										
									String alb = value.get("album");

									for (HashMap<String, String> all : albumsList) {
										if (all.get("name").equals(alb) && all.get("file") != null) {

											img = all.get("file");
											break;
										}
									}
								}
							}
						}
					}

					// The playlist's own image is used only when both its file and its albums are
					// non-empty; otherwise the album image found above is used, or "".
					if (!v.get("file").equals("") && !v.get("albums").equals("")) plrc.put("img", v.get("file"));
					else plrc.put("img", img);
					
					isg.put(v.get("title"), "1");
					if (is_schedule && !is_group) {
						plrc.put("day", v.get("day"));
						plrc.put("start_time", v.get("start_time"));
						plrc.put("end_time", v.get("end_time"));
					}
					
					ret.add(plrc);
					}
			}

			return ret;
		}
		
		/**
		 * Replaces any playlist of the same name. The given list is stored as it is, so later
		 * changes to it by the caller also change the playlist.
		 */
		public void addPlaylist(String plName, ArrayList<String> songs) {
			
			customList.put(plName, songs);
			saveResults();
		}

		/**
		 * Converts song records to source MD5s, the form customList stores, before adding the
		 * playlist.
		 */
		public void addPlaylistHash(String plName, ArrayList<HashMap<String, String>> data) {

			ArrayList<String> songs = new ArrayList<String>();
			for (int i = 0; i < data.size(); i++) {
				String md5 = md5(data.get(i).get("source"));
				songs.add(md5);
			}
			addPlaylist(plName, songs);
			saveResults();
		}
		
		public void deletePlaylist(String plName) {
			
			customList.remove(plName);
			saveResults();
		}

		public void renamePlaylist(String oldName, String newName) {
			
			// The old key is removed before the list is put under the new name, so a rename to the
			// same name keeps the list.
			customList.put(newName, customList.remove(oldName));
			saveResults();
		}
		
		/**
		 * name may be the playlist's name or the MD5 of it. Songs are appended in playlist order,
		 * and a song id that matches no record is skipped. The order key is "loclist " followed by
		 * the name as passed, so passing the MD5 uses a different key.
		 */
		public ArrayList<HashMap<String, String>> getCustomPlaylist(String name) {
			
			ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		
			ArrayList<String> songs = customList.get(name);
			if (songs == null) {
				for (String cn : customList.keySet()) {
					if (md5(cn).equals(name)) {
						songs = customList.get(cn);
						break;
					}
				}
			}
			
			if (songs != null) {
				for (String v : songs) {
					for (HashMap<String, String> value : melodyList.values()) {
						if (md5(value.get("source")).equals(v)) ret.add(value);
					}
				}
			}
			
			ret = sortList (ret, "loclist "+name);
			return ret;
		}

		public ArrayList<HashMap<String, String>> getZonesPlaylistSongs(String loop_type, String name, Boolean is_check_disabled) {
				
			ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();

			for (HashMap<String,String> v : playList) {
				// Only the first playlist with this title and non-empty albums is used. Its songs
				// are those whose parent folder path plus "/" hashes to one of the listed MD5s.
				if (v.get("title").equals(name) && !v.get("albums").equals("")) {
					
					String albums [] = v.get("albums").split(" ");
						
					for (String al : albums) {
						
						for (HashMap<String, String> value : melodyList.values()) {
							String source = value.get("source");
							File file = new File(source);
                       		String dir = file.getParentFile().getPath()+"/";
							String md5_sig = md5(dir);
							if (md5_sig.equals(al)) {
								ret.add(value);
							}
						}
					}
					break;
				}
			}
			
			// The order key is loop_type joined to the name with no separator, for example
			// "albums" and "Lobby" give "albumsLobby".
			ret = sortList (ret, loop_type+name);
			return ret;
		}		
		
		public void removeCustomListSong(String name, String id) {
			
			ArrayList<String> songs = customList.get(name);
			// Removes only the first occurrence of id. Storing the list again through addPlaylist
			// saves the change.
			if (songs.size() > 0) {
				for (int i = 0; i < songs.size(); i++) {
					if (id.equals(songs.get(i))) {
						songs.remove(i);
						break;
					}
				}
			}
			addPlaylist(name, songs);
		}
        
        public void setPlayMode(String pm) {
            // Reported in the device section of getFullList.
            play_mode = pm;
        }
        
        public void setDeviceMessage(String message) {
	        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("device_message", message);
	        // commit writes synchronously, so the message is on disk before this returns.
	        editor.commit();
        }
        
        /**
         * Builds a JSON object with a "device" section, one entry per song keyed by source MD5,
         * and "time_log" and "playlist_log" arrays when those logs have entries. Producing it also
         * has side effects. The device message is cleared, dislike reasons are removed from the
         * records, and both log files are emptied, so each of these is reported once. When
         * anything changed, the songs are saved.
         */
        public String getFullList() {
			
			JSONObject object = new JSONObject();
			JSONObject rec;	
			JSONArray tja;
			JSONObject rec1;
			Boolean isSave = false;
			
			
			JSONObject did = new JSONObject();
            final String m_androidId = Settings.Secure.getString(context.getContentResolver(),
                   Settings.Secure.ANDROID_ID);
            try {
                did.put("deviceid", m_androidId);
                did.put("manufacturer", Build.MANUFACTURER);
                did.put("model", Build.MODEL);
                did.put("play_mode", play_mode);
                did.put("customer_name",customer_name);

                SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                String device_message = prefs.getString("device_message", "");
                did.put("device_message",device_message);
                // Cleared right after reading, so a message is included in one report only.
                setDeviceMessage("");

                did.put("location",location);
                object.put("device", did);

            } catch (JSONException e1) {
            }
	        
			// A single try covers the whole loop, so any exception stops adding songs without an
			// error while keeping the entries already added.
			try {
				
				for (HashMap<String, String> value : melodyList.values()) {
					rec = new JSONObject();

                    String file = value.get("source");
                    rec.put("file",file);

					// isPlayed is 1 when the song loops in genres or albums, or appears in any
					// custom playlist; otherwise the key is left out.
					if (value.get("loop_genres").equals("true") || value.get("loop_albums").equals("true")) {
						rec.put("isPlayed", 1);
					} else {
						for (ArrayList<String> songs : customList.values()) {

							if (songs != null) {
								for (String v : songs) {
									if (md5(file).equals(v))
									{
										rec.put("isPlayed", 1);
									}
								}
							}
						}

					}
					
					if (value.get("loop_favour").equals("true")) {
						rec.put("isLike", 1);
					}

					
					String isd = value.get("is_dislike");
					if (isd != null && isd.equals("true")) {
						rec.put("isDislike", 1);
					}
					
					String dt = value.get("dislike_text");					
					if (dt != null) {
						rec.put("DislikeReason", dt);
						// The reason is removed once it is in the report, and isSave makes sure
						// the removal is written by saveResults.
						value.remove("dislike_text");
						isSave = true;
					}
					
					rec.put("customer_name", customer_name);
					rec.put("location", location);
					
					String c = value.get("counter");
					if (c != null) {
						rec.put("counterPlayed", value.get("counter"));
					}
					String t = value.get("time");
					if (t != null) {
						rec.put("time", value.get("time"));
					}
					
					object.put(md5(value.get("source")), rec);
				}
			} catch (Exception e) {
			}

			try {
				
				HashMap<String, ArrayList<Integer>> logList = readLogList("log");
				// Each entry becomes {"file": key, "times": [epoch seconds]}, where the key is a
				// song source path or an ad id. The file is emptied as soon as the array is added.
				if (logList.size() > 0) {
					
					tja = new JSONArray();
					for (Map.Entry<String, ArrayList<Integer>> entry : logList.entrySet()) {
					    String file = entry.getKey();
					    ArrayList<Integer> times = entry.getValue();
					    rec = new JSONObject();
					    rec.put("file", file);
					    JSONArray tt = new JSONArray();
					    for (Integer t : times) {
					    	tt.put(t);
					    }
					    rec.put("times", tt);
					    tja.put(rec);
					}

					object.put("time_log", tja);
					logList.clear();
					saveLogList(logList, "log");
					isSave = true;
				}
			} catch (Exception e) {
			}

			try {

				HashMap<String, ArrayList<Integer>> logPlayList = readLogList("logpls");
				// Same format as time_log, keyed by playlist name, and emptied in the same way.
				if (logPlayList.size() > 0) {
						
					tja = new JSONArray();
					for (Map.Entry<String, ArrayList<Integer>> entry : logPlayList.entrySet()) {
					    String file = entry.getKey();
					    ArrayList<Integer> times = entry.getValue();
					    rec1 = new JSONObject();
					    rec1.put("file", file);
					    JSONArray tt = new JSONArray();
					    for (Integer t : times) {
					    	tt.put(t);
					    }
					    rec1.put("times", tt);
					    tja.put(rec1);
					}

					object.put("playlist_log", tja);
					logPlayList.clear();
					saveLogList(logPlayList, "logpls");
					isSave = true;
				}
			} catch (Exception e) {
			} 

			// Save without service data
			if (isSave) saveResults();
			
			return object.toString();
		}

		/**
		 * The theme value under name holds a Base64-encoded image. The method returns null when
		 * the value is missing, empty or not a decodable image, and Base64.decode throws
		 * IllegalArgumentException on invalid Base64.
		 */
		public Bitmap getImage(String name) {
			
			byte[] img;
			Bitmap bitmap = null;
			
			String im = theme.get(name);
			if (im != null && !im.equals("")) {
	        	img = Base64.decode(im, Base64.DEFAULT);
	        	bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
			}
        	
			return bitmap;
		}

}
