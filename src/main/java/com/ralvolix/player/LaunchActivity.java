/*
 * Startup router that installs GeneralException as the handler for uncaught exceptions and then
 * opens one screen and closes itself. It opens the saved autoplay screen when autoplay is on,
 * MainActivity otherwise, and LoginActivity whenever the stored username or password is empty. The
 * chosen screen also receives the isSelected and isAutoplay extras.
 */
package com.ralvolix.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is installed before super.onCreate, so failures during startup are caught as
        // well.
        Thread.setDefaultUncaughtExceptionHandler(new GeneralException(this, LaunchActivity.class));        
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
        Class<?> c;
        Intent myIntent;
        Boolean autoplay = prefs.getBoolean("autoplay", false);
        String cl = "";
        if(autoplay) {
            cl = prefs.getString("autoplay_class", "");
        }

        // For example, autoplay off leaves cl empty, so MainActivity is chosen.
        if(cl.equals("")) {
            cl = "com.ralvolix.player.MainActivity";
        }

        // Missing credentials override any earlier choice, including the autoplay screen.
        if (prefs.getString("api_username", "").equals("") || prefs.getString("api_password", "").equals("")) {
            cl = "com.ralvolix.player.LoginActivity";
        }

        try {
            c = Class.forName(cl);
            myIntent = new Intent(this, c);
        } catch (ClassNotFoundException e) {
            // A saved class name that no longer resolves falls back to MainActivity.
            myIntent = new Intent(this, MainActivity.class);
        }

        // isSelected is always passed, empty unless the screen opened is the one it was saved on.
        // isAutoplay is "Y" or "N".
        boolean savedScreen = myIntent.getComponent().getClassName().equals(prefs.getString("autoplay_class", ""));
        myIntent.putExtra("isSelected", savedScreen ? prefs.getString("autoplay_selected", "") : "");
        if (autoplay) {
            myIntent.putExtra("isAutoplay", "Y");
        } else {
            myIntent.putExtra("isAutoplay", "N");
        }
        finish();
        startActivity(myIntent);
    }
}
