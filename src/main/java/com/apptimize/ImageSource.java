package com.apptimize;

/**
 * A part that follows the editor session: started, stopped and flushed with it.
 */
interface ImageSource {
    void start();

    void stop();

    void flush();

    long getTimestamp();
}
