/*
 * Registers TextView properties with a PropertyReader. Each key pairs a name from the decoded
 * strings table with a PropertyType, a converter for incoming values and a setter aimed at a
 * TextView method with a given parameter class. The names are decoded once in the static
 * initializer, so register only reads the finished table, and some keys also get overloads with
 * extra parameter types.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindings {

    static final String className;
    private static final String[] strings;

    static {
        // property and method names are stored XOR-encoded and decoded once at class load
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Decoding fills a separate array that is assigned to the final field only after the loop,
        // so strings never refers to a partly decoded table.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        className = TextViewBindings.class.getSimpleName();
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5, so the masks repeat every
     * five characters; index 7, for example, falls in case 2. Because XOR with the same mask
     * undoes itself, applying this routine twice returns the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 121;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 57;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal names share one canonical String instance.
        return new String(chars).intern();
    }

    public static void register(final PropertyReader _PropertyReader, final Resources resources) {
        boolean flag = StateFlags.toggled;
        // The first key gets an extra overload whose setter takes CharSequence,
        // TextView.BufferType, boolean and int.
        _PropertyReader
                .registerPrimary(PropertyKey.create(strings[23], PropertyType.CHARS, new StringCharSequenceConverter(),
                        MethodSetter.of(TextView.class, CharSequence.class, strings[16])))
                .withOverload(_PropertyReader, strings[25], CharSequence.class, TextView.BufferType.class, boolean.class,
                        int.class);
        // MethodSetter.of receives three method names here, and the overload adds an int-parameter
        // form alongside the ColorStateList one.
        _PropertyReader.register(PropertyKey.create(strings[1], PropertyType.COLOR, new ColorConverter(),
                MethodSetter.of(TextView.class, ColorStateList.class, strings[21], strings[10], strings[17])))
                .withOverload(_PropertyReader, strings[0], int.class);

        // Values pass through FloatConverter chained with a converter built from resources; the
        // main setter takes a boxed Float, and the overload covers primitive float.
        _PropertyReader.registerPrimary(PropertyKey.create(strings[2], PropertyType.FLOAT,
                        ConverterChain.of(new FloatConverter(), ResourceConverters.forFloat(resources)),
                        new BoxedMethodSetter(TextView.class, Float.class, strings[11])))
                .withOverload(_PropertyReader, strings[5], float.class);

        // This key and the two registered after the next one use their own type specs, plus a
        // handler or TextViewExtras accessor, in place of a converter and setter pair.
        _PropertyReader.register(PropertyKey.create(strings[6], PropertyType.of(new CompoundTypeSpec()),
                new CompoundValueHandler()));
        _PropertyReader.register(PropertyKey.create(strings[15], PropertyType.CHARS, new StringCharSequenceConverter(),
                MethodSetter.of(TextView.class, CharSequence.class, strings[4])));
        _PropertyReader.register(PropertyKey.create(strings[27], PropertyType.of(new ExtraTypeSpec()),
                TextViewExtras.EXTRA_ACCESSOR));
        _PropertyReader.register(PropertyKey.create(strings[8], PropertyType.of(new LayoutTypeSpec()),
                TextViewExtras.LAYOUT_ACCESSOR));

        // The resources argument reaches only this key, the next one and the float key, through
        // ResourceConverters chained after the number converter.
        _PropertyReader.register(PropertyKey.create(strings[7], PropertyType.INTEGER,
                ConverterChain.of(new IntegerNumberConverter(), ResourceConverters.forInteger(resources)),
                new MethodSetter(TextView.class, int.class, strings[18])));
        _PropertyReader.register(PropertyKey.create(strings[3], PropertyType.INTEGER,
                ConverterChain.of(new IntegerNumberConverter(), ResourceConverters.forInteger(resources)),
                new MethodSetter(TextView.class, int.class, strings[22])));

        _PropertyReader.register(PropertyKey.create(strings[12], PropertyType.of(new TruncateAtTypeSpec()),
                new EnumConverter(TextUtils.TruncateAt.class),
                MethodSetter.of(TextView.class, TextUtils.TruncateAt.class, strings[19])));

        // Unlike the two integer keys above, this key converts with IntegerNumberConverter alone,
        // with no resource lookup.
        _PropertyReader.register(PropertyKey.create(strings[14], PropertyType.INTEGER,
                new IntegerNumberConverter(),
                MethodSetter.of(TextView.class, int.class, strings[26])));
        // Boolean values pass through unchanged to a primitive boolean setter, with three method
        // names given to MethodSetter.of.
        _PropertyReader.register(PropertyKey.create(strings[24], PropertyType.BOOLEAN,
                PassThroughConverter.forType(Boolean.class),
                MethodSetter.of(TextView.class, boolean.class, strings[20], strings[13], strings[9])));

        if (StateCounters.counter != 0) {
            StateFlags.toggled = !flag;
        }
    }
}
