/*
 * Settings screen that loads the stored account fields into the form, saves them back when the
 * user syncs, and rebuilds the shared api from them. onCreate fills the form and the version
 * label, and onResume applies the theme colour and images. sync writes the form to preferences,
 * replaces api, then calls checkBlogField, which shows a blog picker only when the API lists more
 * than one blog.
 */
package com.ralvolix.player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends BaseActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		ImageButton bt_login = (ImageButton) findViewById(R.id.login_login);
		ImageButton bt_save = (ImageButton) findViewById(R.id.login_save);
		setButtonTheme(bt_login, "button_login_on", "button_login_off");
		setButtonTheme(bt_save, "button_save_on", "button_save_off");

		EditText text_login_username = (EditText) findViewById(R.id.login_username);
		// Each field starts from its saved preference, or empty (false for autoplay) when nothing
		// is saved yet, so the form reopens with what sync last stored.
		text_login_username.setText(prefs.getString("api_username", ""));
		EditText text_login_password = (EditText) findViewById(R.id.login_password);
		text_login_password.setText(prefs.getString("api_password", ""));
		EditText text_customer_name = (EditText) findViewById(R.id.login_customer_name);
		text_customer_name.setText(prefs.getString("customer_name", ""));
		EditText text_location = (EditText) findViewById(R.id.login_location);
		text_location.setText(prefs.getString("location", ""));
		CheckBox text_autoplay = (CheckBox) findViewById(R.id.login_autoplay);
		text_autoplay.setChecked(prefs.getBoolean("autoplay", false));
		setCheckboxTheme(text_autoplay, "checkbox_pods_on", "checkbox_pods_off", "tickon", "tickoff");

		//get code version
		String versionName = "unknown";
		try {
			PackageManager manager = this.getPackageManager();
			String name = this.getPackageName();
			PackageInfo info = manager.getPackageInfo(name, 0);
			// The label joins versionName and versionCode with a dot, so name 1.4 and code 12 give
			// 1.4.12; if the package lookup fails the label stays unknown.
			versionName = info.versionName + "." + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView text_version = (TextView) findViewById(R.id.login_version);
		text_version.setText(versionName);
		
		// Shows or hides the blog picker from the blog list the current api already holds.
		checkBlogField();

		// test first run
		Boolean isfr = prefs.getBoolean("is_first_run", true);
		// The flag defaults to true, so the overlay appears on the first launch; storing false
		// right after makes later launches skip it.
		if(isfr) {
			showOverlay();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("is_first_run", false);
			editor.commit();
		}
	}

	@Override
	public void onResume() {  // After a pause OR at startup
		super.onResume();

		// The theme stores a hex colour without the hash, so 336699 becomes #336699; with no value
		// the layout keeps its own background.
		String bg_color = api.theme.get("bg_settings_color");
		if (bg_color != null) {		
			ViewGroup h = (ViewGroup) findViewById(R.id.login_main);
			if (h != null) {
				int tcolor = Color.parseColor("#"+bg_color);
				h.setBackgroundColor(tcolor);
			}
		}

		String[] top_logos = {"menu_terms", "menu_license"};
		for (int i=0; i<top_logos.length; i++) {
			// Each view is looked up by the same name as its theme image, and a missing view or
			// image leaves that view as it is.
			int id = getResources().getIdentifier(top_logos[i], "id", getPackageName());
			ImageView image = (ImageView) findViewById(id);	
			if (image != null) {
				Bitmap onstr = api.getImage(top_logos[i]);
				if (onstr != null) {
					image.setImageBitmap(onstr);
				}
			}
		}
	}

	public void sync(View v) {  
		EditText text_username = (EditText) findViewById(R.id.login_username);
		EditText text_password = (EditText) findViewById(R.id.login_password);
		EditText text_customer_name = (EditText) findViewById(R.id.login_customer_name);
		EditText text_location = (EditText) findViewById(R.id.login_location);

		CheckBox text_autoplay = (CheckBox) findViewById(R.id.login_autoplay);	
		SharedPreferences.Editor editor = prefs.edit();

		String api_username = text_username.getText().toString();
		String api_password = text_password.getText().toString();
		String customer_name = text_customer_name.getText().toString();
		String location = text_location.getText().toString();
		Boolean autoplay = text_autoplay.isChecked();
		editor.putString("api_username", api_username);
		editor.putString("api_password", api_password);
		editor.putString("customer_name", customer_name);
		editor.putString("location", location);
		editor.putBoolean("autoplay", autoplay);
		// Starts from the stored blog, so it stays unchanged when one or no blog is listed or when
		// no title matches the selection.
		String blog_id = prefs.getString("blog_id", "");

		if (api.blogsList.size() > 1) {
			Spinner text_blog_id = (Spinner)  findViewById(R.id.login_blog_id);
			String tmp = text_blog_id.getSelectedItem().toString();
			// Maps the selected title back to its id; with duplicate titles the first listed one
			// wins.
			for (HashMap<String,String> bl : api.blogsList) {	
				if (tmp.equals(bl.get("title"))) {
					blog_id = bl.get("id");
					break;
				}
			}
			editor.putString("blog_id", blog_id);
		}  
		// Committed before the client is rebuilt, so the saved preferences match the values passed
		// to the new PodsAPI.
		editor.commit();     
		api = new PodsAPI(api_username, api_password, blog_id, customer_name, location, this); 
		api.sync(true);
		
		// Runs after sync so the picker reflects the blog list of the new client.
		checkBlogField();
	}

	@Override
	public void checkBlogField () {
		// With zero or one blog there is nothing to choose, so both the label and the spinner are
		// hidden.
		if (api.blogsList.size() > 1) {
			TextView text_blog_id = (TextView)  findViewById(R.id.login_blog_id_text);
			text_blog_id.setVisibility(View.VISIBLE);
			Spinner blog_id = (Spinner)  findViewById(R.id.login_blog_id);
			blog_id.setVisibility(View.VISIBLE);
			ArrayList<String> arraySpinner = new ArrayList<String>();
			// position stays 0 when no id matches the stored one, so the first blog is
			// preselected; if several ids match, the last one wins.
			int position=0, i=0;
			for (HashMap<String,String> bl : api.blogsList) {
				arraySpinner.add(bl.get("title"));
				if (bl.get("id").equals(prefs.getString("blog_id", ""))) {
					position = i;
				}
				i++;
			}
			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arraySpinner);
			blog_id.setAdapter(adapter);
			blog_id.setSelection(position);
		}
		else {
			TextView text_blog_id = (TextView)  findViewById(R.id.login_blog_id_text);
			text_blog_id.setVisibility(View.GONE);
			Spinner blog_id = (Spinner)  findViewById(R.id.login_blog_id);
			blog_id.setVisibility(View.GONE);
		}
	}

	public void viewTerms(View v) {
		Intent myIntent = new Intent( this, HelpDocActivity.class );
		String url = prefs.getString("terms_url", "");
		// An empty stored address falls back to a fixed terms address on the service.
		if (url.equals("")) 
			url = "http://pods-service.example/api.php?mode=terms";
		myIntent.putExtra("url", url);
		myIntent.putExtra("title", "Usage Terms");
		myIntent.putExtra("checkbox", "0");
		startActivity(myIntent);	
	}

	public void viewLicense(View v) {
		Intent myIntent = new Intent( this, HelpDocActivity.class );
		String url = prefs.getString("license_url", "");
		if (url.equals("")) 
			url = "http://pods-service.example/api.php?mode=license";
		myIntent.putExtra("url", url);	
		myIntent.putExtra("title", "License Of Use");
		myIntent.putExtra("checkbox", "0");
		startActivity(myIntent);	
	}

}
