package com.alderia.util;

import static com.alderia.util.PGObjUtil.setPGIPlatformDir;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Install-dir bitness helpers, through the stand-ins stubs/bin/pgobjinfo and stubs/bin/reg. */
class PGObjUtilTest {

	/** The stand-in registry's file, named in the pom. */
	static final Path REGISTRY = Path.of(System.getenv("PGI_WINREG_FILE"));

	@TempDir
	Path dir;

	@AfterEach
	void removeRegistry() throws Exception {
		// Deleted after each test so registry entries don't carry over.
		Files.deleteIfExists(REGISTRY);
	}

	@Test
	void objectBitnessIsPgobjinfosExitCode() throws Exception {
		Path obj64 = Files.write(dir.resolve("a64.o"), new byte[] { 0x7f, 'E', 'L', 'F', 2, 1, 1, 0 });
		Path obj32 = Files.write(dir.resolve("a32.o"), new byte[] { 0x7f, 'E', 'L', 'F', 1, 1, 1, 0 });
		// Passed as install dir, so its bin/pgobjinfo is the one run.
		String instdir = Path.of("stubs").toAbsolutePath().toString();
		assertEquals(64, PGObjUtil.getObjectBitness(obj64.toString(), instdir));
		assertEquals(32, PGObjUtil.getObjectBitness(obj32.toString(), instdir));
	}

	@Test
	void linuxAndOsxDirsSwapByName() {
		// The trailing slash is dropped and "-64" removed or added by bitness.
		assertEquals("/opt/pgi/linux86/18.5", setPGIPlatformDir("/opt/pgi/linux86-64/18.5/", 32));
		assertEquals("/opt/pgi/linux86-64/18.5", setPGIPlatformDir("/opt/pgi/linux86/18.5", 64));
		assertEquals("/opt/pgi/osx86/18.5", setPGIPlatformDir("/opt/pgi/osx86-64/18.5", 32));
	}

	@Test
	void windowsDirComesFromTheRegistryElseFromTheName() throws Exception {
		String key = "HKLM\\SOFTWARE\\Wow6432Node\\The Portland Group\\PGI Compilers and Tools";
		// Lines are key, value name and value, tab-separated; CurrentVersion picks the subkey
		// whose PGIInstallDir is the base.
		Files.writeString(REGISTRY, key + "\tCurrentVersion\t18.5\n"
				+ key + "\\18.5\tPGIInstallDir\tC:\\Program Files\\PGI\n");
		assertEquals("C:\\Program Files\\PGI\\win32/18.5", setPGIPlatformDir("/opt/pgi/win64/18.5", 32));
		Files.delete(REGISTRY);
		// Without the file the directory is derived from the path's name.
		assertEquals("/opt/pgi/win32/18.5", setPGIPlatformDir("/opt/pgi/win64/18.5", 32));
	}
}
