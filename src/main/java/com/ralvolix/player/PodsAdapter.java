/*
 * Binds a list of song maps to rows of the pods_table layout: a title, loop, like and dislike
 * checkboxes and, in layouts that contain them, bpm, album, genre and artwork columns. The
 * constructor reads the loop type and playlist name from the activity. It also builds an
 * album-name-to-artwork map from api.getAlbums() and loads the label font, colour and size from
 * api.theme once. Each row widget is tagged with the md5 of the song's source, and click listeners
 * pass that tag to PodsAPI calls and then call activity.logChange(). The data list is handed to
 * the activity in the constructor, and rows are removed from it in place when a song is unliked or
 * taken off a custom list.
 */
package com.ralvolix.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PodsAdapter extends BaseAdapter {
	
	private BaseActivity activity;
	/**
	 * Song rows keyed by field name, such as "title", "source", "album" and "is_fav"; this same
	 * list object is handed to the activity and edited in place.
	 */
	private ArrayList<HashMap<String, String>> data;
	
	/**
	 * Each adapter inflates with its own activity's inflater.
	 */
	private LayoutInflater inflater = null;

	private String song = "";
	private String loop_type = "";
	private String sort_type = "";
	private PodsAPI api;
	private Boolean is_del;
	private String playlist_name = "";
    
	
    protected HashMap<String, String> artwork = null;
    
    // get typeface from theme
	Typeface font_face;
	String font_color;
	String font_size;
	
	public PodsAdapter( BaseActivity a, ArrayList<HashMap<String, String>> results, PodsAPI podsApi, Boolean isDeletable ) {

		activity = a;
		data = results;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		api = podsApi;
		is_del = isDeletable;
		
		activity.updateCurrentSongList( data );
		
		loop_type = a.loop_type;
		playlist_name = a.play_list_name;
		// Joins the loop type and playlist name: "loclist favour" becomes "favour  " with two
		// trailing spaces, and the albums and genres cases map the same way; any other combination
		// keeps the joined string.
		sort_type = loop_type + playlist_name;
		if( sort_type.equals("loclist favour")) {
			sort_type = "favour  ";
		} else if( sort_type.equals("loclist albums")) {
			sort_type = "albums  ";
		} else if( sort_type.equals("loclist genres")) {
			sort_type = "genres  ";
		}
		
    	List<HashMap<String, String>> albumsList = api.getAlbums();
    	artwork = new HashMap<String, String>();
		// Album name to base64 artwork; if two albums share a name, the later one in the list
		// wins.
		for( HashMap<String, String> v : albumsList) {
			artwork.put( v.get("name"), v.get("file") );
		}
		
		// A label_field value of "x" loads the asset fonts/x.ttf; with no value the rows keep
		// their default typeface.
		String font = api.theme.get("label_field");
		if( font != null ) {
			// generate a typeface
			font_face = Typeface.createFromAsset(a.getAssets(), "fonts/" + font + ".ttf");
		}
		font_color = api.theme.get("label_field_color");
		font_size = api.theme.get("label_field_size");
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the index rather than the row map; callers read the rows through the shared data
	 * list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public Boolean isDel() {
		return is_del;
	}
	
    /**
     * Pressed and focused states show the "on" image and the empty state set shows the "off"
     * image. StateListDrawable matches states in the order they were added, so the catch-all state
     * is added last. If neither image is found, the button is left unchanged.
     */
    private void setButtonTheme( ImageButton imb, String on, String off ) 
    {

    	if( imb != null ) 
    	{
			Bitmap bgpon = api.getImage( on );
			Bitmap bgpoff = api.getImage( off );
			
			if( bgpon != null || bgpoff != null ){
				StateListDrawable sld =  new StateListDrawable();
				if( bgpon != null )
				{
					BitmapDrawable bg = new BitmapDrawable( bgpon );
					sld.addState(new int[] {android.R.attr.state_pressed}, bg);
					sld.addState(new int[] {android.R.attr.state_focused}, bg);			


				}
				if( bgpoff != null )
				{
					BitmapDrawable bg = new BitmapDrawable( bgpoff );
					sld.addState(new int[] { }, bg);

				}
				

				imb.setImageDrawable(sld);
			}
		}
    	
    }
    
	/**
	 * Colour is hex without '#', so "FF0000" becomes "#FF0000", and size is a float in
	 * setTextSize's default units. A null argument leaves that property unchanged, and a malformed
	 * colour or number throws.
	 */
	public void setTitleTheme( TextView el, Typeface font_face, String font_color, String font_size ) {

		if( el != null ) {
			if( font_color != null ) {
				int tcolor = Color.parseColor("#" + font_color);
				el.setTextColor(tcolor);
			}

			if( font_size != null) {
				Float fsize = Float.parseFloat( font_size );
				el.setTextSize(fsize);
			}

			if( font_face!= null ){
				el.setTypeface( font_face );
			}
		}

	}	
	
	public void setCTitleTheme( TextView el ) {
		setTitleTheme( el, font_face, font_color, font_size );
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		if( convertView == null ) {
			// Only a fresh row is inflated; a recycled row is fully rebound below so it keeps
			// nothing from the song it showed before.
			vi = inflater.inflate(R.layout.pods_table, null);
		}

		HashMap<String, String> cs = data.get(position);
		final String item = cs.get("title");
		final TextView title = (TextView) vi.findViewById(R.id.pods_title);
		final CheckBox fav = (CheckBox) vi.findViewById(R.id.pods_fav);
		final CheckBox dislike = (CheckBox) vi.findViewById(R.id.pods_dislike);
		CheckBox loop = (CheckBox) vi.findViewById(R.id.pods_loop);
		
		// The md5 of the source identifies the song for every listener and API call on this row.
		final String tag = api.md5(cs.get("source"));
		
		title.setText(item);
		title.setTag(tag);

		String fv = cs.get("is_fav");
		String dv = cs.get("is_dislike");
		// The per-mode loop flag key is "loop_" plus the trimmed loop type.
		String lv = cs.get("loop_" + loop_type.trim());
	
		Boolean is_not_disabled = true;
		// In playlist and schedule modes, a song counts as disabled when its tag is in
		// disabledZoneSongs for this playlist.
		if( loop_type.startsWith("playlist") || loop_type.startsWith("schedule") ) {		
			ArrayList<String> zs = api.disabledZoneSongs.get( playlist_name );
			if( zs != null ) {
				for( String s : zs)  {
					if( s.equals( tag )) {
						is_not_disabled = false;
					}
				}
			}
		}
		
		// Checked when the stored flag is "true", in any loclist mode, or in playlist/schedule
		// mode for a song that is not disabled. For example, a schedule song whose tag is in the
		// disabled list and has no "true" flag shows unchecked.
		if( ( lv != null && lv.equals("true") ) || loop_type.startsWith("loclist") || ( ( loop_type.startsWith("playlist") || loop_type.startsWith("schedule") ) && is_not_disabled ) ) {
			loop.setChecked(true);
		}
		else {
			loop.setChecked(false);
		}
		loop.setTag(tag);
		activity.setCheckboxTheme(loop, "checkbox_pods_on","checkbox_pods_off", "tickon", "tickoff");
		activity.setCheckboxTheme(fav, "checkbox_like_on", "checkbox_like_off", "likeon", "likeoff" );
		activity.setCheckboxTheme(dislike, "checkbox_dislike_on","checkbox_dislike_off", "dislikeon", "dislikeoff");
		
		setCTitleTheme( title );
		
		if( fv != null && fv.equals("true") ) {
			fav.setChecked(true);
		} else {
			fav.setChecked(false);
		}
		fav.setTag(tag);
		
		fav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	final String id = (String) v.getTag();
            	Boolean is_checked = ((CheckBox)v).isChecked();
            	api.setFavourites( id, ( is_checked ? "true" : "false" ) );
            	activity.logChange();
            	
            	// In a deletable list, unliking drops the first row whose source hashes to the id,
            	// then refreshes the adapter and the activity's list.
            	if(!is_checked && isDel() ) {
            		
   					for( int i = 0; i < data.size(); i++ ) {
    					HashMap<String, String> value = data.get(i);
    					if( api.md5( value.get("source") ).equals(id) ) {
    						data.remove(i);
    						break;
    					}
    				}
            		notifyDataSetChanged();
            		activity.updateCurrentSongListAndList( data );				
            	}
            }
		});
		
		String im;
		// A theme value of "1" hides the like box; any other value or no value keeps it visible.
		if( ( im = api.theme.get( "menu_favourites_hide" ) ) != null && im.equals("1")) {
			fav.setVisibility( View.GONE );
		}

		if (dislike != null) {
			if (dv != null && dv.equals("true")) {
				dislike.setChecked(true);
			} else {
				dislike.setChecked(false);
			}
			dislike.setTag(tag);

			dislike.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					final String id = (String) v.getTag();
					Boolean is_checked = ((CheckBox) v).isChecked();
					
					// Checking is undone at once, and the box and id are handed to DislikeDialog.
					// Unchecking clears the dislike directly with an empty third argument.
					if(is_checked) {
           				((CheckBox)v).setChecked(false);
						DislikeDialog dd = new DislikeDialog(activity, ((CheckBox) v), id );
						dd.show();
					} else {
						api.setDislike(id, "false", "");
						activity.logChange();
					}
				}
			});
		}

		// Shared by the title and the extra columns, so tapping any of them plays the song named
		// by the view's tag.
		View.OnClickListener funcOnClick = new View.OnClickListener() {
			public void onClick(View v) {
				String id = (String) v.getTag();

				activity.playOneSong(id);
			}
		};
		
		title.setOnClickListener(funcOnClick);

		loop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Loclist rows always show checked, so a click there removes the song from the
				// custom list and from this adapter's rows.
				if( loop_type.startsWith("loclist")) {
				
					String id = (String) v.getTag();
					api.removeCustomListSong( playlist_name, id );
					
					// now remove item from list as well and refresh listview
					for( int i = 0; i < data.size(); i++ ) {
						HashMap<String, String> value = data.get(i);
						if( api.md5( value.get("source") ).equals(id) ) {
							data.remove(i);
							break;
						}
					}
					notifyDataSetChanged();
				} else if( loop_type.startsWith("playlist") || loop_type.startsWith("schedule")) {
					
					Boolean is_checked = ((CheckBox)v).isChecked();

					// Per playlist, the disabled list holds the tags of unchecked songs. Checking
					// removes the first matching tag, and unchecking appends the tag and stores
					// the list, creating it if there was none.
					ArrayList<String> zs = api.disabledZoneSongs.get( playlist_name );
					if( zs == null ) {
						zs = new ArrayList<String>();
					}

					String id = (String) v.getTag();
					if( is_checked ) {
						//remove song from the disabled list
						for( int i = 0; i < zs.size(); i++ )  {
							String value = zs.get(i);
							if( value.equals( id )) {
								zs.remove(i);
								break;
							}
						}
					}
					else {
						zs.add( id );
						api.disabledZoneSongs.put( playlist_name, zs );
					}
					
					api.saveResults();	

				} else {
					
					String id = (String) v.getTag();
					Boolean is_checked = ((CheckBox)v).isChecked();
					// In other modes the loop flag is stored per song under the trimmed loop type.
					api.setLoop( id, ( is_checked ? "true" : "false" ), loop_type.trim() );
				}

				activity.logChange();


				activity.updateCurrentSongList();

			}
		});

		// extra columns, only present in layouts that contain them
		TextView bpm = (TextView) vi.findViewById(R.id.pods_bpm);
		// The bpm column decides whether the extra columns exist. The album, genre and image views
		// are then used without null checks, so any layout with pods_bpm must contain them all.
		if (bpm != null) {
			bpm.setText(cs.get("bpm"));
			bpm.setTag(tag);
			bpm.setOnClickListener(funcOnClick);

			TextView album = (TextView) vi.findViewById(R.id.pods_album);
			album.setText(cs.get("album"));
			album.setTag(tag);
			album.setOnClickListener(funcOnClick);

			TextView genre = (TextView) vi.findViewById(R.id.pods_genre);
			genre.setText(cs.get("genre"));
			genre.setTag(tag);
			genre.setOnClickListener(funcOnClick);

			ImageView image = (ImageView) vi.findViewById(R.id.pods_image);
			image.setTag(tag);

			setCTitleTheme( bpm );
			setCTitleTheme( album );
			setCTitleTheme( genre );
			
			// artwork of the song's album, stored as base64
			if (artwork.get(cs.get("album")) != null ) {
				// If the bytes are not an image, decodeByteArray returns null and the image is
				// cleared.
				byte[] img = Base64.decode(artwork.get(cs.get("album")), Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
				image.setImageBitmap(bitmap);
			} else {
				// a recycled row keeps no other song's artwork
				image.setImageBitmap(null);
			}
			image.setOnClickListener(funcOnClick);
		}

		return vi;
	}
	
}
