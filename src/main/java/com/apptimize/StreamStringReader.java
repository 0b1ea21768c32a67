/*
 * Stream parser that reads a whole InputStream with ArgChecks.readAll and decodes the bytes using
 * a charset named in its string table. The constructor fills the inherited name and description
 * from its arguments and the summary from the table. Any exception from reading or decoding
 * reaches the caller unwrapped.
 */
package com.apptimize;

import java.io.InputStream;

class StreamStringReader extends StreamParser<String> {
    private static final String[] strings;
    // Decode the XOR-obfuscated string table.
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            if (chars.length > 0) do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 101;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 48;
                        break;
                    case 3:
                        key = 113;
                        break;
                    default:
                        key = 55;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    final SessionStore sessionStore;

    public StreamStringReader(SessionStore sessionStore, String name, String description) {
        super();
        this.sessionStore = sessionStore;
        this.name = name;
        this.description = description;
        this.summary = strings[1];
    }

    @Override
    public String parse(InputStream stream) {
        try {
            // This String constructor can throw UnsupportedEncodingException, a checked exception
            // that the catch below passes on as it is.
            return new String(ArgChecks.readAll(stream), strings[0]);
        } catch (Throwable x) {
            // sneakyThrow declares RuntimeException as its return type so that this line can be a
            // throw statement the compiler accepts; the call itself does the throwing.
            throw sneakyThrow(x);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
