/*
 * A daemon thread that holds a PackageFilter and a PackageDetectListener, but its run method only
 * logs that log-based detection is disabled and then returns. The running and stopped flags are
 * only set and read through their accessors; run never checks them.
 */
package com.lanravex.android.emergency.mdm;

import org.apache.log4j.Logger;

public class LogCatMonitor extends Thread {
	private static final Logger log = Logger.getLogger(LogCatMonitor.class);

	public static final int BUFFER_SIZE = 8192;

	private final PackageFilter packageFilter;
	private final AppLockController.PackageDetectListener callback;

	private boolean running = true;
	private boolean stopped;

	public LogCatMonitor(PackageFilter packageFilter, AppLockController.PackageDetectListener callback){
		this.packageFilter = packageFilter;
		this.callback = callback;
		// As a daemon thread it never keeps the process alive on its own.
		setDaemon(true);
	}

	public void destory() {
		stopped = true;
	}

	public boolean isRunning() {
		return this.running;
	}

	@Override
	public void run() {
		log.debug("@Starting.. LogCatMonitor");

		log.info("logcat detector disabled. >> not support os android 4.1+" );
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
