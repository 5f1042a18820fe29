package com.alderia.remote;

// I/O stream - stdin, stdout, or stderr
public enum IoStream {
	STDIN,
	STDOUT,
	STDERR
}
