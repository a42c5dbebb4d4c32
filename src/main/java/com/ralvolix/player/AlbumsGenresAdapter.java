/*
 * Binds each row of a list of string maps to a grid cell with a Base64-encoded picture, a title, a
 * comment and a loop checkbox, styled from the api's theme map. The constructor reads two font
 * sets from the theme once, and getView applies them on every bind. The row's "name" is set as the
 * tag on all four views, so the click listeners and AlbumsGenresView can find the row from the
 * view alone. getView counts the row's playable tracks by album when hosted by MainActivity and by
 * genre otherwise. A zero count shows a renewal message, and no click listeners are attached in
 * that case.
 */
package com.ralvolix.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class AlbumsGenresAdapter extends BaseAdapter_ {
    private BaseActivity activity;
    private PodsAPI api;
    private LayoutInflater inflater = null;
    /**
     * The untagged trio styles the comment from the label_field keys, and the _t trio styles the
     * title from the label_paragraph keys. Any of them stays null when the theme lacks its key,
     * and setTitleTheme then leaves that property alone.
     */
    Typeface font_face;
    String font_color;
    String font_size;
    Typeface font_face_t;
    String font_color_t;
    String font_size_t;

    public AlbumsGenresAdapter(BaseActivity act, List<HashMap<String, String>> res, PodsAPI ap) {
        activity = act;
        api = ap;
        data = res;

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A theme value such as "serif" loads the asset fonts/serif.ttf. A missing value keeps the
        // layout's own typeface.
        String font = api.theme.get("label_field");
        if(font != null) {
            font_face = Typeface.createFromAsset(act.getAssets(), "fonts/" + font + ".ttf");
        }

        font_color = api.theme.get("label_field_color");
        font_size = api.theme.get("label_field_size");

        String font1 = api.theme.get("label_paragraph");
        if(font1 != null) {
            font_face_t = Typeface.createFromAsset(act.getAssets(), "fonts/" + font1 + ".ttf");
        }

        font_color_t = api.theme.get("label_paragraph_color");
        font_size_t = api.theme.get("label_paragraph_size");

        // Asks the activity to rebuild its current song list as soon as the adapter exists, before
        // any row is drawn.
        activity.updateCurrentSongList();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled view is reused as it is, so every view property below is set again on each
        // bind.
        if(convertView == null) vi = inflater.inflate(R.layout.albums_genres_table, null);

        final HashMap<String, String> item = data.get(position);

        TextView title, comment;
        CheckBox loop;
        ImageView image;
        
        loop = (CheckBox)vi.findViewById(R.id.table_loop);
        loop.setTag(item.get("name"));
        String lv = item.get("loop");
        // Only the exact string "true" ticks the box. Null or any other value unticks it, which
        // also clears a tick left on a recycled view.
        if(lv != null && lv.equals("true")) {
            loop.setChecked(true);
        }
        else {
            loop.setChecked(false);
        }
        activity.setCheckboxTheme(loop, "checkbox_pods_on", "checkbox_pods_off", "tickon", "tickoff");

        title = (TextView)vi.findViewById(R.id.table_title);
        comment = (TextView)vi.findViewById(R.id.table_comment);
        image = (ImageView)vi.findViewById(R.id.table_image);

        title.setTag(item.get("name"));
        comment.setTag(item.get("name"));
        image.setTag(item.get("name"));

        // If the decoded bytes are not an image, BitmapFactory returns null and the image view is
        // left blank.
        byte[] img = Base64.decode(item.get("file"), Base64.DEFAULT);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);

        image.setImageBitmap(bitmap);
        // The title gets the paragraph style and the comment gets the field style.
        // AlbumsGenresView is themed with the same pairing.
        setTitleTheme(title, font_face_t, font_color_t, font_size_t);
        setTitleTheme(comment, font_face, font_color, font_size);

        title.setText(item.get("name"));
        
        int pm_count;
        // This is an exact class-name match, so any other host activity, a subclass included, uses
        // the genre count.
        if(activity.getClass().getName().equals("com.ralvolix.player.MainActivity")) {
            pm_count = api.isPodsByAlbum(item.get("name"));
        }
        else {
            pm_count = api.isPodsByGenre(item.get("name"));
        }
                        
        if(pm_count == 0) {
            comment.setText("You need to renew your subscription for these tracks to be played");
        }
        else {
            comment.setText(item.get("comment"));
            // The click fires after the box has toggled, so isChecked is the new state. It is
            // saved as "true" or "false" under the row name, and then the song list is rebuilt and
            // the change logged.
            loop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String id = (String) v.getTag();
                    Boolean is_checked = ((CheckBox)v).isChecked();
                    api.setGlobalLoop(id, is_checked ? "true" : "false");
                    activity.updateCurrentSongList();
                    activity.logChange();
                }
            });
            // One shared listener serves the title, comment and image, since all three carry the
            // same name tag.
            View.OnClickListener funcOnClick = new View.OnClickListener() {
                public void onClick(View v) {
                    String id = (String) v.getTag();
                    activity.showRecord(id);
                    activity.setReference(id);

                }
            };
            title.setOnClickListener(funcOnClick);
            comment.setOnClickListener(funcOnClick);
            image.setOnClickListener(funcOnClick);
        }

        return vi;
    }
}
