/*
 * Shows a modal dialog that asks for a playlist name, then saves a playlist built from whatever
 * the host activity is showing. On the button click it checks the name against existing playlist
 * titles. A match raises a confirmation alert whose "Yes" saves and reopens the playlists screen;
 * otherwise the save happens at once. The class name of the host activity decides where the songs
 * come from.
 */
package com.ralvolix.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SavePlaylistDialog extends Dialog {
	private EditText text;
	private Dialog dialog;
	private BaseActivity activity;
	String plName;
	/**
	 * False means the save is left to the overwrite alert, so the click handler skips its own save
	 * and reopen.
	 */
	Boolean isSave = true;
	
	public SavePlaylistDialog(BaseActivity act){
		super(act);
		plName="";
		activity=act;
		dialog=this;
		this.setContentView(R.layout.pdialog_create);
		this.setTitle("Save playlist as");
		text = (EditText)findViewById(R.id.playlist_name);
		Button dialog_btn = (Button) findViewById(R.id.pls_dialog_button);
		dialog_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				plName = text.getText().toString();
				// An empty name saves nothing, yet the dialog still closes below.
				if(!plName.equals("")){
					isSave = true;
					ArrayList<HashMap<String, String>> tmp = activity.api.getPlaylists();
					for(int i=0; i<tmp.size(); i++){
						HashMap<String, String> el = tmp.get(i);
						// Titles are compared exactly and case-sensitively, and entries with no
						// title are skipped; the break below stops at the first match so only one
						// alert appears.
						if(el.get("title")!=null && el.get("title").equals(plName)){
							isSave = false;
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					        builder.setTitle("Confirm");
					        builder.setMessage("You are attempting to overwrite an existing playlist");

					        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	savePlaylist(plName);
					            	reopenPlaylists();
					                dialog.dismiss();
					            }
					        });

					        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

					            public void onClick(DialogInterface dialog, int which) {
					                dialog.dismiss();
					            }
					        });

					        AlertDialog alert = builder.create();
					        alert.show();
							break;
						}
					}
					if(isSave){
						savePlaylist(plName);
					}
				}
				// This runs even while the overwrite confirmation is open; that alert belongs to
				// the activity, so it stays up, and its "Yes" reopens the playlists screen itself.
				dialog.dismiss();
				if (isSave) {
					reopenPlaylists();
				}
			}
		});	
	}
	
	private void reopenPlaylists() {
		// This runs only when hosted by PlaylistsActivity: finishing and restarting that activity
		// rebuilds its list so the new playlist shows.
		if (activity.getClass().getName().equals("com.ralvolix.player.PlaylistsActivity")) {
			Intent myIntent = new Intent(activity, PlaylistsActivity.class);
			activity.finish();
			activity.startActivity(myIntent);
		}
	}
	
	/**
	 * Album and genre screens expand their listed groups into songs, and favourites are saved
	 * directly; any other host saves its current song list through addPlaylist instead.
	 */
	private void savePlaylist(String plName){
		String cl = activity.getClass().getName();
		if(cl.equals("com.ralvolix.player.MainActivity")){
			List<HashMap<String, String>> listData = activity.api.getAlbums();
			ArrayList<HashMap<String, String>> melodies = activity.api.getByAlbumGenre(listData, "albums");
			activity.api.addPlaylistHash(plName, melodies);
		}
		else if(cl.equals("com.ralvolix.player.GenresActivity")){
			List<HashMap<String, String>> listData = activity.api.getGenres();
			ArrayList<HashMap<String, String>> melodies = activity.api.getByAlbumGenre(listData, "genres");
			activity.api.addPlaylistHash(plName, melodies);
		}
		else if(cl.equals("com.ralvolix.player.FavouritesActivity")){
			ArrayList<HashMap<String, String>> melodies = activity.api.getFavourites();
			activity.api.addPlaylistHash(plName, melodies);
		}
		else activity.api.addPlaylist(plName, activity.pls.getSongs());

	}
}
