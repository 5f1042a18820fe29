/*
 * Records the outcome of one launch command: its tag, success and cancel flags, reported ports and
 * an error. The two static factories both build a failed status with a generic error, differing
 * only in the cancelled flag.
 */
package com.alderia.remote;

import com.alderia.util.PGError;

import java.util.ArrayList;

/** The status of a launch command. */
public class PGLaunchStatus {
	
	private PGLaunchCmdTag tag;
	private boolean succeeded;
	private boolean cancelled;
	private ArrayList<Integer> ports;
	private PGError pgerror;
	
	public PGLaunchStatus(PGLaunchCmdTag tag, boolean succeeded,
			boolean cancelled, ArrayList<Integer> ports, PGError pgerror)
	{
		this.tag = tag;
		this.succeeded = succeeded;
		this.cancelled = cancelled;
		if (ports != null) {
			// Copies the caller's list so later changes to it don't reach this status; a null list
			// becomes empty, so getPorts never returns null.
			this.ports = new ArrayList<Integer>(ports);
		} else {
			this.ports = new ArrayList<Integer>();
		}
		this.pgerror = pgerror;
	}
	
	public static PGLaunchStatus getCancelStatus(PGLaunchCmdTag tag) {
		PGError e = new PGError(false, "unknown", null);
		e.init(PGError.GENERIC, PGError.ERROR, "Generic error", null);
		// A cancelled status is also marked not succeeded and carries no ports.
		return new PGLaunchStatus(tag, false, true, null, e);
	}
	
	public static PGLaunchStatus getFailureStatus(PGLaunchCmdTag tag) {
		PGError e = new PGError(false, "unknown", null);
		e.init(PGError.GENERIC, PGError.ERROR, "Generic error", null);
		return new PGLaunchStatus(tag, false, false, null, e);
	}
	
	public PGLaunchCmdTag getTag() { return tag; }
	
	public boolean getSucceeded() {
		return succeeded;
	}
	
	public boolean getCancelled() { return cancelled; }
	
	public ArrayList<Integer> getPorts() {
		return ports;
	}
	
	public PGError getPGError() { return pgerror; }
}
