package com.ralvolix.player;

import android.content.Context;
import android.content.Intent;

/**
 * Default handler for uncaught exceptions: prints the trace, starts the given activity afresh in a
 * new, cleared task and ends this process.
 */
public class GeneralException implements Thread.UncaughtExceptionHandler {
	private Context context;
	private Class<?> restart;

	public GeneralException(Context context, Class<?> restart) {
		this.context = context;
		this.restart = restart;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		Intent intent = new Intent(context, restart);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
