package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface RequestSender {

    RequestHandle send(
            URI requestUri, ResponseListener responseListener, List<Pair<String, String>> headers);
}
