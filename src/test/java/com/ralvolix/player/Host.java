package com.ralvolix.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device's part that Robolectric, as the host, leaves empty: the stand-in music service, the
 * clock, free storage, media durations, the device id and the app's two bound services. Shared by
 * the start and the tests.
 */
final class Host {
	static final int SONG_MS = 180000;
	static PlayerService player;
	static DownloadService downloader;
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Starts stubs/server.py unless something already listens on the music service's port. */
	static synchronized void startStub() throws Exception {
		if (listening()) {
			return;
		}
		final Process stub = new ProcessBuilder("python3", "stubs/server.py").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void setUp() throws Exception {
		startStub();
		Application app = RuntimeEnvironment.getApplication();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		player = bind(app, PlayerService.class);
		downloader = bind(app, DownloadService.class);
	}

	private static <T extends Service> T bind(Application app, Class<T> type) {
		T service = Robolectric.setupService(type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
				new ComponentName(app, type), service.onBind(null));
		return service;
	}

	/** Creates a screen as Android does and keeps it to be closed at the end of the test. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		idle(0);
		return screen.get();
	}

	/** Closes the test's screens, which stops their timers, and lets the app's background tasks finish. */
	static void tearDown() throws Exception {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		screens.clear();
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		while (!done.await(10, TimeUnit.MILLISECONDS)) {
			idle(0);
		}
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Creates the activity the intent names, then each one it opens in turn; returns the last. */
	static Activity follow(Intent intent) throws Exception {
		Activity activity = null;
		while (intent != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = open(type, intent);
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return activity;
	}

	/** Lets the download run on its own thread while the looper polls it; returns the dialog that answers, if any. */
	static AlertDialog awaitDownload() throws Exception {
		for (int i = 0; i < 600 && downloader.is_executed; i++) {
			Thread.sleep(25);
			idle(0);
		}
		idle(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** Signs in with a catalogue account and site and syncs through the app; returns the screen it ran on. */
	static MainActivity download(String user, String site) throws Exception {
		prefs().edit().putString("api_username", user).putString("api_password", "secret").putString("blog_id", site).commit();
		MainActivity main = open(MainActivity.class, null);
		main.api.sync();
		if (!"Download complete".equals(title(awaitDownload()))) {
			throw new AssertionError("download failed");
		}
		return main;
	}

	/** The row of an adapter whose view holds the given text. */
	static View row(BaseAdapter adapter, int id, String text) {
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, null);
			if (((TextView) row.findViewById(id)).getText().toString().equals(text)) {
				return row;
			}
		}
		return null;
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/** The texts a person sees on the screen, one a line. */
	static String texts(View view) {
		if (!view.isShown()) {
			return "";
		}
		if (view instanceof ViewGroup) {
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
			return out.toString();
		}
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
		return text.length() == 0 ? "" : text + "\n";
	}
}
