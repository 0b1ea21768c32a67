/*
 * Builds a table indexed by ValueKind ordinal that gives FIRST, SECOND, THIRD and FOURTH the
 * numbers 1 to 4, while every other kind keeps 0.
 */
package com.apptimize;

class EnumOrdinalMap
{

    static final int[] valueKindOrdinals = new int[ValueKind.values().length];

    static 
    {
        // NoSuchFieldError is caught so that a constant missing from ValueKind at run time leaves
        // its slot at 0 instead of failing class initialization.
        try
        {
            valueKindOrdinals[ValueKind.FIRST.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored)
        {
        }
        try
        {
            valueKindOrdinals[ValueKind.SECOND.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored)
        {
        }
        try
        {
            valueKindOrdinals[ValueKind.THIRD.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored)
        {
        }
        try
        {
            valueKindOrdinals[ValueKind.FOURTH.ordinal()] = 4;
        }
        catch(NoSuchFieldError ignored)
        {
        }
    }
}
