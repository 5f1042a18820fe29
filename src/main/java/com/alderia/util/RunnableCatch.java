package com.alderia.util;

/**
 * A Runnable proxy.  Run method provides an enclosed
 * try..catch block around a delegate Runnable object.
 *
 */
public class RunnableCatch implements Runnable {

	private final Runnable _proxy;			// proxied object
	private final RunnableCallback _callback;	// callback implementation
	private Exception _exception;			// caught exception

	/**
	 * Constructor.  Create a proxy object for a delegate Runnable-implementation.
	 * 
	 * @param proxy  a runnable object
	 */
	public RunnableCatch( Runnable proxy ) {
		this( proxy, null );
	}

	/**
	 * Constructor.  Create a proxy object for a delegate Runnable-implementation.
	 * 
	 * @param proxy  a runnable object
	 * @param callback  notified when the runnable throws, may be null
	 */
	public RunnableCatch( Runnable proxy, RunnableCallback callback ) {
		_proxy = proxy;
		_callback = callback;
	}

	/**
	 * Executes the Runnable object.
	 */
	public void run() {
		try {
			_proxy.run();
		} catch ( Exception e ) {
			synchronized( this ) {
				_exception = e;
			}
			if ( _callback != null ) {
				_callback.handleException( _proxy, e );
			}
		}
	}
	
	/**
	 * Returns exception.
	 * 
	 * @return  exception object
	 */
	public synchronized Exception getException() {
		return _exception;
	}
}
