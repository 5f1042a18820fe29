package com.alderia.util;

/* Notes:
 * 1) Inherits Exception (checked) so compilation will fail if caller
 *    neglects to declare throws or handle/catch something like this.
 * 2) Is just a wrapper for PGError object representing the exception info.
 */
public class PGException extends Exception {
	
	PGError pgErr;
	
	public PGException(PGError error) {
		super("PGException");
		pgErr = error;
	}
	
	public PGError getPGError() { return pgErr; }
}
