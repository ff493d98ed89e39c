// Stand-in for Google Analytics v3's Logger: only the log level is kept.
package com.google.analytics.tracking.android;

public class Logger {

	public enum LogLevel {
		ERROR
	}

	private LogLevel logLevel;

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}
}
