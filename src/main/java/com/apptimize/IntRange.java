/*
 * Holds a min and max pair that is read from, and written back to, a two-element JSON array.
 * fromJSON accepts an array only if it has exactly two integer entries with min no greater than
 * max, and toJSON writes them out in the same order.
 */
package com.apptimize;

import org.json.JSONArray;

public class IntRange {
    private final int min;
    private final int max;

    private IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntRange fromJSON(final JSONArray array) {
        // Every failure, including a JSONException from getInt and the ConfigException thrown
        // here, is passed on unchanged through rethrow.
        try {
            if (array.length() == 2) {
                final int min = array.getInt(0);
                final int max = array.getInt(1);
                // Equal bounds are accepted, so [3, 3] gives min 3 and max 3, while [5, 2] throws.
                if (min <= max) {
                    return new IntRange(min, max);
                } else {
                    throw new ConfigException(strings[0] + min + strings[2] + max);
                }
            } else {
                throw new ConfigException(strings[1]);
            }

        } catch (Throwable e) {
            throw IntRange.<RuntimeException>rethrow(e);
        }
    }

    public JSONArray toJSON() {
        JSONArray json = new JSONArray();
        json.put(min);
        json.put(max);
        return json;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /** Rethrows any exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable leaves as it is, and
        // checked exceptions are thrown without being declared.
        throw (T) thrown;
    }

	static private final String[] strings;

	static
	{
		String[] s = new String[3];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		strings = s;
	}

	/** Reverses the XOR encoding of a string constant. */
	private static String decode(String encoded) {
		// Works like the other decoders, but with its own five keys that repeat by index mod 5.
		char[] chars = encoded.toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 82;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 115;
					break;
				default:
					key = 2;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
