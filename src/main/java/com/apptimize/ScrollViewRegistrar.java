/*
 * Registers one boolean property for ScrollView with the given PropertyReader. The key is built
 * from the first stored name with type BOOLEAN, a pass-through Boolean converter, and a
 * MethodSetter made from ScrollView, boolean and the second stored name.
 */
package com.apptimize;

import android.widget.ScrollView;

public class ScrollViewRegistrar
{

    public static void register(PropertyReader reader)
    {
        // Calling a static method first triggers class initialization, so lookupKeys is always
        // filled by the time this line reads it.
        reader.register(PropertyKey.create(lookupKeys[0], PropertyType.BOOLEAN, PassThroughConverter.forType(Boolean.class), MethodSetter.of(ScrollView.class, boolean.class, lookupKeys[1])));
    }

    private static final String lookupKeys[];
    static 
    {
        String as[] = {"", ""};
        // Each stored key is decoded by XOR with a repeating five-value mask.
        for (int n = 0; n < as.length; n++) {
            char ac[] = as[n].toCharArray();
            for (int i = 0; i < ac.length; i++) {
                int mask;
                // The mask cycles with position modulo 5: index 0 and index 5 both use 106, and
                // index 7 uses 113, the same as index 2.
                switch (i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 89;
                    break;
                }
                ac[i] = (char)(ac[i] ^ mask);
            }
            as[n] = (new String(ac)).intern();
        }
        lookupKeys = as;
    }
}
