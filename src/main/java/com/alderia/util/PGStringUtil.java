package com.alderia.util;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * String helpers shared by the tools.
 */
public class PGStringUtil {

	/**
	 * Splits a command line into its items. Runs of blanks separate the
	 * items; a part in double or single quotes keeps its blanks and loses
	 * its quotes.
	 *
	 * @param argStr  the command line
	 * @return        the items, without empty ones
	 */
	public static String[] argStr2StringArray(String argStr) {
		// Runs of blanks end an item; quotes only switch the quoting mode and are never copied.
		ArrayList<String> items = new ArrayList<String>();
		StringBuilder item = new StringBuilder();
		boolean inItem = false;
		// 0 means outside quotes; inside, only the same quote character ends the quoting, so the
		// other kind stays as text.
		char quote = 0;

		for (int i = 0; i < argStr.length(); i++) {
			char c = argStr.charAt(i);
			// Quoted text joins the item around it: a"b c"d gives the one item "ab cd".
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					item.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
				inItem = true;
			} else if (Character.isWhitespace(c)) {
				if (inItem) {
					items.add(item.toString());
					item.setLength(0);
					inItem = false;
				}
			} else {
				item.append(c);
				inItem = true;
			}
		}
		// An item still open at the end is kept, also when its closing quote never came.
		if (inItem) {
			items.add(item.toString());
		}
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Lists the numbers in ascending order, each run of consecutive
	 * numbers as a range, joined by commas: {0,1,2,3,5,7,8,9} gives
	 * "0-3,5,7-9".
	 *
	 * @param numbers  the numbers
	 * @return         the list, or "" for no numbers
	 */
	public static String createIntListString(TreeSet<Integer> numbers) {
		StringBuilder list = new StringBuilder();
		Integer first = null;
		Integer last = null;

		for (Integer n : numbers) {
			if (last != null && n == last + 1) {
				last = n;
				continue;
			}
			appendRange(list, first, last);
			first = n;
			last = n;
		}
		// Flushes the last run; for an empty set first is still null, nothing is added and the
		// result is "".
		appendRange(list, first, last);
		return list.toString();
	}

	private static void appendRange(StringBuilder list, Integer first, Integer last) {
		if (first == null) {
			return;
		}
		if (list.length() > 0) {
			list.append(",");
		}
		list.append(first);
		// equals, not !=, since these are boxed Integers and != would compare references.
		if (!last.equals(first)) {
			list.append("-").append(last);
		}
	}
}
