package com.alderia.remote;

/**
 * A snapshot of the status of a remote process when it exits. An instance of
 * ProcessStatus will not be updated and will always reflect the status at the
 * time it was polled.
 */
public class ProcessStatus {

	public static final int EXITED = 0;
	public static final int SIGNALED = 1;
	public static final int CLOSED = 2;
	public static final int UNKNOWN = 3;

	int status;
	int exitcode;
	String signal;
	String exe;

	ProcessStatus(String exe, int status, int exitcode, String signal) {
		this.status = status;
		this.exitcode = exitcode;
		this.signal = signal;
		this.exe = exe;
	}

	public int getStatus() { return status; }
	
	public int getExitcode() { return exitcode; }

	public String getSignal() { return signal; }
	
	public String getExe() { return exe; }
	
	private String statusCode2String(int code) {
		switch (code) {
		case EXITED:
			return "EXITED";
		case SIGNALED:
			return "SIGNALED";
		case CLOSED:
			return "CLOSED";
		case UNKNOWN:
			return "UNKNOWN";
		default:
			return "UNKNOWN";
		}
	}

	@Override
	public String toString() {
		String s;
		s = exe + ": " + statusCode2String(status);
		switch (status) {
		case EXITED:
			s += " with exit code " + exitcode;
			break;
		case SIGNALED:
			if (signal != null) {
				s += ": " + signal;
			} else {
				s += ": <ssh server didn't report signal info>";
			}
			break;
		}
		return s;
	}

	public void dump() {
		System.err.println(toString());
	}
}
