package com.brilavia.common;

import com.brilavia.common.model.ModuleSettings;

/**
 * Implemented by the application, so that activities and the screensaver reach the module
 * settings it fills at start.
 */
public interface ApplicationInterface {
    ModuleSettings getModuleSettings();
}
