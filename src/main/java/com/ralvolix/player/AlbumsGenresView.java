/*
 * Grid that highlights the row whose title tag equals the selected name by recolouring the
 * background and text of every visible child. Recolouring runs when the selection changes and on
 * each scroll callback, so rows that scroll into view get the right colours. setTheme supplies
 * optional hex colours, and defaults apply where none were given.
 */
package com.ralvolix.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

public class AlbumsGenresView extends GridView {
    String song = "";
    String bg_color_sel = null;
    String text_color = null;
    String title_color = null;

    public AlbumsGenresView(Context context) {
        super(context);
        onScroll();
    }

    public AlbumsGenresView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onScroll();
    }

    public AlbumsGenresView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onScroll();
    }

    /**
     * Only the children currently attached are visited, which is why the scroll listener has to
     * repeat this. With a selection colour set, the selected row changes only its background and
     * keeps its previous text colours. Without one, it gets the album_genres_background resource
     * and theme or black text. Other rows get a transparent background and theme or white text.
     */
    private void selectSong() {
        for(int i = 0; i<getChildCount(); i++) {
            View li = getChildAt(i);
            String tag = li.findViewById(R.id.table_title).getTag().toString();
            TextView tv = (TextView)li.findViewById(R.id.table_title);
            TextView tvc = (TextView)li.findViewById(R.id.table_comment);
            if(tag != null && tag.equals(song)) {
                if(bg_color_sel != null) {
                    int tcolor = Color.parseColor(bg_color_sel);
                    li.setBackgroundColor(tcolor);
                }
                else {
                    li.setBackgroundResource(R.color.album_genres_background);
                    if (title_color != null) {
                        int tcolor = Color.parseColor(title_color);
                        tv.setTextColor(tcolor);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    if (text_color != null) {
                        int tcolor = Color.parseColor(text_color);
                        tvc.setTextColor(tcolor);
                    } else {
                        tvc.setTextColor(Color.BLACK);
                    }

                }

            }
            else {
                li.setBackgroundResource(android.R.color.transparent);
                if(title_color != null) {
                    int tcolor = Color.parseColor(title_color);
                    tv.setTextColor(tcolor);
                }
                else {
                    tv.setTextColor(Color.WHITE);
                }
                if(text_color != null) {
                    int tcolor = Color.parseColor(text_color);
                    tvc.setTextColor(tcolor);
                }
                else {
                    tvc.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Stores the name first, because selectSong compares every row against it.
     */
    public void setSelected(String name) {
        song = name;
        selectSong();
    }

    /**
     * Colours arrive as hex without '#'. For example "336699" is stored as "#336699" for
     * Color.parseColor. A null argument leaves the earlier value in place.
     */
    public void setTheme(String bgColor, String titleColor, String textColor) {
        if(bgColor != null) {
            bg_color_sel = "#" + bgColor;
        }

        if(titleColor != null) {
            title_color = "#" + titleColor;
        }

        if(textColor != null) {
            text_color = "#" + textColor;
        }
    }

    /**
     * Called by every constructor, so each instance installs its scroll listener once at creation.
     */
    public void onScroll() {

        this.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount)
            {
                // Fires repeatedly while rows move, so newly attached rows are recoloured against
                // the current selection.
                selectSong();
            }
        });
    }
}
