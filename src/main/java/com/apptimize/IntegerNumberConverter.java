package com.apptimize;

/**
 * Converts Number to Integer with intValue and hands an Integer back unchanged as a Number.
 */
public class IntegerNumberConverter implements Converter<Number, Integer> {

    @Override
    public Class<Number> sourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> targetType() {
        return Integer.class;
    }

    @Override
    public Number toSource(Integer val) {
        return val;
    }

    @Override
    public Integer toTarget(Number val) {
        // intValue truncates toward zero, so 3.9 becomes 3, and a Long beyond int range keeps only
        // its low 32 bits.
        return val.intValue();
    }

}
