package com.brilavia.common.model;

import com.brilavia.common.Logger;

import java.io.File;

/**
 * Settings of the screensaver module, filled by the application at start.
 */
public class ModuleSettings {
    public String defaultUrl;
    public String[] timeOutOptions;
    public String[] timeOutValues;
    public String xmlUrl;
    public String dateFormat;
    public String defaultTimeOut;
    public int defaultDrawable;
    public File filesDir;
    public boolean quizMode;
    /**
     * Time of the last download in milliseconds, 0 when the feed is to be downloaded again.
     */
    public long downloadDate;
    public Logger logger = new Logger();

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public int getDefaultDrawable() {
        return defaultDrawable;
    }

    public boolean isQuizMode() {
        return quizMode;
    }
}
