/*
 * A map that stores an error code and a stack trace under two fixed keys, and also keeps them,
 * with their dispatcher, as fields.
 */
package com.apptimize;

import java.util.HashMap;

/* package */class ErrorPayload extends HashMap<String, Object> {
    final EventDispatcher errorReporter;
    final String code;
    final String stackTrace;

    /* package */ErrorPayload(EventDispatcher errorReporter, final String code, final String stackTrace) {
        super();
        this.errorReporter = errorReporter;
        this.code = code;
        this.stackTrace = stackTrace;

        // Both keys come from the strings table, which is decoded once when the class loads.
        this.put(strings[0], code);
        this.put(strings[1], stackTrace);
    }

	static private final String[] strings;

	static
	{
		String[] s = new String[2];
		s[0] = decode("");
		s[1] = decode("");
		strings = s;
	}

	/** Reverses the XOR encoding of a string constant. */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys, chosen by its index mod 5, so position 6
		// uses the key for case 1.
		char[] chars = encoded.toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 83;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 107;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		// Interning returns the pooled instance, so equal decoded constants share one String.
		return new String(chars).intern();
	}
}
