/*
 * Hook listener that turns each intercepted call into a label-set event: it reads the call's
 * second argument as a label, puts it into a fresh parameter map and sends that map through the
 * hub's event handler.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class SetValueHandler extends HookListener {
    final ProviderHub providerHub;

    private SetValueHandler(final ProviderHub providerHub) {
        this.providerHub = providerHub;
    }

    @Override
    public void onInvoke(final Method method, final Object receiver, final Object[] args) {
        // args must have at least two elements, and args[1] must be a String or null; otherwise
        // the index or the cast throws.
        final String label = (String) args[1];

        // A new map is built per call, so events never share parameter state.
        final Map<String, Object> params = new HashMap<>();
        params.put(strings[1], label);
        providerHub.eventHandler.sendEvent(strings[0], Keys.labelSet, params);
    }

    private static final String[] strings = decode(new String[] {
        "", ""
    });

    // Each string is stored XOR-masked with a repeating five-value key.
    private static String[] decode(String[] encoded) {
        // Masks cycle by index: index 6 gives 6 % 5 = 1, so mask 114.
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 28;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }
}
