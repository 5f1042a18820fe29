package com.alderia.util;

import static org.junit.jupiter.api.Assertions.*;

import com.alderia.util.logging.PGLogger;
import com.alderia.util.logging.PGLoggerID;
import com.alderia.util.sysinfo.PGSystemInfo;
import com.alderia.util.sysinfo.PGSystemInfoWithProcesses;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/** The other helpers of com.alderia.util. */
class PGUtilTest {

	@TempDir
	Path dir;

	@Test
	void circBufDropsOldestWhenFull() {
		// Capacity 3: the fourth add drops 1.
		PGCircBuf<Integer> buf = new PGCircBuf<Integer>(3);
		for (int i = 1; i <= 4; i++) {
			buf.add(i);
		}
		assertEquals(2, buf.get());
		assertEquals(3, buf.get());
		assertEquals(4, buf.get());
		assertFalse(buf.hasItem());
		// Empty gives null, not an exception.
		assertNull(buf.get());
	}

	@Test
	void objectCacheEvictsLeastRecentlyUsed() {
		PGObjectCache<Integer, String> cache = new PGObjectCache<Integer, String>(2);
		cache.put(1, "one");
		cache.put(2, "two");
		// Reading 1 makes it recent, so adding 3 evicts 2; keySet runs from least to most recently
		// used.
		cache.get(1);
		cache.put(3, "three");
		assertEquals(List.of(1, 3), new ArrayList<Integer>(cache.keySet()));
	}

	@Test
	void pathHelpers() throws Exception {
		Path from = Files.createDirectories(dir.resolve("a/b"));
		Path to = Files.createDirectories(dir.resolve("a/c/d"));
		assertEquals("../c/d", PGPathUtil.getRelativePath(from.toString(), to.toString()));
		assertEquals(".", PGPathUtil.getRelativePath(from.toString(), from.toString()));
		// An existing path comes back real, with links resolved; a missing one comes back as
		// given.
		assertEquals(to.toRealPath().toString(), PGPathUtil.getAbsolutePath(dir + File.separator, "a/c/d"));
		assertEquals("x/none", PGPathUtil.getAbsolutePath(dir + File.separator, "x/none"));
		// stubs/bin is on the tests' PATH
		assertEquals(new File("stubs/bin/pgobjinfo").getCanonicalPath(), PGPathUtil.findExecutableOnPath("pgobjinfo"));
		assertNull(PGPathUtil.findExecutableOnPath("no-such-program"));
	}

	@Test
	void xmlQueries() {
		PGXml xml = new PGXml("<cfg><item id='a'><n>5</n><big>8000000000</big></item><item id='b'/></cfg>");
		assertEquals(2, xml.getNodeList(xml.getDoc(), "/cfg/item").getLength());
		Node a = xml.getNode(xml.getDoc(), "/cfg/item[@id='a']");
		Node b = xml.getNode(xml.getDoc(), "/cfg/item[@id='b']");
		assertEquals("a", xml.getAttributeText(a, "id"));
		assertEquals("5", xml.getText(a, "n"));
		assertEquals(5, xml.getInt(a, "n", 7));
		// The default is returned when the child element is absent.
		assertEquals(7, xml.getInt(b, "n", 7));
		// getLong for values past int range.
		assertEquals(8000000000L, xml.getLong(a, "big", 1));
		assertNull(xml.getNode(xml.getDoc(), "/cfg/none"));
		// the string's own characters count, whatever encoding it declares
		PGXml latin = new PGXml("<?xml version='1.0' encoding='ISO-8859-1'?><n>\u00e9</n>");
		assertEquals("\u00e9", latin.getDoc().getDocumentElement().getTextContent());
	}

	@Test
	void loggerLogsOnlyEnabledIds() {
		List<String> logged = new ArrayList<String>();
		PGLogger logger = new PGLogger("alderia.test");
		// PGLogger's records reach the java.util.logging logger of the same name.
		Logger.getLogger("alderia.test").addHandler(new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// Only records of an enabled id get through: of the four, only "on" is expected.
		logger.logp(PGLoggerID.CCFF, "PGUtilTest", "test", "off");
		logger.enableLoggingOfId(PGLoggerID.CCFF);
		logger.logp(PGLoggerID.CCFF, "PGUtilTest", "test", "on");
		logger.logp(Level.FINE, "PGUtilTest", "test", "other id");
		logger.disableLoggingOfId(PGLoggerID.CCFF);
		logger.logp(PGLoggerID.CCFF, "PGUtilTest", "test", "off again");
		assertEquals(List.of("on"), logged);
	}

	@Test
	void systemInfoWithProcesses() {
		PGSystemInfoWithProcesses info = new PGSystemInfoWithProcesses("GenuineIntel", "core2-64",
				"linux86-64", 2, 4, 2992, 1024);
		// Added out of order; the string lists them sorted, in ranges.
		for (int p : new int[] { 9, 0, 1, 2, 3, 5, 7, 8 }) {
			info.add(p);
		}
		assertEquals("0-3,5,7-9", info.getProcessString());
		PGSystemInfo same = new PGSystemInfo("GenuineIntel", "core2-64", "linux86-64", 2, 4, 2992, 1024);
		PGSystemInfo other = new PGSystemInfo("GenuineIntel", "core2-64", "linux86-64", 2, 4, 2992);
		// The seven-value info equals and hashes like a PGSystemInfo with the same values; without
		// the memory size it differs, and toString shows it as ":memorySize=".
		assertEquals(same, info.getSysInfo());
		assertEquals(same.hashCode(), info.getSysInfo().hashCode());
		assertNotEquals(same, other);
		assertEquals(same.toString(), other.toString() + ":memorySize=1024");
	}

	@Test
	void jniLibFoundBesideTheJarsBinDir() throws Exception {
		// Layout dir/bin/tool.jar and dir/lib/lib<name>64.so: the library is looked up in lib
		// beside the jar's bin.
		Path jar = Files.createFile(Files.createDirectories(dir.resolve("bin")).resolve("tool.jar"));
		Path lib = Files.createFile(Files.createDirectories(dir.resolve("lib")).resolve("libpgtool64.so"));
		String classPath = System.getProperty("java.class.path");
		// The class path is swapped only around the constructor, which reads it.
		System.setProperty("java.class.path", jar.toString());
		PGJniUtil jni = new PGJniUtil("pgtool");
		System.setProperty("java.class.path", classPath);
		PGError error = new PGError(false, "PGTool", null);
		assertEquals(lib.toString(), jni.findJniLib(error));
		assertTrue(jni.jvmBitnessMatch(lib.toString(), error));
		// Expects the tests to run on a 64-bit JVM.
		assertFalse(jni.jvmBitnessMatch("libpgtool32.so", error));
		// Not found gives "" and leaves the message on the error.
		assertEquals("", new PGJniUtil("other").findJniLib(error));
		assertEquals("Unable to locate component library libother64.so", error.getMessage());
	}

	@Test
	void runnableCatchHandsTheExceptionToItsCallback() {
		IllegalStateException thrown = new IllegalStateException("boom");
		Runnable failing = () -> {
			throw thrown;
		};
		List<Object> handed = new ArrayList<Object>();
		// The callback gets the wrapped Runnable and the exception, and run() returns normally.
		RunnableCatch rc = new RunnableCatch(failing, (proxy, e) -> {
			handed.add(proxy);
			handed.add(e);
		});
		rc.run();
		assertEquals(List.of(failing, thrown), handed);
		assertSame(thrown, rc.getException());
	}

	@Test
	void stringPairsSortByLeft() {
		List<PGStringPair> pairs = new ArrayList<PGStringPair>(List.of(new PGStringPair("b", "1"),
				new PGStringPair("c", "0"), new PGStringPair("a", "2")));
		// null sorts by natural order, so PGStringPair compares by its left string.
		pairs.sort(null);
		assertEquals("a2b1c0", pairs.get(0).getLeft() + pairs.get(0).getRight() + pairs.get(1).getLeft()
				+ pairs.get(1).getRight() + pairs.get(2).getLeft() + pairs.get(2).getRight());
	}

	@Test
	void debugTracePrintsOnlyWhenEnabled() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush so the text is in buf before the stream is restored in finally.
		System.setOut(new PrintStream(buf, true));
		try {
			new DebugTrace(false, "off --").print("hidden");
			new DebugTrace(true, "on --").print("shown");
		} finally {
			System.setOut(out);
		}
		// A line is "----- <number> <prefix> <text>"; the disabled trace prints nothing.
		assertTrue(buf.toString().matches("----- \\d+ on -- shown\\R"), buf.toString());
	}
}
