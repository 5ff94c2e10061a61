package com.brilavia.common

import android.util.Log

/**
 * Logs the module's messages through android.util.Log.
 */
class Logger {
    fun logDebug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}
