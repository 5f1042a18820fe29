package com.alderia.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Local launch and shutdown. */
class PGProcessLauncherTest {

	@TempDir
	Path dir;

	/** Writes an executable sh script. */
	static String script(Path dir, String body) throws Exception {
		Path p = dir.resolve("prog.sh");
		Files.writeString(p, "#!/bin/sh\n" + body);
		p.toFile().setExecutable(true);
		return p.toString();
	}

	/** Relays output into out until the process status arrives, and a little after. */
	static ProcessStatus relay(PGProcessLauncher launcher, StringBuilder out) {
		ProcessStatus ps = null;
		String s;
		// Up to 600 rounds of at most 100 ms each, about 60 s.
		for (int i = 0; ps == null && i < 600; i++) {
			if ((s = launcher.pollProcessOutput(50)) != null) {
				out.append(s);
			}
			ps = launcher.pollProcessStatus(50);
		}
		// Output can still arrive after the status; drains until a 500 ms poll returns nothing.
		while ((s = launcher.pollProcessOutput(500)) != null) {
			out.append(s);
		}
		assertNotNull(ps, "no process status");
		return ps;
	}

	private PGProcessLauncher launcher() {
		PGProcessLauncher launcher = new PGProcessLauncher(null);
		launcher.init();
		return launcher;
	}

	/**
	 * The handshake line and "same chunk" go out in one write; only the text after the handshake
	 * line is relayed.
	 */
	private static final String PROG = "echo before\n"
			+ "printf 'PGI$READY gui=50001 dbg=50002\\nsame chunk\\n'\n"
			+ "sleep 0.5\n"
			+ "echo \"after $FOO [$1] [$2] ${HOME:+home}\"\n"
			+ "exit 3\n";

	@Test
	void localLaunchGivesHandshakePortsOutputAndExitCode() throws Exception {
		PGProcessLauncher launcher = launcher();
		HashMap<String, String> env = new HashMap<String, String>(Map.of("FOO", "bar"));
		// The argument string splits into "a b" and "c"; ${HOME:+home} shows the inherited
		// environment is kept beside FOO.
		PGLaunchStatus st = launcher.launchLocal(script(dir, PROG), "\"a b\"  c", 2, env);
		assertTrue(st.getSucceeded());
		assertEquals(List.of(50001, 50002), st.getPorts());
		StringBuilder out = new StringBuilder();
		ProcessStatus ps = relay(launcher, out);
		assertEquals("same chunk\nafter bar [a b] [c] home\n", out.toString());
		assertEquals(ProcessStatus.EXITED, ps.getStatus());
		assertEquals(3, ps.getExitcode());
	}

	@Test
	void noPortsReturnsAtOnceAndRelaysAllOutput() throws Exception {
		PGProcessLauncher launcher = launcher();
		// With -1 ports the launch doesn't wait for a handshake, so all output, the handshake line
		// included, is relayed.
		PGLaunchStatus st = launcher.launchLocal(script(dir, PROG), "", -1, null);
		assertTrue(st.getSucceeded());
		assertTrue(st.getPorts().isEmpty());
		StringBuilder out = new StringBuilder();
		assertEquals(3, relay(launcher, out).getExitcode());
		assertTrue(out.toString().startsWith("before\nPGI$READY"), out.toString());
		assertTrue(out.toString().contains("after"), out.toString());
	}

	@Test
	void endWithoutHandshakeGivesFailedStatus() throws Exception {
		String prog = script(dir, "echo no handshake\n");
		// Preemptive, so a launch that never returns fails the test after 30 s.
		PGLaunchStatus st = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> launcher().launchLocal(prog, "", 2, null));
		assertFalse(st.getSucceeded());
		assertEquals("Program Output ended before PGI$READY", st.getPGError().getMessage());
	}

	@Test
	void missingProgramGivesFailedStatus() {
		PGLaunchStatus st = launcher().launchLocal(dir.resolve("nothing").toString(), "", 2, null);
		assertFalse(st.getSucceeded());
		assertFalse(st.getCancelled());
		assertEquals("Error in local launch", st.getPGError().getMessage());
	}

	@Test
	void shutdownEndsTheLaunchServer() throws Exception {
		// Threads from before are excluded so only this launcher's LaunchServer is picked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		PGProcessLauncher launcher = launcher();
		Thread server = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("LaunchServer") && !before.contains(t)) {
				server = t;
			}
		}
		assertNotNull(server);
		launcher.shutdown();
		server.join(5000);
		assertFalse(server.isAlive());
	}
}
