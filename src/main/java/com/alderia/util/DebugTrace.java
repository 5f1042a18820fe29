/*
 * Prints timestamped debug lines to stdout, but only when the instance was built enabled;
 * otherwise print does nothing. Each line starts with a marker showing whether the caller is on
 * the Swing event dispatch thread, then epoch milliseconds, the fixed prefix and the message.
 */
package com.alderia.util;

import java.util.Date;

import javax.swing.SwingUtilities;

public class DebugTrace {

	private final boolean enabled;
	private String prefix;

	public DebugTrace(boolean debugEnabled) {
		this.enabled = debugEnabled;
		this.prefix = "";
	}

	public DebugTrace(boolean debugEnabled, String prefix) {
		this.enabled = debugEnabled;
		this.prefix = prefix;
	}

	public boolean enabled() {
		return this.enabled;
	}

	public void print(String s) {
		if (this.enabled) {
			System.out.println(
					eventDispatchThreadPrefix() + " " +
					timingPrefix() + " " +
					this.prefix + " " + s);
		}
	}

	private String timingPrefix() {
		return Long.toString(new Date().getTime());
	}

	private String eventDispatchThreadPrefix() {
		if (SwingUtilities.isEventDispatchThread()) {
			return "EDT -";
		}
		return "-----";
	}

}
