package com.alderia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the Windows registry through Windows' own "reg query" command.
 */
public class WinRegistry {

	/**
	 * Reads a string value.
	 *
	 * @param hkey       0x80000002 (HKEY_LOCAL_MACHINE) or 0x80000001 (HKEY_CURRENT_USER)
	 * @param key        the key below hkey
	 * @param valueName  the name of the value
	 * @return           the value, or null if the key or value is absent
	 * @throws IOException           if "reg" can't be run
	 * @throws InterruptedException  if interrupted while waiting for "reg"
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IOException, InterruptedException {
		// Any hkey other than 0x80000001 is read as HKLM.
		String root = (hkey == 0x80000001) ? "HKCU" : "HKLM";
		// Error text is merged into the output, so it is drained with it and can't fill an unread
		// pipe.
		Process p = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName)
				.redirectErrorStream(true).start();
		String value = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = in.readLine()) != null) {
				// "    <valueName>    REG_SZ    <value>"
				String[] fields = line.trim().split("\\s{2,}|\t", 3);
				if (fields.length == 3 && fields[0].equalsIgnoreCase(valueName)
						&& fields[1].equals("REG_SZ")) {
					value = fields[2];
				}
			}
		}
		// Output is read to its end before waiting, so "reg" can't block on a full pipe; a nonzero
		// exit gives null.
		if (p.waitFor() != 0) {
			return null;
		}
		return value;
	}
}
