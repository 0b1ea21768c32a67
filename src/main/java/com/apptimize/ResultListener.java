/*
 * Callback interface that receives an int, a Scope, a ConfigSnapshot and a map from integers to
 * integers.
 */
package com.apptimize;

import java.util.Map;

public interface ResultListener
{

    public abstract void onResult(int i, Scope scope, ConfigSnapshot configSnapshot, Map<Integer, Integer> map);
}
