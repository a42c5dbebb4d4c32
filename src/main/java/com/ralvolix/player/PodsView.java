/*
 * A ListView that highlights the visible row whose title tag equals the selected song's tag.
 * Because rows are recycled as the list scrolls, each constructor installs a scroll listener that
 * repaints the highlight on every scroll callback. setTheme only stores colours, and they take
 * effect on the next repaint.
 */
package com.ralvolix.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class PodsView extends ListView {

	String song = "";
	String bg_color_sel = null;
	String text_color = null;
	
	public PodsView(Context context) {
		super(context);
		onScroll();

	}
	public PodsView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		onScroll();

	}

	public PodsView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		onScroll();

	}
	
	/**
	 * Repaints only the child rows currently on screen. The selected row gets bg_color_sel as its
	 * background with its text colour untouched, or else the pods_background resource with
	 * text_color or black text. Every other row gets a transparent background with text_color or
	 * white text.
	 */
	private void selectSong()
	{

		for( int i=0; i< getChildCount(); i++ )
		{
			View li = getChildAt(i);

			String tag = li.findViewById(R.id.pods_title).getTag().toString();
			TextView tv = (TextView)li.findViewById(R.id.pods_title);

			if( tag != null && tag.equals(song) )
			{
				if( bg_color_sel != null )
				{
					int tcolor = Color.parseColor( bg_color_sel );
					li.setBackgroundColor( tcolor );
				}
				else
				{
					li.setBackgroundResource( R.color.pods_background );
					if ( text_color != null )
					{
						int tcolor = Color.parseColor( text_color );
						tv.setTextColor( tcolor );
					}
					else
					{
						tv.setTextColor( Color.BLACK );
					}
				}
			}
			else
			{
				li.setBackgroundResource(android.R.color.transparent);
				if ( text_color != null )
				{
					int tcolor = Color.parseColor( text_color );
					tv.setTextColor( tcolor );
				}
				else
				{
					tv.setTextColor( Color.WHITE );
				}
				
			}
		}

	}
	public void setSelected( String cs )
	{
		song = cs;
		selectSong();
	}
	
	/**
	 * Colours are hex without '#'; a null argument keeps the colour that was stored before.
	 */
	public void setTheme( String bgc, String tcolor )
	{
		if( bgc != null ) bg_color_sel = "#" + bgc;
		if( tcolor != null ) text_color = "#" + tcolor;
	}
	
	public void onScroll()
	{
		setOnScrollListener( new OnScrollListener()
		{
			
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				selectSong();
			}
		});
	}
}
