/*
 * Wraps a java.util.logging Logger so that a record is published only when its exact level has
 * been switched on, not when it is at or above a threshold. The constructor installs a private
 * filter and opens the logger and its parent's handlers to every level. enableLoggingOfId and
 * disableLoggingOfId edit the filter's list, and logp hands records to the logger, which asks the
 * filter.
 */
package com.alderia.util.logging;

import java.util.ArrayList;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PGLogger
{

	private Logger logger;
	private PgtoolsFilter specificLevelFilter;

	public PGLogger( String loggerName ) 
	{
		logger = Logger.getLogger( loggerName );
		specificLevelFilter = new PgtoolsFilter();
		logger.setFilter( specificLevelFilter );
		// With the level at ALL, every record reaches the filter, so the filter alone decides what
		// is logged.
		logger.setLevel( Level.ALL );
		
		// Let the parent's handlers pass every level; the filter
		// decides what actually gets logged.
		
		Handler[] handlers = logger.getParent().getHandlers();
		
		// These handlers belong to the parent logger, so raising them to ALL also affects other
		// loggers that forward to that parent.
		for ( Handler handler : handlers ) {
			handler.setLevel( Level.ALL );
		}
	}
	public void logp( Level level, String sourceClass, String sourceMethod, String msg ) {
		logger.logp( level, sourceClass, sourceMethod, msg );
	}
	
	public void enableLoggingOfId( Level level ) {
		specificLevelFilter.addLoggableId( level );
	}
	public void disableLoggingOfId( Level level ) {
		specificLevelFilter.removeLoggableId( level );
	}
	
	private class PgtoolsFilter implements Filter
	{
		/**
		 * contains relies on Level.equals, which compares int values, so a differently named level
		 * with an enabled level's value also passes.
		 */
		private ArrayList<Level> loggableIds = new ArrayList<Level>();
	   
		PgtoolsFilter() {}
		
		public boolean isLoggable( LogRecord record )
		{
			if ( this.loggableIds.contains( record.getLevel() ) ) {
				return true;
			} else {
				return false;
			}
		}
		public void addLoggableId( Level newId ) {
			// The duplicate check matters because ArrayList.remove drops only the first match, so
			// one removeLoggableId call must be enough to disable a level.
			if ( ! loggableIds.contains( newId ) ) {
				loggableIds.add( newId );
			}
		}
		public void removeLoggableId( Level id ) {
			loggableIds.remove( id );
		}
	}
	// Testing code
	
	public static void main( String[] args )
	{
		// Only messages #3, #5 and #6 pass: FINE is never enabled, and CCFF is off for #2 and #4.
		PGLogger logger = new PGLogger( "pgprof" );
		
		logger.logp( Level.FINE, "PGLogger", "main", "This is message #1" );
		logger.logp( PGLoggerID.CCFF, "PGLogger", "main", "This is message #2" );
		logger.enableLoggingOfId( PGLoggerID.CCFF );
		logger.logp( PGLoggerID.CCFF, "PGLogger", "main", "This is message #3" );
		
		logger.disableLoggingOfId( PGLoggerID.CCFF );
		logger.logp( PGLoggerID.CCFF, "PGLogger", "main", "This is message #4" );
		logger.enableLoggingOfId( PGLoggerID.CCFF );
		logger.logp( PGLoggerID.CCFF, "PGLogger", "main", "This is message #5" );

		PGLoggerID id = new PGLoggerID( "PGDBG_GUI", 501 );

		logger.enableLoggingOfId( id );
		logger.logp( id, "PGLogger", "main", "This is message #6" );
	}
}
