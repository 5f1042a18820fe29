package com.alderia.remote;

import java.util.HashMap;
import java.util.prefs.Preferences;

/** A launch request/command. */
public class PGLaunchCommand {
	
	private PGLaunchCmdTag tag;
	private String exe;
	private String args;
	private boolean isRemote;
	private String hostname;
	private String username;
	private int numPorts;
	private int sshPort;
	private HashMap<String,String> envMap;
	private Preferences prefs;
	
	public PGLaunchCommand(PGLaunchCmdTag tag) {
		this.tag = tag;
	}
	
	/** Use this constructor for a local launch request.
	 * @param tag - command tag
	 * @param exe - the local executable path to use for the launch request
	 * @param argString - the string of arguments to be passed to the executable
	 * @param numPorts - the number of communication ports requested
	 * @param envMap - map of custom environment variables
	 */
	public PGLaunchCommand(PGLaunchCmdTag tag, String exe, String argString,
			int numPorts, HashMap<String,String> envMap) {
		isRemote = false;
		this.tag = tag;
		this.exe = exe;
		this.args = new String(argString);
		this.numPorts = numPorts;
		this.envMap = envMap;
	}
	
	/** Use this constructor for a remote launch request.
	 * 
	 * @param tag - command tag
	 * @param exe - the remote executable path to use for the launch request
	 * @param argString - the string of arguments to be passed to the executable
	 * @param numPorts - the number of communication ports requested
	 * @param hostname - the remote hostname on which to launch the exe
	 * @param username - the username to use for the ssh login
	 * @param sshPort - the port number to use for ssh connection
	 * @param envMap - map of custom environment variables
	 * @param prefs - preferences for the remote launch
	 */
	public PGLaunchCommand(PGLaunchCmdTag tag, String exe, String argString,
			int numPorts, String hostname, String username, int sshPort,
			HashMap<String,String> envMap, Preferences prefs) {
		isRemote = true;
		this.tag = tag;
		this.exe = exe;
		this.args = new String(argString);
		this.numPorts = numPorts;
		this.hostname = hostname;
		this.username = username;
		this.sshPort = sshPort;
		this.envMap = envMap;
		this.prefs = prefs;
	}
	
	public PGLaunchCmdTag getTag() {
		return tag;
	}
	
	public String getExe() {
		return exe;
	}
	
	public String getArgs() {
		return args;
	}
	
	public HashMap<String,String> getEnvMap() {
		return envMap;
	}
	
	public boolean getIsRemote() { return isRemote; }
	
	public String getHostname() { return hostname; }
	
	public String getUsername() { return username; }
	
	public int getNumPorts() { return numPorts; }
	
	public Preferences getPrefs() { return prefs; }
	
	public int getSshPort() { return sshPort; }
}
