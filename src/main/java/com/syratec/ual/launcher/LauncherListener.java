/*
 * Callbacks that Launcher makes while monitoring a launched child.
 */
package com.syratec.ual.launcher;

public interface LauncherListener {
	void onApplicationLaunchedInSpyMode();

	void onStopWork();
}
