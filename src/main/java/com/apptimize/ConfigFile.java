package com.apptimize;

import java.util.Date;

/**
 * A stored config file: when it was last written and what it holds.
 */
class ConfigFile {
    private final Date date;
    private final String content;

    ConfigFile(Date date, String content) {
        // The Date is stored as given, not copied, so its owner can still change it.
        this.date = date;
        this.content = content;
    }

    Date getDate() {
        return date;
    }

    String getContent() {
        return content;
    }
}
