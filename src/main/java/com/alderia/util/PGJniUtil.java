/*
 * Finds a JNI component library that matches the running JVM's 32- or 64-bit data model by probing
 * directories derived from each classpath entry. It also checks whether a given library name's
 * bitness matches the JVM. Separators and classpath are read once in the constructor and used by
 * findJniLib. Each failure sets a fatal configuration error on the supplied PGError and returns
 * false or an empty string.
 */
package com.alderia.util;

import java.io.File;
import java.util.StringTokenizer;

public class PGJniUtil {
  private String tool;
  private String fileSep;
  private String pathSep;
  private String classpath;

  public PGJniUtil(String toolbase) {
    tool = toolbase;
    fileSep = System.getProperty("file.separator");
    pathSep = System.getProperty("path.separator");
    classpath = System.getProperty("java.class.path");
  }

  public boolean jvmBitnessMatch(String lib, PGError error) {
    String libbits="";
    // "64" is tested first, so a name containing both digit pairs counts as 64-bit.
    if (lib.contains("64")) {
      libbits = "64";
    } else if (lib.contains("32")) {
      libbits = "32";
    } else {
      error.init(PGError.CONFIG, PGError.FATAL,
        "Can't determine if component library '" + lib + "' is 32-bit or 64-bit.\n" +
        PGError.CONFIGMSG, null);
      return false;
    }
    String model = System.getProperty("sun.arch.data.model");
    String jloc = System.getProperty("java.home");
    String jwhere = "";
    if (model  == null) {
      if (jloc != null) {
        jwhere = "in '" + jloc + "'";
      }
      error.init(PGError.CONFIG, PGError.FATAL,
        "Can't determine if Java Virtual Machine (JVM) " + jwhere +
	"is 32-bit or 64-bit.\n" +
        "Please set your PATH or PGI_JAVA environment variable to " +
        "access a " + libbits + "-bit JVM,\nor use the option " +
        "'-nocheckjvm' to use your default JVM anyway.\n", null);
      return false;
    } else if (! model.equals(libbits)) {
      if (jloc != null) {
        jwhere = "located in directory '" + jloc + "' ";
      }
      error.init(PGError.CONFIG, PGError.FATAL,
        "Java Virtual Machine (JVM) " + jwhere +
	"is not a " + libbits + "-bit JVM.\n" +
        "Please set your PATH or PGI_JAVA environment variable to " +
        "access a " + libbits + "-bit JVM,\nor use the option " +
        "'-nocheckjvm' to use your default JVM anyway.\n", null);
      return false;
    }
    return true;
  }

  /**
   * Only the last occurrence changes; for example "/opt/x/bin" with "/bin"→"/lib" gives pos 6 and
   * returns "/opt/x/lib".
   */
  private String replaceLast(String path, String target,  String subst){
    int pos = path.lastIndexOf(target);
    if (pos < 0)
      return path;
    String mline = path.substring(pos).replaceFirst(target, subst);
    String nline = path.substring(0,pos) + mline;
    return nline;
  }

  public String findJniLib(PGError error) {
    // java may know if it's 32 or 64 bit
    String libc="";
    String libcs[] = {"64", "32"};
    String model = System.getProperty("sun.arch.data.model");
    String osname = System.getProperty("os.name", "");
    // Only the entry equal to the JVM model searches; a null model fails on the first pass.
    for (int indx=0; indx<2; indx++) {
      if (model == null) {
        error.init(PGError.CONFIG, PGError.FATAL,
        "Can't determine if Java Virtual Machine (JVM) is 32-bit or 64-bit.\n"+
        "Please set your PATH or PGI_JAVA environment variable to access a JVM,\n"+
        "or use the option '-nocheckjvm' to use your default JVM anyway.\n",
        null);
        return "";
      } else if (model.equals(libcs[indx])) {
        // For tool "foo" on a 64-bit Linux JVM this yields "libfoo64.so"; on Mac a ".dylib" name
        // becomes ".jnilib".
        libc = System.mapLibraryName(tool + libcs[indx]);
	if (osname.contains("Mac") && libc.contains(".dylib")) {
	   libc = libc.replace(".dylib", ".jnilib");
	}
        String dlib = "";
        if (osname.contains("Linux")) {
          dlib = "lib";
        } else if (osname.contains("Windows")) {
          dlib = "bin";
        } else if (osname.contains("Mac")) {
          dlib = "lib";
        }
        StringTokenizer parser = new StringTokenizer(classpath, pathSep);
        while (parser.hasMoreTokens()){
          String jar = parser.nextToken();
          // Drops the jar's file name, keeping its directory.
          int pos = jar.lastIndexOf(fileSep);
          if (pos != -1) {
            jar = jar.substring(0, pos);
          }
          // First candidate: for "/opt/x/bin/a.jar" this probes "/opt/x/lib/libfoo64.so".
          String libdir = replaceLast(jar, fileSep+"bin", fileSep+dlib);
          String path = libdir + fileSep + libc;
          File flib = new File(path);
          if (flib.exists()) {
            return path;
          }
	  // Second candidate: a dlib directory beside the jar's directory, reached through "..".
	  path = jar + fileSep + ".." + fileSep + dlib + fileSep + libc;
          flib = new File(path);
          if (flib.exists()) {
            return path;
          }
        }
      }
    }
    // Reached when no candidate exists; libc is empty if the model matched neither size.
    error.init(PGError.CONFIG, PGError.FATAL, "Unable to locate component library "+libc, null);
    // something is wrong - complain
    return "";
  }
}
