/*
 * Custom logging levels; CCFF has FINEST's value plus one, 301, below FINER's 400.
 */
package com.alderia.util.logging;

import java.util.logging.Level;

public class PGLoggerID extends Level
{
	public static final long serialVersionUID = 1L;
	
	protected PGLoggerID( String name, int intValue ) {
		super( name, intValue );
	}
	public static Level CCFF = new PGLoggerID( "CCFF", FINEST.intValue() + 1 );
}
