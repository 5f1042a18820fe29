package com.alderia.util;

/**
 * Call back mechanism for Runnable
 * 
*/
public interface RunnableCallback {

	/**
	 * Called if an exception occurs with the
	 * RunnableCatch proxy that invocated this.
	 * <b>Note:</b> This could occur on a Child thread.
	 * 
	 * @param proxy      the runnable that threw
	 * @param exception  the exception thrown
	 */
	void handleException( Runnable proxy, Exception exception );
}
