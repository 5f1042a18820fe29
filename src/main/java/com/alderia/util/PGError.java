/*
 * Turns one stored error into a report, either as stderr text or as Swing dialogs, and can end the
 * JVM. A caller stores the error with init and then calls report, or uses the four-argument report
 * that does both. report_error builds the text from severity, category and the throwable's cause
 * chain, writes a log file when needed and decides whether to continue. report then exits with
 * status 1 when the error is fatal or the user declines to continue. Two checkboxes shown inside
 * the dialogs feed genErrorLog and ignoreNonFatal through itemStateChanged, and the user's button
 * choice comes back through the answer field.
 */
package com.alderia.util;

import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PGError implements ItemListener {
	
	// Error categories
	public static final int INTERNAL = 1;
	public static final int CONFIG = 2;
	public static final int GENERIC = 3;
	
	// Error severity levels
	public static final int FATAL = 1;
	public static final int ERROR = 2;
	public static final int WARN = 3;
	
	/* Info for messages about configuration errors */
	public static String CONFIGMSG = "This indicates an incomplete or invalid installation of PGI software.\n"
					 + "Reinstalling may resolve this problem.\n";
	
	private boolean isGui;			// true if running in a GUI context
	private String tool;			// name of the tool which detected the error
	private String logfileName;		// file to write error log to
	private JCheckBox cbGenErrorLog;	// generate error log checkbox
	/**
	 * Mirrors cbGenErrorLog through itemStateChanged; init clears it for each new error, and
	 * report_error unticks the box after writing a log.
	 */
	private boolean genErrorLog;		// require an error log
	private JCheckBox cbIgnoreNonFatal;	// ignore non-fatal errors
	/**
	 * Mirrors cbIgnoreNonFatal, but init never resets it, so once ticked, every later non-fatal
	 * GUI report outside the GENERIC category continues without a dialog or log.
	 */
	private boolean ignoreNonFatal;		// ignore non-fatal errors
	private PGErrorCallback callbacks;	// Used to apply tool-specific logic for error handling
	private Frame parentFrame;
	/**
	 * Set by showConfirmDialog_EDT to a JOptionPane option constant and read by report_error right
	 * after the dialog returns.
	 */
	private int answer;		// dialog response
	
	/* instance data that can change per error occurrence */
        private int category;
        private int severity;
        private String message;
        private Throwable thrown;
	
        /** Construct instance of PGError.
         * @param tool - string naming the calling tool
         * @param isGui - true if this application needs to be GUI-aware (dialogs instead of just console)
         * @param callbacks - interface which provides tool-specific error logging and handling. May be
         * 			null; it can be set later with setCallbackObject( ... ).
         */
	public PGError(boolean isGui, String tool, PGErrorCallback callbacks) {
		
		this.isGui = isGui;
		this.tool = tool;
		this.callbacks = callbacks;		// used to apply tool-specific handling
		
		genErrorLog = false;
		cbGenErrorLog = new JCheckBox("Generate error log");
		// Registering this object as listener means ticking a box inside a modal dialog updates
		// the matching boolean before the dialog call returns.
		cbGenErrorLog.addItemListener(this);
		
		ignoreNonFatal = false;
		cbIgnoreNonFatal = new JCheckBox("Ignore non-fatal errors");
		cbIgnoreNonFatal.addItemListener(this);
		
		parentFrame = null;
	}
	
	public void setCallbackObject(PGErrorCallback callbacks) { this.callbacks = callbacks; }
	
	/** Save PGError entry details. */
	synchronized public void init(int category, int severity, String message, Throwable thrown) {
		this.category = category;
		this.severity = severity;
		this.message = message;
        this.thrown = thrown;
		// An empty logfileName makes log_error stamp a fresh name if it runs before
		// initLogfileName has set one.
		genErrorLog = false;
		logfileName = "";
	}
	
	/**
	 * Works on whatever init last stored. On exit it runs the callback's preErrorExit first, if a
	 * callback is set, then calls System.exit(1).
	 */
	synchronized public void report() {
		boolean exitRequested = report_error();
		if ((severity == FATAL) || exitRequested) {
			if (callbacks != null) { callbacks.preErrorExit(); }
			System.exit(1);
		}
	}
	
	/**
	 * Holding this object's lock across init and report keeps another thread's init from replacing
	 * the stored error between the two steps; the nested synchronized calls re-enter the same
	 * lock.
	 */
	synchronized public void report(int category, int severity, String message, Throwable thrown) {
		init(category, severity, message, thrown);
		report();
	} 
	
	public void setParentFrame(Frame f) { this.parentFrame = f; }
	
	private void initLogfileName() {
		// Calendar.MONTH counts from zero, hence the +1. The name only has one-second resolution,
		// so two logs in the same second share a name and the later one overwrites the earlier.
		GregorianCalendar today = new GregorianCalendar();
		logfileName = tool.toLowerCase() + "_errlog_" + today.get(Calendar.YEAR) + "_"
                              +(today.get(Calendar.MONTH)+1) + "_" + today.get(Calendar.DATE) + "_"
                              + today.get(Calendar.HOUR_OF_DAY) + "_" + today.get(Calendar.MINUTE) + "_"
                              + today.get(Calendar.SECOND);		
	}
	
	private String log_error() {
		
	    /* initialize name of the log file */
	    if (logfileName.isEmpty()) {
	    	initLogfileName();
	    }
	    
	    /* write to the log file */
	    GregorianCalendar today = new GregorianCalendar();
	    // The relative name resolves against the JVM working directory. The absolute path is taken
	    // before writing, so it is returned and shown even if writing fails.
	    File file = new File(logfileName);
	    String logpath = file.getAbsolutePath();
	    PrintStream errorLog = null;
	    try {
		    	file.createNewFile();
		   	errorLog = new PrintStream(logfileName);
			errorLog.println(tool + " error detected at "
	                         + today.get(Calendar.HOUR_OF_DAY) + ":" + today.get(Calendar.MINUTE) + ":"+ today.get(Calendar.SECOND)
	                         + ", " +(today.get(Calendar.MONTH)+1) + "/" + today.get(Calendar.DATE) + "/" + today.get(Calendar.YEAR));
			errorLog.flush();
			errorLog.println("==================================================");
			errorLog.println("PGI Release " + PGVersion.RELEASE + " (" + PGVersion.DVSN + ")");
			errorLog.flush();
			errorLog.println("==================================================");
			errorLog.println(this.message);
			errorLog.flush();
			errorLog.println("==================================================");
            
			// Without a throwable, an Error is made here so the log still has a stack trace, which
			// points into log_error. It is stored in thrown, so getThrown returns it until the
			// next init.
			if (this.thrown != null) {
				this.thrown.printStackTrace(errorLog);
            } else {
            	this.thrown = new Error(this.message);
            	this.thrown.printStackTrace(errorLog);
            }
			    
			errorLog.flush();
            errorLog.println("==================================================");
	    	errorLog.println("Java Properties:");
	    	String s;
	    	s = System.getProperty("java.version");
	    	errorLog.println("java.version: " + s);
	    	s = System.getProperty("sun.arch.data.model");
	    	errorLog.println("sun.arch.data.model: " + s);
	    	s = System.getProperty("java.home");
	    	errorLog.println("java.home: " + s);
	    	s = System.getProperty("os.arch");
	    	errorLog.println("os.arch: " + s);
	    	s = System.getProperty("os.name");
	    	errorLog.println("os.name: " + s);
	    	s = System.getProperty("os.version");
	    	errorLog.println("os.version: " + s);
	    	s = System.getProperty("java.vm.version");
	    	errorLog.println("java.vm.version: " + s);
	    	s = System.getProperty("java.vm.vendor");
	    	errorLog.println("java.vm.vendor: " + s);
	    	s = System.getProperty("java.vm.name");
	    	errorLog.println("java.vm.name: " + s);
	    	s = System.getProperty("java.class.path");
	    	errorLog.println("java.class.path: " + s);
	    	s = System.getProperty("java.ext.dirs");
	    	errorLog.println("java.ext.dirs: " + s);
	    	s = System.getProperty("java.library.path");
	    	errorLog.println("java.library.path: " + s);
	    	s = System.getProperty("sun.boot.class.path");
	    	errorLog.println("sun.boot.class.path: " + s);
	    	s = System.getProperty("sun.boot.library.path");
	    	errorLog.println("sun.boot.library.path: " + s);
	    	
			errorLog.flush();
            errorLog.println("==================================================");
            
            /* write any tool-specific information using tool-provided handler callback interface */
            if (callbacks != null) { callbacks.logErrorInfo(errorLog); }
            
			errorLog.flush();
            errorLog.println("==================================================");		
            
			errorLog.flush();
			errorLog.close();
	    	
	    } catch (Exception e) {
	    	// On any failure while writing, the stream is closed and only a line on stderr reports
	    	// the problem; the caller still gets the path.
	    	if (errorLog != null) errorLog.close();
	    	System.err.println("Error writing error log: " + e.getMessage());
	    }
	    
	    /* return the absolute path of the file */
	    return logpath;
	}
	
	/**
	 * Returns the category word with a trailing space, optionally led by an article. For example,
	 * INTERNAL with an article gives "an Internal " and CONFIG without one gives "Configuration ".
	 */
	private String categoryString(boolean articlePrefix) {
	    	String prefix = "";
    		switch (this.category) {
    		case INTERNAL:
    			if (articlePrefix) {
    				prefix = "an Internal ";
    			} else {
    				prefix = "Internal ";
    			}
    			break;
    		case CONFIG:
    			if (articlePrefix) {
    			    	prefix = "a Configuration ";
    			} else {
    			    	prefix = "Configuration ";	
    			}
    			break;
    		case GENERIC:
    			// GENERIC adds no category word, so the article has to match the noun
    			// errDescString appends: ERROR gives "an " for "an Error", WARN gives "a " for "a
    			// Warning". FATAL gets nothing here because errDescString adds its own "a ".
    			if (articlePrefix && (this.severity == ERROR)) {
    				prefix = "an ";
    			}
    			else if (articlePrefix && (this.severity == WARN)){
    				prefix = "a ";
    			}
    			break;
    		default:
    			if (articlePrefix) {
    			    prefix = "an Unknown ";
    			} else {
    				prefix = "Unknown ";
    			}
    		}
    		return prefix;
	}
	
	/**
	 * Joins an optional article, the category and the severity noun. For example, FATAL/INTERNAL
	 * with an article gives "a Fatal Internal Error", WARN/CONFIG gives "a Configuration Warning"
	 * and ERROR/GENERIC gives "an Error". The default branch covers ERROR and any unknown
	 * severity.
	 */
	private String errDescString(boolean articlePrefix) {
    	
    		String description = "";
    		switch (severity) {
    		case FATAL:
    			if (articlePrefix) { description = "a "; }
    			description += "Fatal " + categoryString(false) + "Error";
    			break;
    		case WARN:
    			description = categoryString(articlePrefix) + "Warning";
    			break;
    		default:
    			description = categoryString(articlePrefix) + "Error";
    		}
		
		return description;
		
	}
	
	/**
	 * Serves as the dialog title and as the console banner printed before and after the
	 * explanation.
	 */
	private String toolDescString() {
		return tool + ": " + errDescString(false);
	}
	
	/** Reports the current error; returns true if the caller should exit. */
	private boolean report_error() {

        // The explanation starts with a sentence such as "Tool has encountered a Fatal Internal
        // Error and will exit." and is then extended step by step.
        StringBuilder explanation = new StringBuilder(
		    tool + " has encountered " + errDescString(true));
		if (severity == FATAL) {
			explanation.append(" and will exit.\n\n");
		} else {
			explanation.append(".\n\n");
		}
		
		
		// write the throwable explanation of the error
        	boolean thrownHasMessage = false;
        	if (this.thrown != null) {
        		Throwable myThrown = this.thrown;
        		// Walks the whole cause chain and appends each throwable's toString. If the
        		// message is null or any link's text ends with it, the message is not repeated.
        		// For example, message "disk full" with IOException("disk full") gives
        		// "java.io.IOException: disk full", so nothing more is appended.
        		while (myThrown != null) {
        			String t = myThrown.toString();
        			if (t != null) {
        				explanation.append(t + ".\n");
        				if ((this.message == null) || myThrown.toString().endsWith(this.message)) {
        					thrownHasMessage = true;
        				}
        			}
        			myThrown = myThrown.getCause();
        		}
        	}

        	// write message if not contained in throwable
        	if (!thrownHasMessage) {
          		explanation.append(this.message + "\n");
        	}
		
		// build an initial log file name for those who need it
		initLogfileName();
		
		// write the log file reference
		String logfileExpl = "The " + tool.toLowerCase() + " error log contains a description of how the problem\n"
		                     + "occurred. Send this file to support@vendor.example for technical support:\n";
		
		// The log name was stamped just above, so any log_error call in this report reuses it.
		if (isGui) {
			// GUI mode requires confirmation of actions via dialog
			int mtype = JOptionPane.ERROR_MESSAGE;
            
            /* Fatal error - just log the error with extra dialog content and go away */
        	if (severity == FATAL) {
        		
        		// Fatal GUI errors are always logged, and the log path is shown in a plain message
        		// dialog. There is no choice to continue, and returning true makes report exit.
        		String logpath = log_error();
        		showMessageDialog_EDT(explanation.toString() + logfileExpl + logpath + "\n\n",
        								toolDescString(),
        								mtype);
        		return true;	// fatal errors always cause exit after logging
        	}
        	
        	/* Warnings are shown with the warning icon */
        	if (this.severity == WARN) {
        		mtype = JOptionPane.WARNING_MESSAGE;
        	}
        	
        	String continuing_str = "Would you like to attempt to continue?\n\n";
        	// GENERIC errors write a log only if the user ticked the checkbox in the dialog. Other
        	// categories always write a log, unless the user has chosen to ignore non-fatal
        	// errors.
        	if (this.category == GENERIC) {
        		// generic errors let the user choose whether to write an error log
        		explanation.append("\n" + continuing_str);
        		showConfirmDialog_EDT( new Object[]{explanation.toString(),
        			                                cbGenErrorLog},
                				  	   toolDescString(),
                				  	   mtype );
        		
        		// genErrorLog holds the box state at the moment the dialog closed. The later
        		// setSelected(false) fires an item event that clears it again for the next report.
        		if (genErrorLog) {
        			String logpath = log_error();
        			showMessageDialog_EDT( logfileExpl + logpath + "\n",
                                           toolDescString(),
                                           mtype );
        			cbGenErrorLog.setSelected(false);
        		}
        		
        		// Only YES continues. NO, or closing the dialog, falls through to the final return
        		// true, and report then exits.
        		if (answer == JOptionPane.YES_OPTION) {
        			return false;	// user chose to continue
        		}
        		
        	} else {
        		
        		// This skips the log file and the dialog entirely.
        		if (this.ignoreNonFatal) {
        			return false;	// user previously requested ignore of all non-fatal errors
        		}
        		
        		// Here the log is written before asking, so its path can appear inside the confirm
        		// dialog.
        		String logpath = log_error();
                    explanation.append("\n" + logfileExpl + logpath + "\n\n" + continuing_str);
                    showConfirmDialog_EDT( new Object[]{explanation.toString(),
                                                        cbIgnoreNonFatal},
                                           toolDescString(),
                                           mtype);
        		
        		if (answer == JOptionPane.YES_OPTION) {
        			return false;	// user chose to continue
        		}
        		
        	}
            
		} else {
			
			/* print to stderr */
			System.err.println(toolDescString());
			// Console mode never asks the user, so control always goes on to return true and
			// report exits for every severity, warnings included.
			System.err.println(explanation.toString());
			System.err.println(toolDescString());
		}
		// Reached by console mode and by any GUI answer other than YES.
		return true;
	}
	
	/**
	 * Compares against the checkbox references to tell the two boxes apart, and sets the matching
	 * flag to true only on SELECTED.
	 */
	public void itemStateChanged(ItemEvent ie) {
	    ItemSelectable is = ie.getItemSelectable();
	    if (is == cbIgnoreNonFatal) {
	        this.ignoreNonFatal = (ie.getStateChange() == ItemEvent.SELECTED);
	    } else if (is == cbGenErrorLog) {
            this.genErrorLog = (ie.getStateChange() == ItemEvent.SELECTED);
	    }
	}
	
	private void showConfirmDialog_EDT(final Object [] params,
	                                   final String msg,
	                                   final int msgType) {
	    
	    // On the EDT the modal dialog runs directly. From any other thread it is posted to the
	    // EDT, because Swing components must be used there.
	    if (SwingUtilities.isEventDispatchThread()) {
	        this.answer = JOptionPane.showConfirmDialog(this.parentFrame,
	                                                    params,
	                                                    msg,
	                                                    JOptionPane.YES_NO_OPTION,
	                                                    msgType);
	    } else {
	        
	        // Execute on EDT using invokeAndWait
	        Runnable trycode = new Runnable() {
	            public void run() {
	                PGError.this.answer = JOptionPane.showConfirmDialog(PGError.this.parentFrame,
                                                                        params,
                                                                        msg,
                                                                        JOptionPane.YES_NO_OPTION,
                                                                        msgType);   
	            }
	        };
	        try {
	            // invokeAndWait blocks until the dialog is dismissed, so answer is set before this
	            // method returns and report_error reads it.
	            SwingUtilities.invokeAndWait(trycode);
	        } catch (Exception e) {
	            // If invokeAndWait throws, a fallback message dialog is shown from the current
	            // thread and answer keeps the value it held before.
	            JOptionPane.showMessageDialog(this.parentFrame,
                                              "showConfirmDialog_EDT call to invokeAndWait failed: " + e.toString(),
                                              this.tool + " - " + errDescString(false),
                                              JOptionPane.ERROR_MESSAGE);
	        }
	    }
	}
	
	private void showMessageDialog_EDT(final String msg,
	                                   final String title,
	                                   final int msgType) {
	    
	    // Same thread handling as showConfirmDialog_EDT, but there is no answer to pass back.
	    if (SwingUtilities.isEventDispatchThread()) {
	        JOptionPane.showMessageDialog(this.parentFrame,
                                              msg,
                                              title,
                                              msgType);
	    } else {
	        
	        // Execute on EDT using invokeAndWait
	        Runnable trycode = new Runnable() {
	            public void run() {
	                JOptionPane.showMessageDialog(PGError.this.parentFrame,
                                                  msg,
                                                  title,
                                                  msgType);
	            }
	        };
	        try {
	            SwingUtilities.invokeAndWait(trycode);
	        } catch (Exception e) {
	            JOptionPane.showMessageDialog(this.parentFrame,
                                              "showMessageDialog_EDT call to invokeAndWait failed: " + e.toString(),
                                              title,
                                              JOptionPane.ERROR_MESSAGE);
	        }
	    }
	}

	public boolean getIsGui() { return isGui; }
        public String getTool() { return tool; }
	public int getCategory() { return category; }
	public int getSeverity() { return severity; }
	public String getMessage() { return message; }
	public Throwable getThrown() { return thrown; }
	
	/* test - print one of each possible error message format */
	public void testErrorMsgFormats() {
		// Every call goes through report. In console mode the first call already exits. In GUI
		// mode the run goes on only while the user answers YES, and it always ends at the first
		// FATAL call.
		report(CONFIG, WARN, "Testing CONFIG | WARN", null);
		report(GENERIC, WARN, "Testing GENERIC | WARN", null);
		report(INTERNAL, WARN, "Testing INTERNAL | WARN", null);
		report(CONFIG, ERROR, "Testing CONFIG | ERROR", null);
		report(GENERIC, ERROR, "Testing GENERIC | ERROR", null);
		report(INTERNAL, ERROR, "Testing INTERNAL | ERROR", null);
		report(CONFIG, FATAL, "Testing CONFIG | FATAL", null);
		report(GENERIC, FATAL, "Testing GENERIC | FATAL", null);
		report(INTERNAL, FATAL, "Testing INTERNAL | FATAL", null);
	}
}
