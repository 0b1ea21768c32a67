/*
 * Sends a call through to MethodHooks.invoke, boxing endTime as a Long and placing it right after
 * the function name, ahead of the eight parameters.
 */
package com.apptimize;

public class InvocationBridge {

    public static Object invokeWithTime(Object semanticFunctionName,
                                        long endTime,
                                        Object param1,
                                        Object param2,
                                        Object param3,
                                        Object param4,
                                        Object param5,
                                        Object param6,
                                        Object param7,
                                        Object param8) {
        // The order of the arguments must match what MethodHooks.invoke expects.
        return MethodHooks.invoke(semanticFunctionName,
                                Long.valueOf(endTime), param1, param2, param3, param4, param5, param6, param7, param8);
    }
}
