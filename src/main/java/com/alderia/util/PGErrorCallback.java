package com.alderia.util;

import java.io.PrintStream;

public interface PGErrorCallback {
	/*
	 * The callbacks defined by this interface are intended to allow application-specific stuff
	 * to be done when an error is being handled by PGError.
	 */
	public void logErrorInfo(PrintStream ostr);
	public void preErrorExit();
}
