/*
 * Parses a status line into a numeric code and a reason phrase, and formats one back as the code
 * followed by the phrase. The line must start with one of two prefixes held in STRINGS. The first
 * prefix needs a space at index 8 and puts the code at index 9; the second puts the code at index
 * 4. Every malformed line becomes a ProtocolException whose message is a STRINGS text plus the
 * line. That exception is thrown unchecked through rethrow, so parse declares no checked
 * exception.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine
{
    public final int statusCode;
    public final String reasonPhrase;
    /**
     * Prefixes and error texts for parse, looked up by index and filled by the static block before
     * any parse call.
     */
    private static final String[] STRINGS;

    static
    {
        // strings are kept obfuscated and decoded when the class is loaded
        String[] encoded = {"", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    /**
     * Each char is XORed with a mask chosen by its index modulo 5, and the result is interned.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public StatusLine(int statusCode, String reasonPhrase)
    {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Parses a status line into its status code and reason phrase.
     */
    public static StatusLine parse(String statusLine) {
        try
        {
            if (statusLine == null) return null;

            int codeStart;
            if (statusLine.startsWith(STRINGS[0]))
            {
                // A line shorter than 9 chars, or one with no space at index 8, is rejected here.
                // Otherwise the three code digits start at index 9.
                int codeEnd = statusLine.length() < 9 || statusLine.charAt(8) != ' ' ? -1 : 9;
                if (codeEnd == -1) throw new ProtocolException(STRINGS[6] + statusLine);
                codeStart = codeEnd;
            } else if (statusLine.startsWith(STRINGS[5]))
            {
                codeStart = 4;
            } else
                throw new ProtocolException(STRINGS[4] + statusLine);

            // Three code chars must follow codeStart, so with codeStart 9 a line of length 11
            // fails here.
            if (statusLine.length() < codeStart + 3) throw new ProtocolException(STRINGS[3] + statusLine);
            int code;
            try
            {
                // Integer.parseInt accepts a leading sign, so a field such as "+20" also yields a
                // number.
                code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
            } catch (NumberFormatException e)
            {
                throw new ProtocolException(STRINGS[1] + statusLine);
            }
            String message = "";
            // A bare code gives an empty phrase. Any further text must begin with a space, and the
            // phrase is everything after that space, so a line ending in "404 Not Found" yields
            // "Not Found".
            if (statusLine.length() > codeStart + 3)
            {
                if (statusLine.charAt(codeStart + 3) != ' ') throw new ProtocolException(STRINGS[2] + statusLine);
                message = statusLine.substring(codeStart + 4);
            }

            return new StatusLine(code, message);
        } catch (ProtocolException e)
        {
            throw rethrow(e);
        }
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        // parse never yields a null phrase, but the public constructor accepts one, and then only
        // the code is printed.
        if (reasonPhrase != null) result.append(' ').append(reasonPhrase);
        return result.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the original exception propagates unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
