// Stand-in for the StartApp SDK's SplashConfig: holds the theme the app asks for.
package com.startapp.android.publish.splash;

public class SplashConfig {
	public enum Theme {
		SKY
	}

	private Theme theme;

	public SplashConfig setTheme(Theme theme) {
		this.theme = theme;
		return this;
	}
}
