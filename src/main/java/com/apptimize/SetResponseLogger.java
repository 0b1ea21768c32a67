/*
 * Turns the outcome of a request that yields a set of strings into a log line and a call on the
 * originating SetRequest's callback. On success, onLoaded receives the request URL and the decoded
 * set. Abort, HTTP failure and error all report only the URL through onError; they differ just in
 * the message and the log level used. The message table is built once, in the static initialiser.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

class SetResponseLogger implements ResponseHandler<Set<String>> {
    /**
     * Supplies both the URL that each outcome reports and the callback that receives it.
     */
    final SetRequest request;

    SetResponseLogger(SetRequest request) {
        this.request = request;
    }

    /**
     * Six log fragments, filled in order by the static initialiser below.
     */
    private static final String[] messages;

    static {
        // Each pass of the outer loop converts one string to a char array, runs the character
        // transform over it, interns the result and stores it at index. The step switch then
        // advances index and step, and the last step assigns the filled table to messages.
        String[] table = new String[6];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key cycles with the position modulo 5 and is XORed into the
                        // character in place.
                        switch (pos % 5) {
                            case 0:
                                key = 96;
                                break;
                            case 1:
                                key = 20;
                                break;
                            case 2:
                                key = 127;
                                break;
                            case 3:
                                key = 53;
                                break;
                            default:
                                key = 116;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    phase = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String decoded = new String(buffer).intern();
                    int at = end;
                    // Step begins at -1, so the default branch fills slot 0. Steps 0 to 3 fill
                    // slots 1 to 4, and step 4 fills slot 5 and publishes the table.
                    switch (step) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = decoded;
                            target = table;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = decoded;
                            messages = table;
                            break outer;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }

    @Override
    public void onAbort() {
        Logger.logInfo(LogTags.TAG, messages[0]);
        this.request.callback.onError(this.request.url);
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        Logger.logInfoForced(LogTags.TAG, messages[1]);
        this.request.callback.onError(this.request.url);
    }

    @Override
    public void onSuccess(Set<String> decoded, HttpURLConnection connection) {
        Logger.logInfoForced(LogTags.TAG, messages[2]);
        Logger.logDebugForced(LogTags.TAG, messages[4] + this.request.url + messages[3] + decoded.toString());
        this.request.callback.onLoaded(this.request.url, decoded);
    }

    @Override
    public void onError() {
        Logger.logErrorForced(LogTags.TAG, messages[5]);
        this.request.callback.onError(this.request.url);
    }
}
