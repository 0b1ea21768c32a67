/*
 * Holds one action call (owner, provider name, action name, arguments and two checksums) both as
 * final fields and as entries of the map it extends, so the payload can also be read as a plain
 * key/value map whose keys come from a static table.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ActionPayload2 extends HashMap<String, Object> {

    /**
     * Built once during class initialization, before any constructor runs, so every constructor
     * sees the finished key table.
     */
    private static final String[] keys = decode(new String[] {
            "", "", "", "", "", "", ""
    });

    ActionPayload2(final SyncMessenger owner, final String providerName, final String actionName, final Object[] args, final long msgChecksum, final long myChecksum) {
        super();
        this.owner = owner;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;

        // This first entry pairs two table strings and is identical in every payload.
        this.put(keys[4], keys[0]);
        this.put(keys[5], this.providerName);
        this.put(keys[1], this.actionName);
        // Arguments are stored as Arrays.toString text, so later changes to the array show in the
        // args field but not in this entry; a null array becomes the text null.
        this.put(keys[3], Arrays.toString(this.args));
        this.put(keys[2], this.msgChecksum);
        this.put(keys[6], this.myChecksum);
    }

    final SyncMessenger owner;
    final Object[] args;
    final String actionName;
    final String providerName;
    final long msgChecksum;
    final long myChecksum;

    // Each string is stored XOR-masked with a repeating five-value key.
    private static String[] decode(String[] encoded) {
        // XOR with the same mask restores each char, and the mask cycles by position: index 7
        // gives 7 % 5 = 2, so mask 11. The array is changed in place and returned.
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }
}
