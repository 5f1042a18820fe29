package com.alderia.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PGPathUtil {

    /**
     * Returns the canonical path names from the root down, e.g. "/a/b" gives ["", "a", "b"]
     * because the root's name is empty. Returns null if canonicalization fails.
     */
    private static ArrayList<String> buildPathList(File dir) {
        ArrayList<String> pathList;
        try {
            pathList = new ArrayList<String>();
            dir = dir.getCanonicalFile();
            // Walk up to the root directory
            while( dir != null ) {
                pathList.add(0, dir.getName());
                dir = dir.getParentFile();
            }
        } catch( IOException ioe ) {
            pathList = null;
        }
        return pathList;
    }

    /**
     * The result is relative to the current working directory.
     */
    public static String getRelativePath(String absPath) {
        return getRelativePath(
            System.getProperty("user.dir"),
            absPath
        );
    }

    /**
     * Elements are joined with File.separator. When fromPath equals or contains absPath, the
     * result starts with ".".
     */
    public static String getRelativePath(String fromPath, String absPath) {
        String result = "";
        String osname = System.getProperty("os.name", "unknown");
        File rootDir = new File(fromPath);
        File absolute = new File(absPath);
        // On Windows a relative path can't cross drives, so a different or missing drive letter
        // returns an absolute form instead.
        if (osname.indexOf("Windows") != -1) {
            String rootPath = rootDir.getAbsolutePath();
            String absolPath = absolute.getAbsolutePath();
            if (absolPath.length() < 2) {
                return absPath;
            }
            if (rootPath.length() < 2) {
                return absPath;
            }
            // check if driver part is there
            if (rootPath.charAt(1) != ':') {
                // something is wrong - return absolute
                return absolPath;
            }
            if (absolPath.charAt(1) != ':') {
                // something is wrong - return original absPath
                return absPath;
            }
            if (rootPath.charAt(0) != absolPath.charAt(0)) {
                // can't do a relative path - return absolute
                return absolPath;
            }
        }
        // Build lists containing the elements of each path
        ArrayList<String> rootList = buildPathList(rootDir);
        ArrayList<String> absoluteList = buildPathList(absolute);
        if (rootList == null || absoluteList == null) {
            // can't do a relative path - return original absPath
            return absPath;
        }

        // Walk the path lists to find location where they diverge
        int i;
        // After this loop, i is the first index where the lists differ, or rootList.size() when
        // fromPath is a prefix of absPath.
        for( i = 0; i < rootList.size(); i++ ) {
            String directory = rootList.get(i);
            if( i < absoluteList.size() &&
              directory.equals( absoluteList.get( i ) ))
                continue;
            else break;
        }

        // For example, from "/a" to "/a/b/c" gives "./b/c", and from "/a" to "/a" gives ".".
        if( i == rootList.size() )  {
            // If the lists were identical up to the end of both,
            // that implies the paths were the same and the file
            // is in the same directory.
            result = ".";
        } else if( i != 0 ) {
            // One ".." is added per remaining fromPath element. From "/a/x/y" to "/a/b", i is 2,
            // giving "../.." and then "/b", so the result is "../../b".
            result = "..";
            // Walk back up the absolute path tree until the point
            // where we diverged with the relative path to get the
            // prefix for the relative path (less one to account
            // for the non-zero index)
            for( int j = i+1; j < rootList.size(); j++ )
                result += File.separator + "..";
        }
        for( ; i < absoluteList.size(); i++ ) {
            result += File.separator + absoluteList.get( i );
        }
        return result;
    }

    public static File getRelativeFile(File absF)
    throws IOException {
        return getRelativeFile(
            System.getProperty("user.dir"),
            absF
        );
    }

    public static File getRelativeFile(String fromPath, File absF)
    throws IOException {
        // Canonicalizing can throw IOException, which passes to the caller.
        String absPath = absF.getCanonicalPath();
        String result = getRelativePath(fromPath, absPath);
        return new File(result);
    }

    /**
     * resolves root directory of relative path
     */
    public static String getAbsolutePath(String rootDir, String relPath) {
        // Lookup order: relPath against the working directory, then rootDir+relPath, then the bare
        // file name under rootDir. rootDir is joined with no separator, so it needs a trailing
        // one. relPath is returned unchanged when nothing exists or on IOException.
        File fp = new File(relPath);
        try {
            // Check if it already exists relative to current directory
            if (fp.exists()) {
                return fp.getCanonicalPath();
            }
            // check if it exists under the root directory
            File rf = new File(rootDir+relPath);
            if (rf.exists()) {
                return rf.getCanonicalPath();
            }
            // does its file name exist directly in the root directory
            File af = new File(rootDir+rf.getName());
            if (af.exists()) {
                return af.getCanonicalPath();
            }
            return relPath;
        } catch (IOException e) {
            return relPath;
        }
    }

    /**
     * findExecutableOnPath checks current PATH to see if the executable
     * passed as a parameter is on the user's path.  If the executable exists,
     * then the method returns the canonical path to the executable.  If the
     * executable does not exist, the method returns null.
     */
    public static String findExecutableOnPath( String executable ) throws IOException {
        // PATH must be set, since split on null throws NullPointerException.
        String pathEnv = System.getenv("PATH");
        String pathSep = File.pathSeparator;
        File executableFile = null;
        String filePath;
        String[] pathParts = pathEnv.split(pathSep);

        // search on path until we find an executable file matching the executable
        for (String pathPart : pathParts) {
                File f = new File(pathPart, executable);
                if (f.isFile()) {
                        executableFile = f;
                        break;
                }
        }

        if (executableFile == null) {
                filePath = null;
        } else {
                filePath = executableFile.getCanonicalPath();
        }

        return filePath;
    }
}
