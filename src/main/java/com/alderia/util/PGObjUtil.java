package com.alderia.util;

import java.io.File;
import java.io.IOException;

public class PGObjUtil {

  public static int getObjectBitness(String objfile, String instdir) {
    String model = System.getProperty("sun.arch.data.model");
    if (model.equals("32")) {
      /* only 32-bit recognized on 32-bit systems */
      return 0;
    }
    String osname = System.getProperty("os.name");
    String suffix = "";
    if (osname.contains("Win"))
      suffix = ".exe";
    String[] command = {
      instdir + File.separator + "bin" + File.separator +
      "pgobjinfo" + suffix, "-m", objfile
    };
    Runtime rt = Runtime.getRuntime();
    Process pr;
    try {
      pr = rt.exec(command);
    } catch (IOException e) {
      return 0;
    }
    int rc;
    while (true){
      try {
        rc = pr.waitFor();
        break;
      } catch (InterruptedException e) {}
    }
    return rc;
  }

  /* return value of WinReg Subkey/CurrentVersion */
  private static String getCurrentVersion(String subkey) {
    try {
      String cv = WinRegistry.readString (
          0x80000002 /* HKEY_LOCAL_MACHINE */, subkey, "CurrentVersion");

      if (cv != null)
        return cv;

    } catch (Exception e) {
      e.printStackTrace();
    }

    return "";
  }

  /* return value of WinReg Subkey\1?.?/PGIInstallDir */
  private static String getPGIInstallDir(boolean b64) {
    String subkey = "SOFTWARE";

    if (b64)
      subkey = subkey + "\\Wow6432Node";
    subkey += "\\The Portland Group\\PGI Compilers and Tools";

    String cv = getCurrentVersion(subkey);

    if (cv.isEmpty())
      return "";
    else {
      try {
        String id = WinRegistry.readString (
          0x80000002 /* HKEY_LOCAL_MACHINE */, subkey + "\\" + cv, "PGIInstallDir");

        if (id != null)
          return id;

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return "";
  }

  /**
   ** Returns the Windows installation directory of the other bitness for a
   ** supplied win?? directory.
   **
   ** @param win      the supplied win?? directory
   ** @param version  the last component of the installation path; "mine"
   **                 derives the result directly from 'win'
   ** @param b64      set if the supplied win?? directory is 64-bit
   **
   ** @return {@code String pgiinst}, the win?? directory of the other bitness
   */
  private static String getWindowsInstallDir(String win, String version, boolean b64) {
    String swith   = "64";
    String wswitch = "win";
    String pswitch = "32";

    if (! b64) {
      swith          = "32";
      wswitch        = "win";
      pswitch        = "64";
    }

    String pgiinst = "";

    if (version.equals("mine")) {
      // swap the bitness suffix of the supplied win?? directory
      pgiinst = win;
      pgiinst = pgiinst.substring(0, pgiinst.lastIndexOf(swith));
      pgiinst += pswitch;

      return pgiinst;
    }

    // Otherwise look up the installation directory in the WinReg
    String instdir = getPGIInstallDir(b64);

    if (instdir.isEmpty()) {
      // CASE: could not retrieve the installation directory in the WinReg
      pgiinst = win;
      pgiinst = pgiinst.substring(0, pgiinst.lastIndexOf(swith));
      pgiinst += pswitch;
    } else {  // CASE: retrieved PGI installation directory OK
      if (! instdir.endsWith("\\"))
        wswitch = "\\" + wswitch;
      pgiinst = instdir + wswitch + pswitch;
    }

    return pgiinst;
  }

  public static String setPGIPlatformDir(String instdir, int bits) {
    // strip off trailing slashes
    while (instdir.endsWith(File.separator))
      instdir = instdir.substring(0, instdir.length() - 1);

    int pos = instdir.lastIndexOf(File.separator);
    String newInstdir=instdir;
    String rest = "";

    if (pos > 0) {
      rest = instdir.substring(pos+1, instdir.length());
      instdir = instdir.substring(0, pos);
    } else {
      return instdir; // something funny - just return
    }

    // strip off trailing slashes again just in case assumptions are wrong
    while (instdir.endsWith(File.separator))
      instdir = instdir.substring(0, instdir.length() - 1);

    // handle Linux case first
    if (instdir.endsWith("linux86-64") && bits == 32) {
      newInstdir = instdir.substring(0, instdir.lastIndexOf("-64"));
    } else if (instdir.endsWith("linux86") && bits == 64) {
      newInstdir = instdir + "-64";

    // Handle Windows case
    } else if (instdir.endsWith("win64") && bits == 32) {
      newInstdir = getWindowsInstallDir(instdir, rest, true);
    } else if (instdir.endsWith("win32") && bits == 64) {
      newInstdir = getWindowsInstallDir(instdir, rest, false);

    // Handle Mac case
    } else if (instdir.endsWith("osx86-64") && bits == 32) {
      newInstdir = instdir.substring(0, instdir.lastIndexOf("-64"));
    } else if (instdir.endsWith("osx86") && bits == 64) {
      newInstdir = instdir + "-64";
    } else {
      newInstdir = instdir;
    }

    if (rest.isEmpty()) {
      return newInstdir;
    } else {
      return newInstdir + File.separator + rest;
    }
  }
}
