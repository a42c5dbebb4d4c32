/*
 * Title-less dialog for reporting a song. Cancel just dismisses it. Send takes the typed note,
 * ticks the dislike checkbox passed in, stores the dislike with the note through the api, logs the
 * change, dismisses and then shows a thank-you alert. The constructor also themes the two buttons
 * from image pairs, the background from bg_feedback_color and two text labels from the paragraph
 * style keys.
 */
package com.ralvolix.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DislikeDialog extends Dialog{
    private BaseActivity activity;
    private Dialog dialog;
    private CheckBox dislikeCheck;
    Boolean isSave = true;
    String plName = "";
    String SongId = "";

    public DislikeDialog(final BaseActivity act, CheckBox dl, String id) {
        super(act);
        activity = act;
        // The dialog keeps a reference to itself so the anonymous listeners below can dismiss it
        // and look up views in it.
        dialog = this;
        dislikeCheck = dl;
        SongId = id;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dislike_dialog);
        setTitle("Reporting");

        ImageButton dialog_cancel_btn = (ImageButton) findViewById(R.id.dd_cancel);
        dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageButton dialog_send_btn = (ImageButton) findViewById(R.id.dd_send);
        dialog_send_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String note = "";

                final EditText te1 = (EditText) dialog.findViewById(R.id.dd_note);
                // Appending the Editable to a String turns it into text. An empty field gives an
                // empty note.
                note += te1.getText();

                // The caller's checkbox is ticked here, so the list row shows the report without
                // being rebuilt.
                dislikeCheck.setChecked(true);
                activity.api.setDislike(SongId, "true", note);
                activity.logChange();
                dialog.dismiss();

                // The alert is built on the activity, because this dialog has already been
                // dismissed.
                AlertDialog.Builder mAlertDialog=new AlertDialog.Builder(act);
                mAlertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                mAlertDialog.setTitle("Thank you");
                mAlertDialog.setMessage("Your feedback is important to us in making sure our music collections work for all customers");
                mAlertDialog.show();
            }
        });

        setButtonTheme(dialog_cancel_btn, "button_feedback_cancel_on", "button_feedback_cancel_off");
        setButtonTheme(dialog_send_btn, "button_feedback_send_on", "button_feedback_send_off");

        String bg_color = activity.api.theme.get("bg_feedback_color");
        // One colour is applied to both the outer and inner layouts, and each layout is skipped if
        // it is absent.
        if(bg_color != null) {
            int tcolor = Color.parseColor("#" + bg_color);
            LinearLayout layout = (LinearLayout) findViewById(R.id.dd_layout);
            if(layout != null) {
                layout.setBackgroundColor(tcolor);
            }

            LinearLayout innerLayout = (LinearLayout) findViewById(R.id.dd_inner_layout);
            if(innerLayout != null) {
                innerLayout.setBackgroundColor(tcolor);
            }
        }

        String font, color, size;
        font = activity.api.theme.get("label_paragraph");
        color = activity.api.theme.get("label_paragraph_color");
        size = activity.api.theme.get("label_paragraph_size");
        // The labels are found by resource name. If getIdentifier finds no match it returns 0,
        // findViewById then yields null, and that label is skipped.
        if(font != null || color != null || size != null) {
            String[] ht = {"feedback_text1", "feedback_text2"};
            for(int j=0;j<ht.length;j++) {
                int tid = activity.getResources().getIdentifier(ht[j], "id", activity.getPackageName());
                TextView el = (TextView) findViewById(tid);
                if(el != null) {
                    if(color != null) {
                        int tcolor = Color.parseColor("#" + color);
                        el.setTextColor(tcolor);
                    }
                    if(size != null) {
                        Float fsize = Float.parseFloat(size);
                        el.setTextSize(fsize);
                    }
                    if(font != null) {
                        Typeface face = Typeface.createFromAsset(activity.getAssets(), "fonts/" + font + ".ttf");
                        el.setTypeface(face);
                    }
                }
            }
        }
    }

    /**
     * Pressed and focused show the "on" image, and the empty state set catches every other state.
     * It is added last because StateListDrawable uses the first matching entry. If neither image
     * exists, the button keeps its layout image.
     */
    private void setButtonTheme(ImageButton imb, String on, String off) {
        if(imb != null) {
            Bitmap bgpon = activity.api.getImage(on);
            Bitmap bgpoff = activity.api.getImage(off);
            if (bgpon != null || bgpoff != null) {
                StateListDrawable sld = new StateListDrawable();
                if (bgpon != null) {
                    BitmapDrawable bg = new BitmapDrawable(bgpon);
                    sld.addState(new int[]{android.R.attr.state_pressed}, bg);
                    sld.addState(new int[]{android.R.attr.state_focused}, bg);
                }

                if (bgpoff != null) {
                    BitmapDrawable bg = new BitmapDrawable(bgpoff);
                    sld.addState(new int[]{}, bg);
                }

                imb.setImageDrawable(sld);
            }
        }
    }

}
