package com.apptimize;

public interface ActionFactory {
    Callback2 resolve(ActionArgs args);
}
