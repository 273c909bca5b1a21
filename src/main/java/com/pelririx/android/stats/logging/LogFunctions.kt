/*
 * Forwards the SDK's log calls to StatsLogger, building each message lazily through the lambda, so
 * debug, verbose and info text is produced only while the debug system property is set.
 */
@file:JvmName("StatsLoggerKt")

package com.pelririx.android.stats.logging

import android.util.Log

internal const val SDK_LOG_TAG = "Pelririx"

internal fun logd(e: Throwable? = null, m: () -> String) {
    if (StatsLogger.isDebugEnabled()) {
        StatsLogger.writeLog(Log.DEBUG, m(), e)
    }
}

internal fun logv(e: Throwable? = null, m: () -> String) {
    if (StatsLogger.isDebugEnabled()) {
        StatsLogger.writeLog(Log.VERBOSE, m(), e)
    }
}

internal fun logi(e: Throwable? = null, m: () -> String) {
    if (StatsLogger.isDebugEnabled()) {
        StatsLogger.writeLog(Log.INFO, m(), e)
    }
}

/**
 * Warnings and errors skip the debug check and are written on every call.
 */
internal fun logw(e: Throwable? = null, m: () -> String) {
    StatsLogger.writeLog(Log.WARN, m(), e)
}

internal fun loge(e: Throwable? = null, m: () -> String) {
    StatsLogger.writeLog(Log.ERROR, m(), e)
}
