/*
 * Binds each zone playlist map to a grid cell with its title and Base64-encoded image. When taps
 * are enabled, a tap on either view goes back to the owning ZonesActivity. The playlist id stored
 * as the tag on both views is what the tap handler reads to select the playlist.
 */
package com.ralvolix.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ZonesAdapter extends BaseAdapter_ {

	/**
	 * Each adapter inflates with its own activity's inflater.
	 */
	private LayoutInflater inflater = null;
	private PodsAPI api;
	private ZonesActivity activity;
	
	private Boolean is_click = true;
	
	public ZonesAdapter(BaseActivity a, List<HashMap<String, String>> d, PodsAPI pa, Boolean is_click)  {
		// The cast means only a ZonesActivity or a subclass can own this adapter; any other
		// BaseActivity throws ClassCastException.
		activity = (ZonesActivity) a;
		api = pa;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.is_click = is_click;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled cells reuse convertView; only new cells are inflated.
		if(convertView==null)
			vi = inflater.inflate(R.layout.playlists_table, null);

		HashMap<String, String> item = data.get(position);

		TextView text = (TextView)vi.findViewById(R.id.table_title);
		ImageView image = (ImageView)vi.findViewById(R.id.table_image);

		text.setTag(item.get("id"));
		text.setText(item.get("title"));
        
		image.setTag(item.get("id"));
		
		String img = item.get("img");

		// An empty img string shows the placeholder; otherwise the Base64 text is decoded into
		// bytes and then into a bitmap.
		if (img.equals("")) {
			image.setImageResource(R.drawable.no_music);
		}
		else
		{
			byte[] imageAsBytes = Base64.decode(img,Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray (imageAsBytes, 0,imageAsBytes.length);
			image.setImageBitmap(bmp);
		}
		
		
		View.OnClickListener funcOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag set above on the tapped view holds the item's id.
				String id = (String)v.getTag(); // recover id
				
				// The selection is passed to setReference first, then the same id opens the
				// playlist.
				activity.setReference(id);
				activity.showRecordOnClick(id);
	        }
		};
		// When false, as on the schedule screen, cells are shown but ignore taps.
		if(is_click == true)
		{
			text.setOnClickListener(funcOnClick);	
			image.setOnClickListener(funcOnClick);
		}
		
		return vi;
	}
}
