/*
 * Process-wide holder of the isHelp and isExpired flags, both true until code sets them through
 * the accessors.
 */
package com.ralvolix.player;

import android.app.Application;

public class MPApp extends Application {
	Boolean isHelp = true;
	Boolean isExpired = true;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public Boolean getIsHelp() {
		return this.isHelp;
	}
	public void setIsHelp (Boolean par) {
		this.isHelp = par;
	}
	
	public Boolean getIsExpired() {
		return this.isExpired;
	}
	public void setIsExpired (Boolean par) {
		this.isExpired = par;
	}
}
