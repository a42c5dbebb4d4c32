/*
 * Base list adapter over rows of string maps that the subclasses fill through getView. It reports
 * the row count, and getItem and getItemId both return the position itself. setTitleTheme applies
 * optional theme colour, size and font to a text view. data must be set before the list asks for a
 * count.
 */
package com.ralvolix.player;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class BaseAdapter_ extends BaseAdapter {
    public List<HashMap<String, String>> data;

    public void setData(List<HashMap<String, String>> res) {
        data = res;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * The colour is hex without '#', and the size is parsed as a float in scaled pixels. For
     * example "14" gives 14sp. A non-numeric size makes Float.parseFloat throw.
     */
    public void setTitleTheme(TextView el, Typeface font_face, String font_color, String font_size) {
        if(el != null) {
            if(font_color != null) {
                int tcolor = Color.parseColor("#" + font_color);
                el.setTextColor(tcolor);
            }
            if(font_size != null) {
                Float fsize = Float.parseFloat(font_size);
                el.setTextSize(fsize);
            }
            if(font_face != null) {
                el.setTypeface(font_face);
            }
        }
    }
}
