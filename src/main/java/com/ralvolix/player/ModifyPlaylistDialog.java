/*
 * Dialog that renames or deletes the playlist passed as id, acting through the owning
 * BaseActivity's api. Both buttons share one listener and always dismiss the dialog. A rename to a
 * free name or a delete then restarts PlaylistsActivity, while a name already in use first asks
 * for confirmation and restarts only on Yes.
 */
package com.ralvolix.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

public class ModifyPlaylistDialog extends Dialog{
	private BaseActivity activity;
	private Dialog dialog;
	private String name;
	Boolean isSave = false;
	String plName = "";
	private EditText text;

	public ModifyPlaylistDialog(Context act, String id) {
		super(act);
		activity = (BaseActivity)act;
		dialog = this;
		name = id;
		setContentView(R.layout.pdialog_modify);

		setTitle("Save playlist as");
		text = (EditText) findViewById(R.id.playlist_name);
		text.setText(name);

		Button dialog_btn = (Button) findViewById(R.id.pls_dialog_button);
		Button dialog_btn_del = (Button) findViewById(R.id.pls_dialog_button_del);
		View.OnClickListener funcOnClick = new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				// isSave starts true for both buttons, so a delete also leads to the restart
				// below; only a clash with an existing title turns it off.
				ModifyPlaylistDialog.this.isSave = true;

				if(id==R.id.pls_dialog_button){
					plName = text.getText().toString();
					// A trailing space is added to these three names so the saved title never
					// equals them exactly, e.g. albums is stored as albums followed by a space.
					if (plName.equals("favour") || plName.equals("albums") || plName.equals("genres")) {
						plName = plName + " ";
					}
					// An empty name renames nothing, yet isSave stays true, so the screen is still
					// restarted.
					if (!plName.equals("")) {
						ArrayList<HashMap<String,String>> tmp = activity.api.getPlaylists();
						for (int i=0; i < tmp.size(); i++) {
							HashMap<String,String> el = tmp.get(i);
							// Only the first matching title raises the prompt, since the loop
							// stops there.
							if(el.get("title") != null && el.get("title").equals(plName)) {
								isSave = false;
								// The prompt is built on the activity rather than this dialog, so
								// it stays open after this dialog is dismissed below; Yes renames
								// and restarts, No only closes it.
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle("Confirm");
								builder.setMessage("You are attempting to overwrite an existing playlist");
								builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										activity.api.renamePlaylist(name, plName);
										Intent myIntent = new Intent( activity, PlaylistsActivity.class );
										activity.finish();
										activity.startActivity(myIntent);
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
						if (isSave) activity.api.renamePlaylist(name, plName);
					}
				} 
				else if(id==R.id.pls_dialog_button_del) {
					activity.api.deletePlaylist(name);
				}
				
				dialog.dismiss();
				if (isSave) {
					Intent myIntent = new Intent( activity, PlaylistsActivity.class );
					activity.finish();
					activity.startActivity(myIntent);
				}
			}
		};
		dialog_btn.setOnClickListener(funcOnClick); 
		dialog_btn_del.setOnClickListener(funcOnClick); 
	}
}
