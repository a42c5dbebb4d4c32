/*
 * A grid that highlights the cell whose title tag equals the selected id, and repaints every
 * visible cell again on each scroll callback, because recycled cells keep old colors. setTheme
 * supplies hex colors without the leading "#". Once setSelected has been called with true, the
 * highlight is left as it is.
 */
package com.ralvolix.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

public class PlaylistsView extends GridView {
	
	/**
	 * Id of the playlist to highlight, matched against each cell's title tag.
	 */
	String song       = "";
	/**
	 * While true, selectList does nothing, even on scroll.
	 */
	Boolean is_force  = false;
	String  bg_color_sel = null;
	String  text_color = null;
	
	public PlaylistsView(Context context) {
		super(context);
		onScroll();
	}
	
	public PlaylistsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onScroll();
	}

	public PlaylistsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onScroll();
	}
	
	/**
	 * Only visible children exist, so this covers just the cells on screen. With a theme
	 * background, a selected cell keeps its text color. Without one, it gets pods_background and
	 * the theme text color or black. Other cells go transparent with the theme text color or
	 * white.
	 */
	private void selectList() {

		if (!is_force) {

			for (int i = 0; i < this.getChildCount(); i++) {

				View li = this.getChildAt(i);
				String tag = li.findViewById(R.id.table_title).getTag().toString();

				TextView tv = (TextView) li.findViewById(R.id.table_title);

				if (tag != null && tag.equals(song)) {
					if (bg_color_sel != null) {
						int tcolor = Color.parseColor(bg_color_sel);
						li.setBackgroundColor(tcolor);
					} else {
						li.setBackgroundResource(R.color.pods_background);
						if (text_color != null) {
							int tcolor = Color.parseColor(text_color);
							tv.setTextColor(tcolor);
						} else {
							tv.setTextColor(Color.BLACK);
						}
					}
				} else {
					li.setBackgroundResource(android.R.color.transparent);
					if (text_color != null) {
						int tcolor = Color.parseColor(text_color);
						tv.setTextColor(tcolor);
					} else {
						tv.setTextColor(Color.WHITE);
					}
				}
			}
		}	
	}
	
	public void setSelected(String songName) {
		song = songName;
		selectList();
	}
	
	/**
	 * Adds the "#" that Color.parseColor needs: "FF0000" becomes "#FF0000". A null argument keeps
	 * the previous color.
	 */
	public void setTheme(String bgc, String tcolor) {
		if (bgc != null) {
			bg_color_sel = "#"+bgc;
		}
		if (tcolor != null) {
			text_color = "#"+tcolor;
		}
	}
	
	/**
	 * is_force is assigned after the repaint, so this call still highlights songName; only later
	 * repaints are blocked when isForce is true.
	 */
	public void setSelected(String songName, Boolean isForce) {
		song     = songName;
		selectList();
		is_force = isForce;
	}
	
	public void onScroll() {
		this.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
	        public void onScrollStateChanged(AbsListView view, int scrollState)
	        {
				// do nothing
	        }
			
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
	                    int totalItemCount)
	        {
	            // Scroll callbacks also come from layout changes, so each recycled cell is
	            // recolored for the item it now shows.
	            selectList();
	        }
	    });
	}
}
