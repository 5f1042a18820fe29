package com.alderia.util;

/**
 * The Class PGStringPair.
 */
public class PGStringPair implements Comparable<PGStringPair> {

	/** Left hand string. */
	private String left;
	
	/** Right hand string. */
	private String right;

	/**
	 * Instantiates a new concrete PGStringPair object.
	 *
	 * @param left the left string
	 * @param right the right string
	 */
	public PGStringPair(String left, String right) {
		this.left = new String(left);
		this.right = new String(right);
	}

	/**
	 *  Gets the left string
	 *
	 * @return the left string
	 */
	public String getLeft() {
		return new String(left);
	}

	/**
	 *  Gets the right string
	 *
	 * @return the right string
	 */
	public String getRight() {
		return new String(right);
	}
	
	/**
	 * Compares an PGStringPair to self based on the left strings.
	 *
	 * @param compare the PGStringPair to compare to
	 * @return Less than: negative, Equal to: 0, and Greater than: positive
	 */
	public int compareTo(PGStringPair compare) {
		return this.left.compareTo(compare.left);
	}

}
