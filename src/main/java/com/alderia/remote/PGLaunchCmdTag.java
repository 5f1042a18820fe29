package com.alderia.remote;

// Launch commands
public enum PGLaunchCmdTag {
	LAUNCH,
	KILL,
	SHUTDOWN
}
