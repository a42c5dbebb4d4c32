/*
 * Drives the app from its launch intent through an optional login to the screen it ends on, then
 * renders that screen offscreen and saves it as a PNG. Host starts and follows each activity, and
 * the login path waits on it for an AlertDialog, prints that dialog's title and presses its
 * neutral button.
 */
package com.ralvolix.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Android's part under Robolectric as the host. Launches LaunchActivity as the launcher
 * does, follows the screens it opens, prints the screen reached and writes target/screen.png.
 * With -Dlogin=user:password[:site] it fills in the Settings screen and presses Login first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		// Running through JUnitCore lets the Robolectric runner build the Android environment even
		// when this is started as a plain Java program.
		JUnitCore.main(Start.class.getName());
	}

	@Test
	public void start() throws Exception {
		Host.setUp();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralvolix.player");
		Activity activity = Host.follow(launch);
		// An unset property splits to one empty string, so the login is skipped; "u:p" gives two
		// parts and "u:p:site" three, where the third names the site to choose.
		String[] login = System.getProperty("login", "").split(":");
		if (activity instanceof LoginActivity && login.length > 1) {
			((EditText) activity.findViewById(R.id.login_username)).setText(login[0]);
			((EditText) activity.findViewById(R.id.login_password)).setText(login[1]);
			activity.findViewById(R.id.login_login).performClick();
			AlertDialog dialog = Host.awaitDownload();
			if (login.length > 2 && activity.findViewById(R.id.login_blog_id).isShown()) {
				Spinner sites = (Spinner) activity.findViewById(R.id.login_blog_id);
				for (int i = 0; i < sites.getCount(); i++) {
					// There is no break, so if several entries match, the last one stays selected.
					if (sites.getItemAtPosition(i).equals(login[2])) {
						sites.setSelection(i);
					}
				}
				// The first dialog is closed before Login is pressed again with the chosen site,
				// and the wait after that press returns a new dialog.
				dialog.dismiss();
				activity.findViewById(R.id.login_login).performClick();
				dialog = Host.awaitDownload();
			}
			System.out.println("Dialog: " + Host.title(dialog));
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			Host.idle(0);
			// This is null when the neutral button started no activity, which leaves the login
			// screen as the one captured.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				activity = Host.follow(next);
			}
		}

		View screen = activity.getWindow().getDecorView();
		// Measuring and laying out at the bitmap's own 480 by 800 size gives the views real bounds
		// before they are drawn.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// This throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
		System.out.print(Host.texts(screen));
	}
}
