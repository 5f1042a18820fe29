package com.alderia.util;

import static com.alderia.DialogAnswer.answer;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Error reporting on the console and in dialogs. */
class PGErrorTest {

	/** The tool's callbacks: a line in the log, a line before exit. */
	static class Callback implements PGErrorCallback {
		public void logErrorInfo(PrintStream ostr) {
			ostr.println("tool state: ok");
		}

		public void preErrorExit() {
			System.err.println("preErrorExit called");
		}
	}

	/** A console tool that reports an error; run in a child JVM because it exits. */
	public static class ConsoleTool {
		/**
		 * report exits the JVM, hence the child process.
		 */
		public static void main(String[] args) {
			new PGError(false, "PGTool", new Callback()).report(PGError.GENERIC, PGError.ERROR, "disk is full", null);
		}
	}

	@Test
	void consoleErrorPrintsAndExits(@TempDir Path dir) throws Exception {
		// Same java and class path so the child finds this class; run in the temp dir so files it
		// writes land there.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ConsoleTool.class.getName())
				.directory(dir.toFile()).start();
		// stderr is read to its end before waitFor, so the child can't block on a full pipe.
		String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(err.startsWith("PGTool: Error\nPGTool has encountered an Error.\n\ndisk is full\n"), err);
		assertTrue(err.endsWith("preErrorExit called\n"), err);
	}

	@Test
	void guiErrorWritesLogAndContinuesOnYes() throws Exception {
		PGError error = new PGError(true, "PGGuiTool", new Callback());
		CompletableFuture<Void> f = CompletableFuture.runAsync(
				() -> error.report(PGError.GENERIC, PGError.ERROR, "disk is full", null));
		// The first dialog offers the log: tick the box and answer Yes; the second is closed with
		// OK.
		answer("PGGuiTool: Error", null, "Generate error log", "Yes");
		answer("PGGuiTool: Error", null, null, "OK");
		f.get(30, TimeUnit.SECONDS);

		// The log is written in the working directory, named after the lowercased tool name; all
		// are deleted so a rerun finds exactly one.
		File[] logs = new File(".").listFiles((d, name) -> name.startsWith("pgguitool_errlog_"));
		try {
			assertEquals(1, logs.length);
			String log = Files.readString(logs[0].toPath());
			assertTrue(log.contains("\ndisk is full\n"), log);
			assertTrue(log.contains("Java Properties:\njava.version: "), log);
			assertTrue(log.contains("tool state: ok"), log);
		} finally {
			for (File log : logs) {
				log.delete();
			}
		}
	}
}
