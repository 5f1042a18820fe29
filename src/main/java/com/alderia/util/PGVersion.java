package com.alderia.util;

/**
 * Contains the release version.
 *
 */
public class PGVersion {
		//make it look like this: xx.y (6.1, 6.2...)
		public static final String RELEASE = "18.5";
		public static final String DVSN = "2018.0524";
}
