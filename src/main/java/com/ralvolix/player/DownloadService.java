/*
 * Keeps a music library on the device in step with a remote API, running as a background Android
 * service. sync() starts a RequestTask that can first fetch the blog list and then fetches the
 * file listing. storeFiles then downloads missing tracks and ad clips into the app's private
 * storage and rebuilds the PodsAPI track, album, genre, playlist, ad and theme data. makeRequest
 * is the one HTTP path; each step reads its status from lastCallResults to decide whether to go
 * on. Bound clients poll progress, title and time left, and can set a volatile cancel flag that
 * the download loop checks. A partial wake lock is held from the first start command until the
 * service is destroyed.
 */
package com.ralvolix.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DownloadService extends Service {
	private final IBinder downloadBinder = new DownloadBinder();
	/**
	 * Percentage from 0 to 99 while a sync runs, written on the worker thread and read by bound
	 * clients through getProgress.
	 */
	int progress = 0;
	/**
	 * Milliseconds at which the current sync began; getEtl measures elapsed time from here.
	 */
	long start_time = 0;	
	/**
	 * Byte size of the listing, lowered by the size of each track already on disk so that it
	 * counts only what this run must fetch.
	 */
	long total = 0;
	/**
	 * Bytes fetched so far in this run; getEtl waits for at least 1,000,000 of them before
	 * estimating.
	 */
	long downloaded = 0;
	SharedPreferences prefs;
	/**
	 * Status of the last step. Empty means the last request succeeded and work may go on, "ok"
	 * marks a finished sync, and other values are error codes such as "url", "parser", "blog",
	 * "space", "total", "cancelled" or a code sent by the server.
	 */
	protected String lastCallResults = "";
	/**
	 * Readable message shown for the "total" and "space" outcomes.
	 */
	protected String lastCallInfo;
	protected String lastCallXML;
	/**
	 * Volatile so that a cancel() from the UI thread is seen by the background loop in storeFiles.
	 */
	protected volatile Boolean isCancelled = false;
	/**
	 * When true, RequestTask fetches and stores the blog list before the file listing.
	 */
	protected Boolean is_blog_check = false;
	/**
	 * Current step name or track title, shown to clients through getTitle.
	 */
	protected String rtitle = "";

	public PodsAPI api;
	Context context;
	PowerManager.WakeLock wl;
	
	@Override
	public void onCreate() {		
		super.onCreate();
	}
	
	/**
	 * Releases the wake lock taken in onStartCommand, if one was ever taken.
	 */
	public void onDestroy() {
		if (wl != null) {			
			wl.release();
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start takes the wake lock, so no earlier one is left held; onDestroy
		// releases it.
		if (wl == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player service"); 
			wl.acquire();
		}
    	// START_STICKY asks the system to recreate the service after it is killed.
    	return START_STICKY;
    }
	
	/**
	 * Lets clients in the same process reach the service object directly after binding.
	 */
	public class DownloadBinder extends Binder {
		DownloadService getService() {
            return DownloadService.this;
        }
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return downloadBinder;
	}

	/**
	 * True from onPreExecute until onPostExecute of a RequestTask, so clients can tell whether a
	 * sync is in progress.
	 */
	boolean is_executed = false;
	
	/**
	 * Resets the counters and launches the sync. restoreResults loads the saved lists first so
	 * that storeFiles can keep user state and skip files already downloaded.
	 */
	public void sync(PodsAPI myapi, Context c, Boolean is_blog) {
		api = myapi;
		api.restoreResults();
		context = c;
		progress = 0;
		downloaded = 0;
		start_time = System.currentTimeMillis();
		lastCallResults = "";
		isCancelled = false;
		is_blog_check = is_blog;	
		new RequestTask().execute();
	}
	
	/**
	 * Sends the list from api.getFullList() as the POST body under mode "log". This overwrites the
	 * prefs field, which LogTask later writes through.
	 */
	public void sendLog(PodsAPI myapi, SharedPreferences shprefs, Context c) {
		api = myapi;
		prefs = shprefs;
		context = c;	
		new LogTask().execute();
	}
	
	private class LogTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
			Map<String, String> params = new HashMap<String, String>();	
			params.put("user", api.username);
			params.put("password", api.password);
			params.put("blog_id", api.blog_id);
			makeRequest("log", params, "", api.getFullList());
			// The isSendLog flag is cleared whatever makeRequest reports, because its result is
			// never checked here.
			SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt("isSendLog", 0);
	    	editor.commit();
			return null;
		}		
	}
	
	/**
	 * Runs the full sync on a background thread: optional blog check, then the file listing, then
	 * storeFiles.
	 */
	private class RequestTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = 0;
			start_time = System.currentTimeMillis();
			lastCallResults = "";
			is_executed = true;
			setTitle("");
		}

		@Override
		protected Object doInBackground(Object ... strArray) {		
			// makeRequest leaves lastCallResults empty only on success; on any other code the run
			// ends here and that code is kept for the client.
			if (is_blog_check) {			
				Map<String, String> params = new HashMap<String, String>();	
				params.put("user", api.username);
				lastCallXML = makeRequest("blogs", params, "", "");				

				if (getResults().equals("")) {				
					storeBlogs(lastCallXML);
				} else {
					return null;
				}
			}
			
			// storeBlogs may have set blog_id when exactly one blog exists; with no blog id the
			// run stops with the "blog" code.
			if (api.blog_id == null || api.blog_id.equals("")) {
				lastCallResults = "blog";
				return null;
			}
			
			Map<String, String> params = new HashMap<String, String>();	
			params.put("user", api.username);
			params.put("password", api.password);
			params.put("blog_id", api.blog_id);
			final String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
			params.put("deviceid", deviceId);
			setTitle("Files List");
			lastCallXML = makeRequest("files", params, "", "");

			// The listing is stored only when makeRequest reported success. storeFiles may set its
			// own code, such as "space", "total" or "cancelled"; if it sets none, the run is
			// marked "ok".
			if (getResults().equals("")) {				
				storeFiles(lastCallXML);	
				if (lastCallResults.equals("")) {
					lastCallResults = "ok";
				}
			}
			
			return null;
		}
		
		@Override
		public void onProgressUpdate(Integer ... progres) {
			progress  = progres[0];
		}
		
		/**
		 * After a successful run, schedules the next one. sync_time is read as syncs per day, so
		 * the gap is 1440 / sync_time minutes; for example 4 gives 360 minutes, or now +
		 * 21,600,000 ms. A value of 0 gives 10 minutes. The division is in integers before
		 * Math.round, so 7 gives 205.
		 */
		@Override
		protected void onPostExecute(Object result) {		
			is_executed = false;
			if (lastCallResults.equals("ok")) {
				prefs = getSharedPreferences("config", MODE_PRIVATE);
				int sync_int = prefs.getInt("sync_time", 0);
				if (sync_int == 0) {
					sync_int = 10;
				} else {
					sync_int = Math.round(24 * 60 / sync_int);
				}

				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("next_sync", System.currentTimeMillis() + sync_int * 60 * 1000);	
				editor.commit();
			}
		}
	}
	
	public int getProgress() {
		return progress;
	}
	
	public String getResults() {
		return lastCallResults;	
	}
	
	/**
	 * Returns the text of the first element with the given tag, or "" when there is none.
	 */
	private String getByTag(Document dom, String name) {
		NodeList nodeList = dom.getElementsByTagName(name);
		String ret = "";

	    for (int tmp = 0; tmp < nodeList.getLength(); tmp++) {	      
	        Node node = nodeList.item(tmp);
	        ret = node.getTextContent();
	        break;
	    }
		return ret;
	}
	
	/**
	 * Turns each blog element's attributes into a map. If the saved blog id is not among them and
	 * exactly one blog exists, that blog becomes the selected one and is written to the config
	 * prefs. Parse errors set "parser" and I/O errors set "url".
	 */
	private void storeBlogs (String api_call) {
		try {		
			ArrayList<HashMap<String, String>> newBlogs = new ArrayList<HashMap<String, String>>();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(api_call));
		    Document dom = db.parse(is);

		    NodeList nodeList = dom.getElementsByTagName("blog");
		    Boolean is_found_blog = false;

		    for (int tmp = 0; tmp < nodeList.getLength(); tmp++) {	     
		        HashMap<String, String> record = new HashMap<String, String>();

		        Node node = nodeList.item(tmp);
		        NamedNodeMap attrs = node.getAttributes();
		        for (int i = 0; i < attrs.getLength(); i++) {
		            Attr attribute = (Attr)attrs.item(i);

		            String key = attribute.getName();
		            String val = attribute.getValue();
		            record.put(key, val);
		        }
		        if (api.blog_id != null && api.blog_id.equals(record.get("id"))) {
		        	is_found_blog = true;
		        }
		        newBlogs.add(record);
		    }
		    
		    if (!is_found_blog && newBlogs.size() == 1) {
		    	api.blog_id = newBlogs.get(0).get("id");  		    	
		    	SharedPreferences settings = getSharedPreferences("config", MODE_PRIVATE);
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putString("blog_id", api.blog_id); 
		    	editor.commit();
		    }        
		    
		    api.blogsList = newBlogs;
	        api.saveResults();
		} catch (ParserConfigurationException pce) {
			lastCallResults = "parser";	
		} catch (SAXException se) {
			lastCallResults = "parser";	
		} catch (IOException ioe) {
			lastCallResults = "url";			
		}
	}
	
	private void storeFiles (String api_call) {	
		// A cancel that arrived during the listing request stops the run before anything is parsed
		// or changed.
		if (isCancelled) {
			lastCallResults = "cancelled";
			return;
		}
		
		try {		
			HashMap<String, HashMap<String, String>> newList = new HashMap<String, HashMap<String, String>>();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(api_call));
		    Document dom = db.parse(is);	
		    
		    NodeList nodeList = dom.getElementsByTagName("total");		    
		    StatFs stat;		    
			// Free space on the data partition equals available blocks times block size; tracks
			// are written to the app's private storage there.
			File path = Environment.getDataDirectory();
			stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long freeMemory = stat.getAvailableBlocks() * blockSize;
		    
		    total = Long.parseLong(nodeList.item(0).getAttributes().getNamedItem("size").getNodeValue());
		   
		    // An empty subscription clears every saved list and saves them, so that the player has
		    // nothing left to play.
		    if (total == 0) {
		    	lastCallResults = "total";
		    	lastCallInfo = "The subscription has no music.";
		    	api.melodyList = new HashMap<String, HashMap<String, String>>();			
				api.albumsList = new ArrayList<HashMap<String, String>>();	
				api.genresList = new ArrayList<HashMap<String, String>>();	
				api.playList = new ArrayList<HashMap<String, String>>();	

		    	api.saveResults();
		    	return;
		    }
		    
		    // Bytes still needed equal the listed total minus the size of every track known from
		    // the last sync. For example, a 500 MB listing with 300 MB already known needs 200 MB
		    // free.
		    long saved_total = total;
		    
		    for (HashMap<String, String> value: api.melodyList.values()) {
		    	if (value.get("size") != null) {
		    		saved_total = saved_total - Integer.parseInt(value.get("size"));
		    	}
		    }
		    
		    if (freeMemory < saved_total) {			    	
		    	lastCallResults = "space";		    	
		    	// Sizes are shown in MB by dividing the byte counts by 1048576.
		    	lastCallInfo = "Not enough free internal space on your device for your downloads - The total size of your download is "+String.valueOf(total/1048576)+"Mb. Please look to remove files from your internal memory of an extra "+String.valueOf((saved_total - freeMemory)/1048576)+"Mb. You may wish to remove images, videos, non-Melody Pods music and other apps to enable your download.\n\nAdditionally, you may need to reduce the amount of music you are trying to download if you don't have the capacity in your internal memory space. If so, please remove some of your music choices from your saved music or your playlists.";	
		    	return;
		    }

		    nodeList = dom.getElementsByTagName("files");

		    // Each files element is one track; its key is the md5 of its source, and its audio is
		    // stored as <key>.mp3.
		    for (int tmp = 0; tmp < nodeList.getLength(); tmp++) {	     
		        HashMap<String, String> record = new HashMap<String, String>();

		        Node node = nodeList.item(tmp);
		        		        
		        NamedNodeMap attrs = node.getAttributes();
		        for (int i = 0; i < attrs.getLength(); i++) {
		            Attr attribute = (Attr)attrs.item(i);

		            String key = attribute.getName();
		            String val = attribute.getValue();
		            record.put(key, val);		            
		        }
		        setTitle(record.get("title"));
		        String hkey = api.md5(record.get("source"));
		        
		        // Cancel is checked before each track. api.melodyList is only replaced after the
		        // loop, so a cancelled run leaves the old list in place.
		        if (isCancelled) {
		        	lastCallResults = "cancelled";		    	
			    	return;
		        }
		        
		        File fl = context.getFileStreamPath(hkey+".mp3");		        
		        int size = Integer.parseInt(record.get("size"));
		        
		        // A file already on disk with exactly the listed size is skipped, and its bytes
		        // come off total so that progress reflects only downloads. For example, with total
		        // 100 MB and 40 MB skipped, total becomes 60 MB, and after 30 MB downloaded
		        // progress is 50.
		        if (fl != null && fl.length() != 0 && fl.length() == size) {
		        	total = total - size;
		        } else {
		        	Map<String, String> params = new HashMap<String, String>();	
					params.put("user", api.username);
					params.put("password", api.password);
					params.put("blog_id", api.blog_id);
					params.put("file", record.get("source"));
					makeRequest("file", params, hkey+".mp3", "");
		        	
		        	downloaded = downloaded + size;
		        }
		        progress = (int) Math.floor(downloaded * 100.0F / total);
		        // Held at 99 because albums, playlists, ads and settings are still to come; getEtl
		        // shows "Just finishing up" at 99.
		        if (progress == 100) {
		        	progress = 99;
		        }			
				
				// Carries the user's favourite, loop, dislike, counter and time state over from
				// the previous record. It also marks that record found, so the cleanup below keeps
				// its file.
				if (api.melodyList.get(hkey) != null) {					
					record.put("is_fav", api.melodyList.get(hkey).get("is_fav"));
					record.put("loop_favour", api.melodyList.get(hkey).get("loop_favour"));					
					record.put("loop_albums", api.melodyList.get(hkey).get("loop_albums"));
					record.put("loop_genres", api.melodyList.get(hkey).get("loop_genres"));
					record.put("is_dislike", api.melodyList.get(hkey).get("is_dislike"));
					record.put("counter", api.melodyList.get(hkey).get("counter"));
					record.put("time", api.melodyList.get(hkey).get("time"));
					api.melodyList.get(hkey).put("found", "true");			           
				} else {
					// Defaults for a track seen for the first time.
					record.put("loop_favour", "false");
					record.put("is_fav", "false");
					record.put("loop_albums", "true");
					record.put("loop_genres", "true");
					record.put("is_dislike", "false");
					record.put("counter", "0");
					record.put("time", "0");
				}
				newList.put(hkey, record);				
		    }
		    
		    // Deletes the audio file of any previous track that is absent from the new listing.
		    for (HashMap<String, String> value: api.melodyList.values()) {		    	
		    	if ((value.get("found") == null || !value.get("found").equals("true")) && context.getFileStreamPath(api.md5(value.get("source"))+".mp3") != null) {		    			    		
		    		context.deleteFile(api.md5(value.get("source"))+".mp3");	    			
		    	}
		    }
		        
	        api.melodyList = newList;            
		    
		    setTitle("Settings");

			// Maps each album name to its old loop flag, so a user's choice survives the rebuild;
			// a new album defaults to "true".
			HashMap<String, String> asl = new HashMap<String, String>();		
			
			for (HashMap<String, String> v: api.albumsList) {
				asl.put(v.get("name"), v.get("loop"));
			}
			
			nodeList = dom.getElementsByTagName("album");
            ArrayList<HashMap<String, String>> newAlbumsList = new ArrayList<HashMap<String, String>>();
			
		    for (int tmp = 0; tmp < nodeList.getLength(); tmp++) {	     
		        Node node = nodeList.item(tmp);
		        HashMap<String, String> record = new HashMap<String, String>();
		        String name = node.getAttributes().getNamedItem("name").getNodeValue(); 
		        record.put("name", name);		        
		        record.put("comment", node.getAttributes().getNamedItem("comment").getNodeValue());
		        record.put("file", node.getAttributes().getNamedItem("file").getNodeValue());	      
		        if (asl.get(name) != null) {
		        	record.put("loop", asl.get(name));	
		        } else {
		        	record.put("loop", "true");
		        }		        
		        newAlbumsList.add(record);
		    }	     
		    
		    api.albumsList = newAlbumsList;		    
			
			// Keeps each genre's loop flag by name across the rebuild, in the same way as albums.
			HashMap<String, String> gsl = new HashMap<String, String>();		
			
			for (HashMap<String, String> v: api.genresList) {
				gsl.put(v.get("name"), v.get("loop"));
			}
			
			nodeList = dom.getElementsByTagName("genre");
            ArrayList<HashMap<String, String>> newGenresList = new ArrayList<HashMap<String, String>>();
			
		    for (int tmp = 0; tmp < nodeList.getLength(); tmp++) {	     
		        Node node = nodeList.item(tmp);
		        HashMap<String, String> record = new HashMap<String, String>();
		        String name = node.getAttributes().getNamedItem("name").getNodeValue(); 
		        record.put("name", name);	
		        record.put("comment", node.getAttributes().getNamedItem("comment").getNodeValue());
		        record.put("file", node.getAttributes().getNamedItem("file").getNodeValue());	      
		        if (gsl.get(name) != null) {
		        	record.put("loop", gsl.get(name));	
		        } else {
		        	record.put("loop", "true");
		        }		        
		        newGenresList.add(record);
		    }
		    
		    api.genresList = newGenresList;
		    	
		    // A playlist's albums field is the space-separated md5 values of its pla children; for
		    // example, children a1 and b2 give "a1 b2".
		    nodeList = dom.getElementsByTagName("playlist");
            ArrayList<HashMap<String, String>> newPlayList = new ArrayList<HashMap<String, String>>();
			
		    for (int tmp = 0; tmp < nodeList.getLength(); tmp++) {	     
		        Node node = nodeList.item(tmp);
		        HashMap<String, String> record = new HashMap<String, String>();
		        record.put("title", node.getAttributes().getNamedItem("title").getNodeValue());
		        record.put("day", node.getAttributes().getNamedItem("day").getNodeValue());
		        record.put("start_time", node.getAttributes().getNamedItem("start_time").getNodeValue());
		        record.put("end_time", node.getAttributes().getNamedItem("end_time").getNodeValue());
		        record.put("file", node.getAttributes().getNamedItem("file").getNodeValue());
		        
		        String albums = "";
		        NodeList pla_list =  nodeList.item(tmp).getChildNodes();
		        for (int j = 0; j < pla_list.getLength(); j++) {   
		        	Node pla = pla_list.item(j);
		        	if (pla.getNodeName().equals("pla")) {
		        		albums = albums + pla.getAttributes().getNamedItem("md5").getNodeValue() + " ";			 
		        	}
		        }
		        record.put("albums", albums.trim());
	
		        newPlayList.add(record);
		    }
		    
		    api.playList = newPlayList;
		    
		    // An ad block's tracks field is the space-separated ids of its ad children. Each clip
		    // ad_<id>.mp3 is fetched again when it is missing, empty or differs from the server
		    // size. These downloads do not move progress.
		    nodeList = dom.getElementsByTagName("ads");
            ArrayList<HashMap<String, String>> newAds = new ArrayList<HashMap<String, String>>();
			
		    for (int tmp = 0; tmp < nodeList.getLength(); tmp++) {	     
		        Node node = nodeList.item(tmp);
		        HashMap<String, String> record = new HashMap<String, String>();
		        record.put("title", node.getAttributes().getNamedItem("title").getNodeValue());
		        record.put("day", node.getAttributes().getNamedItem("day").getNodeValue());
		        record.put("start_time", node.getAttributes().getNamedItem("start_time").getNodeValue());
		        record.put("end_time", node.getAttributes().getNamedItem("end_time").getNodeValue());
		        record.put("period", node.getAttributes().getNamedItem("period").getNodeValue());
		        
		        String tracks = "";
		        NodeList ads_list =  nodeList.item(tmp).getChildNodes();
		        for (int j = 0; j < ads_list.getLength(); j++) {   
		        	Node pla = ads_list.item(j);
		        	if (pla.getNodeName().equals("ad")) {
		        		String id = pla.getAttributes().getNamedItem("id").getNodeValue();
		        		int server_file_size = Integer.parseInt(pla.getAttributes().getNamedItem("size").getNodeValue());	
		        		tracks = tracks + id + " ";	
		        		
		        		String ad_file_name = "ad_"+id+".mp3";
		        		File fl = context.getFileStreamPath(ad_file_name);		
		        		if (fl == null || fl.length() == 0 || fl.length() != server_file_size) {			        	
				        	Map<String, String> params = new HashMap<String, String>();	
							params.put("user", api.username);
							params.put("password", api.password);
							params.put("blog_id", api.blog_id);
							params.put("id", id);	
							makeRequest("ads", params, ad_file_name, "");			        							        	
				        }
						
		        	}
		        }
		        record.put("tracks", tracks.trim());		
		        newAds.add(record);
		    }
		    
		    api.adsList = newAds;
	        
	        // Settings come from single-value tags. sync and max_track_length are parsed as
	        // integers, so the answer is expected to carry both, and allow_shuffle is true only
	        // for "1".
	        SharedPreferences settings = getSharedPreferences("config", MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("help_url", getByTag(dom, "help_url"));
	        editor.putString("terms_url", getByTag(dom, "terms_url"));
	        editor.putString("license_url", getByTag(dom, "license_url"));
	        editor.putInt("sync_time", Integer.parseInt(getByTag(dom, "sync")));
	        editor.putInt("max_track_length", Integer.parseInt(getByTag(dom, "max_track_length")));
	        editor.putBoolean("allow_shuffle", getByTag(dom, "allow_shuffle").equals("1"));
	        editor.commit();
		    
		    // Builds the theme map. logo is taken from the first logo element, and is_theme is "1"
		    // when any theme element exists. Each img, color or font child adds keys derived from
		    // its name attribute: the name itself, name_hide, name_color and name_size.
		    HashMap<String, String> newTheme = new HashMap<String, String>();
		    
		    nodeList = dom.getElementsByTagName("logo");
			
		    // only the first logo element is used
		    for (int tmp = 0; tmp < nodeList.getLength(); tmp++) {	     
		        Node node = nodeList.item(tmp);
		        newTheme.put("logo", node.getAttributes().getNamedItem("file").getNodeValue());
		        break;
		    }
		    
		    nodeList = dom.getElementsByTagName("theme");
		    if (nodeList.getLength() > 0) {
		    	newTheme.put("is_theme", "1");
		    	
		    	for (int tmp = 0; tmp < nodeList.getLength(); tmp++) {	     
			        
			        NodeList img_list =  nodeList.item(tmp).getChildNodes();
			        for (int j = 0; j < img_list.getLength(); j++) {   
			        	Node pla = img_list.item(j);
			        	String tname = pla.getNodeName();
			        	if (tname.equals("img") || tname.equals("color") || tname.equals("font")) {
			        		String name = pla.getAttributes().getNamedItem("name").getNodeValue();
			        		if (tname.equals("img")) {
			        			String file = pla.getAttributes().getNamedItem("file").getNodeValue();
			        			if (!file.equals("")) {
			        				newTheme.put(name, file);
			        			}
			        			String hide = pla.getAttributes().getNamedItem("hide").getNodeValue();
			        			if (hide.equals("1")) {
			        				newTheme.put(name+"_hide", "1");
			        			}
			        		} else if (tname.equals("color")) {
			        			String color = pla.getAttributes().getNamedItem("value").getNodeValue();
			        			if (!color.equals("")) {
			        				newTheme.put(name, color);
			        			}
			        		} else if (tname.equals("font")) {
			        			String font = pla.getAttributes().getNamedItem("font").getNodeValue();
			        			// Spaces are removed from font names, and a size of "0" means none
			        			// is set, so that key is left out.
			        			font = font.replace(" ", "");
			        			if (!font.equals("")) {
			        				newTheme.put(name, font);
			        			}
			        			String color = pla.getAttributes().getNamedItem("color").getNodeValue();
			        			if (!color.equals("")) {
			        				newTheme.put(name+"_color", color);
			        			}
			        			String size = pla.getAttributes().getNamedItem("size").getNodeValue();
			        			if (!size.equals("0")) {
			        				newTheme.put(name+"_size", size);
			        			}
			        		}		        		
			        	}
			        }			        		     
			    }
		    }		    
		    
		    api.theme = newTheme;
            
            // Saves the theme together with every list rebuilt above in a single call.
            api.saveResults();
            
		} catch (ParserConfigurationException pce) {
			lastCallResults = "parser";
		} catch (SAXException se) {
			lastCallResults = "parser";
		} catch (IOException ioe) {
			lastCallResults = "url";			
		}
	}
	
	/**
	 * Sends one POST. Params are added to the query string with only the values URL-encoded, and a
	 * non-empty body goes as a UTF-8 entity. With a file_name, the response is streamed into that
	 * private file and "" is returned. Otherwise the XML answer is parsed, its root code attribute
	 * is stored, and the XML is returned.
	 */
	private String makeRequest(String mode, Map<String, String> params, String file_name, String body) {
		HttpClient client = new DefaultHttpClient();
		HttpResponse resp;
		
		try {	
			String server = "http://www";
			
			String url = server + ".tunesync.example/api.php?mode="+mode;
		
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					url = url + "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
				}
			}
		
			HttpPost request = new HttpPost(url);
						
			if (!body.equals("")) {				
				request.setEntity(new StringEntity(body, "UTF8"));	
			}
				
			resp = client.execute(request); 
			StatusLine status = resp.getStatusLine();	 
			
			// The old file is deleted before the status is checked, so a failed download leaves no
			// file and the size check in storeFiles fetches it again on the next run.
			if (!file_name.equals("")) {
				if (context.getFileStreamPath(file_name) != null) {
					context.deleteFile(file_name);	    			
				}
				// An error answer is not stored as the file, and the call fails.
				if (status.getStatusCode() != 200) {
					lastCallResults = "url";
					return "";
				}
				
				// Copies the response in 1 KB chunks; try-with-resources closes the stream and the
				// file in all cases.
				try (InputStream stream = resp.getEntity().getContent();
						FileOutputStream fos = context.openFileOutput(file_name, Context.MODE_PRIVATE)) {
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = stream.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
				}
				return "";
			} 
		
			String xml = EntityUtils.toString(resp.getEntity());		  
			if (status.getStatusCode() != 200) {
				lastCallResults = "url";
		    } else {				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
			    InputSource is = new InputSource();
			    is.setCharacterStream(new StringReader(xml));
				Document doc = db.parse(is);
				Element element = doc.getDocumentElement();
			 	
			 	// The root element's code attribute becomes the status. "reboot" relaunches the
			 	// app's launch activity, "download" fetches an update package, and "schedule"
			 	// opens ZonesScheduleActivity.
			 	lastCallResults = element.getAttribute("code");
			 	if (lastCallResults.equals("reboot")) {				 		
			 		Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
			 		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 		startActivity(i);			 		
			 	} else if (lastCallResults.equals("download")) {
			 		// The update package is downloaded into private storage and copied to the
			 		// public Downloads folder. The installer is opened only when hasOwnSignature
			 		// accepts that copy.
			 		String fname = "apk-release.apk";
			 		makeRequest("update", null, fname, "");	

			 		File fl = context.getFileStreamPath(fname);	
				 	FileChannel inputChannel = null;
				    FileChannel outputChannel = null;
				    try {
				        inputChannel = new FileInputStream(fl).getChannel();
				        outputChannel = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/"+ fname).getChannel();
				        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
				    } finally {
				        inputChannel.close();
				        outputChannel.close();
				    }	
				    
				    File to = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/"+ fname);
				    if (to != null && hasOwnSignature(to)) {
				    	Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(to), "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent); 
				    }				    
			 	} else if (lastCallResults.equals("schedule")) {			 			
					Intent myIntent = new Intent(DownloadService.this,ZonesScheduleActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
			 	}
			 
			 	// Only the four codes ok, reboot, download and schedule count as success and clear
			 	// the status to ""; any other code stays as the error. The XML is returned either
			 	// way.
			 	if (!lastCallResults.equals("ok")  && !lastCallResults.equals("reboot") && !lastCallResults.equals("download") && !lastCallResults.equals("schedule")) {
			 		return xml;
			 	} else {
			 		lastCallResults = "";
			 		return xml;
			 	}			 	
			}						  
		} catch (IOException ioe) {
			lastCallResults = "url";					
		} catch (ParserConfigurationException pce) {
			lastCallResults = "url";			
		} catch (SAXException se) {
			lastCallResults = "url";	
		} catch (Exception e) {
			// Any other exception also marks the call as "url". The connection manager is shut
			// down on every path because each call makes its own client.
			lastCallResults = "url";	
		} finally {
			client.getConnectionManager().shutdown();
		}
		return "";
	}
	
	/**
	 * Returns true only when the archive declares this app's package name and its signature set
	 * equals the installed app's set; order does not matter. A missing archive, empty signatures
	 * or a lookup failure give false.
	 */
	private boolean hasOwnSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(own.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Estimates time left as elapsed × total / downloaded − elapsed. For example, 60 s elapsed
	 * with 20 MB of 100 MB fetched gives 240 s, shown as "4m 0s".
	 */
	public String getEtl() {
		String s;
		
		if (downloaded < 1000*1000) {
			s = "Waiting...";
		} else {
			long current_time = System.currentTimeMillis(); 
	        long diff = current_time - start_time;
	  		int estimate = (int) (diff * total / downloaded - diff) / 1000;
	  		if (progress == 99) {
	  			s = "Just finishing up";
	  		} else {
	  			int seconds = estimate % 60;
	            // Minutes are the remainder after whole hours; for example, 3725 s gives 5 s, 2 m
	            // and 1 h, shown as "1h 2m".
	            int minutes = (estimate - seconds) % 3600 / 60;
	            int hours = estimate / 3600;
	            if (hours > 0) {
	                s = hours + "h " + minutes + "m";
	            } else if (minutes > 0) {
	                s = minutes + "m " + seconds + "s";
	            } else {
	                s = seconds + "s";
	            }
	  		}  		
		}
		
		return s;
	}
	
	/**
	 * Only storeFiles checks this flag; a request already under way runs to its end before the
	 * check.
	 */
	public void cancel() {
		isCancelled = true;
	}
	
	/**
	 * Returns a step name such as "Files List" or "Settings", or the title of the current track.
	 */
	public String getTitle() {
		return rtitle;
	}
	
	public void setTitle(String nt) {
		rtitle = nt;		
	}
}
