/*
 * Binds playlist maps with the keys "id", "title" and "img" to grid cells, styling titles from the
 * "label_field" entries of the PodsAPI theme. Both the title and the image carry the item's id as
 * their tag. A tap opens that playlist in the activity, and a long press opens
 * ModifyPlaylistDialog for any playlist but the three built-in ones.
 */
package com.ralvolix.player;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class PlaylistsAdapter extends BaseAdapter_ {
	
	private PlaylistsActivity activity;
	private LayoutInflater inflater  = null;
	private PodsAPI api;
	Typeface font_face;
	String font_color;
	String font_size;

	/**
	 * The cast requires a PlaylistsActivity, since the click handlers call its methods. The font
	 * is loaded from "fonts/<name>.ttf" in the assets only when the theme names one.
	 */
	public PlaylistsAdapter(BaseActivity baseActivity, List<HashMap<String, String>> listData, PodsAPI podsApi) {
		activity = (PlaylistsActivity) baseActivity;
		api      = podsApi;
		data     = listData;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		String font = api.theme.get("label_field");
		if (font != null) {
			font_face = Typeface.createFromAsset(baseActivity.getAssets(),"fonts/"+font+".ttf");
		}
		font_color = api.theme.get("label_field_color");
		font_size  = api.theme.get("label_field_size");
				
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is. Tags and listeners are set again below, so they
		// always match the item now shown.
		View vi = convertView;
		
		if (convertView == null) {
			vi = inflater.inflate(R.layout.playlists_table, null);
		}
		
		HashMap<String, String> item = data.get( position );

		// Setting all values in listview
		TextView title   = (TextView) vi.findViewById(R.id.table_title);

		ImageView image = (ImageView) vi.findViewById(R.id.table_image);

		title.setTag(item.get("id"));
		
		title.setText(item.get("title"));
		setTitleTheme(title, font_face, font_color, font_size);

		image.setTag(item.get("id"));
		// "img" must hold a resource id as decimal text; Integer.parseInt throws
		// NumberFormatException on anything else, null included.
		image.setImageResource(Integer.parseInt(item.get("img")));
		
		// Click on the list item
		View.OnClickListener funcOnClick = new View.OnClickListener() {
            public void onClick(View v) {
            	String id = (String)v.getTag();
            	
                activity.setReference(id);
                activity.showRecordOnClick(id);
            }
        };
        
        title.setOnClickListener(funcOnClick);
		image.setOnClickListener(funcOnClick);

		// Long click on the list item
		View.OnLongClickListener funcOnLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String id = (String)v.getTag();

				// The albums, favourites and genres lists are built in and can't be changed.
				if (!id.equals("albums") && !id.equals("favour") && !id.equals("genres")) {
					ModifyPlaylistDialog spd = new ModifyPlaylistDialog(activity, id);
					spd.show();
				}

				// Returning false leaves the long press unconsumed, so Android also delivers the
				// tap when the finger lifts.
				return false;
			}
		};

		title.setOnLongClickListener(funcOnLongClick);
		image.setOnLongClickListener(funcOnLongClick);
		
		return vi;
	}
}
