package com.apptimize;

public class ProviderFactory {

    public static Provider create(){
        return new DefaultProvider();
    }
}
