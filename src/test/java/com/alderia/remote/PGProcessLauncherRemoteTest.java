package com.alderia.remote;

import static com.alderia.DialogAnswer.answer;
import static org.junit.jupiter.api.Assertions.*;

import com.alderia.DialogAnswer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthFactory;
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Remote launch over SSH against a MINA SSHD server on 127.0.0.1, with the dialogs answered. */
class PGProcessLauncherRemoteTest {

	/**
	 * Titles are matched as substrings of the showing dialog's title.
	 */
	private static final String HOSTKEY = "Select an option";
	private static final String PASSWORD = "Password Authentication";
	private static final String INTERACTIVE = "Keyboard Interactive Authentication";

	static SshServer sshd;
	static String publicKey;

	@TempDir
	Path home;

	String prog;

	PGProcessLauncher launcher;

	static Preferences prefs;

	@BeforeAll
	static void startServer() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; launches read it back through getPort.
		sshd.setPort(0);
		// what Ganymed SSH-2 build210 speaks
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
				List.of(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex), ServerBuilder.DH2KEX));
		// RSA host key only; the known_hosts check looks for an "ssh-rsa " entry.
		sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
		hostKey.setAlgorithm("RSA");
		sshd.setKeyPairProvider(hostKey);
		sshd.setPasswordAuthenticator((user, password, session) -> password.equals("secret"));
		// publicKey is set by publicKeyWithPassphrase; keys compare as "type base64" text.
		sshd.setPublickeyAuthenticator((user, key, session) -> PublicKeyEntry.toString(key).equals(publicKey));
		// Commands run as local shell processes, so the launched program is the script at prog.
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.start();
		// Saved answers go to a temporary preferences tree, not the user's own.
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		prefs = Preferences.userRoot().node("alderia-test");
	}

	@AfterAll
	static void stopServer() throws Exception {
		sshd.stop(true);
	}

	@BeforeEach
	void setUp() throws Exception {
		// A fresh home per test means an empty .ssh, so a test's first launch is always asked
		// about the host key.
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve(".ssh"));
		// The handshake line is printed only when the arguments contain "ready"; exit code 7 is
		// checked in assertRan.
		prog = PGProcessLauncherTest.script(home, "case \"$*\" in *ready*) echo 'PGI$READY mpi=50123';; esac\n"
				+ "echo \"run $FOO $*\"\n"
				+ "exit 7\n");
		// Cleared so answers saved by an earlier test don't skip the dialogs.
		prefs.clear();
		// Undoes the TwoPrompts set by the keyboard-interactive tests.
		sshd.setKeyboardInteractiveAuthenticator(KeyboardInteractiveAuthenticator.NONE);
	}

	/**
	 * The server offers only these methods, so the expected dialog is the one shown.
	 */
	private static void methods(UserAuthFactory... factories) {
		sshd.setUserAuthFactories(List.of(factories));
	}

	private static PGProcessLauncher launcher() {
		PGProcessLauncher launcher = new PGProcessLauncher(null);
		launcher.init();
		return launcher;
	}

	/** Starts a remote launch; the test answers its dialogs meanwhile. */
	private CompletableFuture<PGLaunchStatus> launch(String args, int numPorts) {
		HashMap<String, String> env = new HashMap<String, String>(Map.of("FOO", "bar"));
		// Run apart because launchRemote blocks until its dialogs are answered, which the test
		// thread does meanwhile.
		return CompletableFuture.supplyAsync(() -> launcher.launchRemote(prog, args, numPorts, "127.0.0.1",
				"tester", sshd.getPort(), env, prefs));
	}

	/** Starts a remote launch on a new launcher and accepts the unknown host key. */
	private CompletableFuture<PGLaunchStatus> launchAccepted(String args, int numPorts) throws Exception {
		launcher = launcher();
		CompletableFuture<PGLaunchStatus> f = launch(args, numPorts);
		answer(HOSTKEY, null, null, "Yes");
		return f;
	}

	private static PGLaunchStatus status(CompletableFuture<PGLaunchStatus> f) throws Exception {
		// Bounded, so an unanswered dialog fails the test instead of hanging it.
		return f.get(60, TimeUnit.SECONDS);
	}

	/** Checks that the program ran with the exports and -gui_port, and relays its end. */
	private void assertRan(CompletableFuture<PGLaunchStatus> f, String args) throws Exception {
		PGLaunchStatus st = status(f);
		assertTrue(st.getSucceeded(), () -> String.valueOf(st.getPGError() == null ? null : st.getPGError().getMessage()));
		int port = st.getPorts().get(0);
		// With two ports the second is the first plus one.
		assertEquals(port + 1, (int) st.getPorts().get(1));
		StringBuilder out = new StringBuilder();
		ProcessStatus ps = PGProcessLauncherTest.relay(launcher, out);
		// FOO comes from env, and -gui_port with the first port goes before the caller's
		// arguments.
		assertTrue(out.toString().startsWith("run bar -gui_port=" + port + " " + args), out.toString());
		assertEquals(ProcessStatus.EXITED, ps.getStatus());
		assertEquals(7, ps.getExitcode());
	}

	@Test
	void acceptedHostKeyIsStoredAndNotAskedAgain() throws Exception {
		methods(UserAuthPasswordFactory.INSTANCE);
		CompletableFuture<PGLaunchStatus> f = launchAccepted("x y", 2);
		answer(PASSWORD, "secret", null, "OK");
		assertRan(f, "x y");
		assertTrue(Files.readString(home.resolve(".ssh/known_hosts")).contains("ssh-rsa "));

		// A new launcher with the same home finds the key in known_hosts, so only the password is
		// asked.
		launcher = launcher();
		f = launch("x y", 2);
		answer(PASSWORD, "secret", null, "OK");
		assertRan(f, "x y");
	}

	@Test
	void declinedHostKeyGivesCancelledStatus() throws Exception {
		launcher = launcher();
		CompletableFuture<PGLaunchStatus> f = launch("", 2);
		answer(HOSTKEY, null, null, "No");
		PGLaunchStatus st = status(f);
		assertTrue(st.getCancelled());
		assertFalse(st.getSucceeded());
	}

	@Test
	void wrongPasswordAsksAgainAndCancelGivesCancelledStatus() throws Exception {
		methods(UserAuthPasswordFactory.INSTANCE);
		CompletableFuture<PGLaunchStatus> f = launchAccepted("x", 2);
		answer(PASSWORD, "wrong", null, "OK");
		answer(PASSWORD, "secret", null, "OK");
		assertRan(f, "x");

		// Same launcher, so the host key is not asked again; Cancel is pressed without typing.
		f = launch("x", 2);
		answer(PASSWORD, null, null, "Cancel");
		assertTrue(status(f).getCancelled());
	}

	@Test
	void keyboardInteractiveWithOnePrompt() throws Exception {
		methods(UserAuthKeyboardInteractiveFactory.INSTANCE);
		sshd.setKeyboardInteractiveAuthenticator(new TwoPrompts(false));
		CompletableFuture<PGLaunchStatus> f = launchAccepted("k", 2);
		answer(INTERACTIVE, "secret", null, "OK");
		assertRan(f, "k");
	}

	@Test
	void keyboardInteractiveWithTwoPromptsKeepsTheFirstSaveChoice() throws Exception {
		methods(UserAuthKeyboardInteractiveFactory.INSTANCE);
		sshd.setKeyboardInteractiveAuthenticator(new TwoPrompts(true));
		CompletableFuture<PGLaunchStatus> f = launchAccepted("k", 2);
		// With two prompts a dialog shows for each; the save choice made at the first is kept,
		// ticked and locked, at the second.
		answer(INTERACTIVE, "1234", "Save my", "OK");
		JCheckBox save = DialogAnswer.find(DialogAnswer.await(INTERACTIVE), JCheckBox.class).get(0);
		assertTrue(save.isSelected());
		assertFalse(save.isEnabled());
		answer(INTERACTIVE, "secret", null, "OK");
		assertRan(f, "k");

		// the saved answers log in again without asking
		assertRan(launch("k", 2), "k");
	}

	@Test
	void publicKeyWithPassphrase() throws Exception {
		// -m PEM writes the key in PEM form instead of ssh-keygen's newer default; -N sets the
		// passphrase typed into the RSA Authentication dialog.
		Process p = new ProcessBuilder("ssh-keygen", "-q", "-m", "PEM", "-t", "rsa", "-b", "2048",
				"-N", "phrase", "-f", home.resolve(".ssh/id_rsa").toString()).inheritIO().start();
		assertEquals(0, p.waitFor());
		String[] pub = Files.readString(home.resolve(".ssh/id_rsa.pub")).split(" ");
		// The comment field is dropped so the text matches PublicKeyEntry.toString.
		publicKey = pub[0] + " " + pub[1];
		methods(UserAuthPublicKeyFactory.INSTANCE);
		CompletableFuture<PGLaunchStatus> f = launchAccepted("pk", 2);
		answer("RSA Authentication", "phrase", null, "OK");
		assertRan(f, "pk");
	}

	@Test
	void threePortsTakeTheProgramsPortAsTheThird() throws Exception {
		methods(UserAuthPasswordFactory.INSTANCE);
		CompletableFuture<PGLaunchStatus> f = launchAccepted("ready", 3);
		answer(PASSWORD, "secret", null, "OK");
		// The third port is the number the program prints after PGI$READY, here 50123.
		assertEquals(List.of(50123), status(f).getPorts().subList(2, 3));
		assertRan(f, "ready");

		// without the handshake the reader's error is the launch's
		f = launch("x", 3);
		answer(PASSWORD, "secret", null, "OK");
		PGLaunchStatus st = status(f);
		assertFalse(st.getSucceeded());
		assertEquals("Program Output ended before PGI$READY", st.getPGError().getMessage());
	}

	/** Asks for a code and then the password in one request, or the password alone. */
	static class TwoPrompts implements KeyboardInteractiveAuthenticator {
		private final boolean code;

		TwoPrompts(boolean code) {
			this.code = code;
		}

		public InteractiveChallenge generateChallenge(ServerSession s, String user, String lang, String sub) {
			InteractiveChallenge c = new InteractiveChallenge();
			if (code) {
				c.addPrompt("Code: ", true);
			}
			c.addPrompt("Password: ", false);
			return c;
		}

		public boolean authenticate(ServerSession s, String user, List<String> replies) {
			// Replies must match in order: code first, then password.
			return replies.equals(code ? List.of("1234", "secret") : List.of("secret"));
		}
	}
}
