/*
 * Sends log messages to logcat under one tag, splitting long messages into chunks, and can mirror
 * each printed piece into a capped text file in the app's files directory. writeLog hands a
 * message to the logcat interceptor, whose onLog chunks it and whose printLog writes each piece to
 * logcat. When file writing is on and the API level is O or later, printLog launches an IO
 * coroutine that holds fileLock around writeToFile. enableFileWriting sets the context and the
 * flag together, so writeToFile reads the lateinit context only after that call.
 */
package com.pelririx.android.stats.logging

import android.content.Context
import android.os.Build
import android.util.Log

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.io.path.readLines
import kotlin.io.path.writeLines
import kotlin.io.path.writeText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object StatsLogger {
    private const val TAG_CHAR_LIMIT = 23
    /**
     * Length in characters of each chunk that onLog prints.
     */
    private const val MESSAGE_CHAR_LIMIT = 3500

    private const val SYSTEM_PROP_NAME = "android.os.SystemProperties"
    private const val PELRIRIX_STATS_SYSTEM_PROP_KEY = "debug.com.pelririx.android.stats"

    private const val FILE_NAME = "stats-log.txt"
    /**
     * Number of log entries kept in the file, not counting its header line.
     */
    private const val MAX_FILE_LOG_LINES = 1000

    private lateinit var context: WeakReference<Context>
    private var fileWritingEnabled = false

    /** Lets one write at a time read, change and rewrite the file. */
    private val fileLock = Mutex()

    var enableFixedTagName = false

    /**
     * Reads the property through reflection on the static get method, so invoke takes null as its
     * receiver.
     */
    private fun getSystemStatsDebugProperty(): Boolean {
        var returnValue: String? = null
        try {
            val c: Class<*> = Class.forName(SYSTEM_PROP_NAME)
            val get: Method = c.getMethod("get", String::class.java)
            returnValue = get.invoke(null, PELRIRIX_STATS_SYSTEM_PROP_KEY) as String
        } catch (e: Exception) {
            loge(e) { e.message ?: "getSystemStatsDebugProperty: exception" }
        }
        // True for any non-empty value; false for an empty value, null, or a failed lookup.
        return !returnValue.isNullOrEmpty()
    }

    private suspend fun writeToFile(tag: String, message: String) {
        if (!fileWritingEnabled) {
            Log.w("writeToFile", "Filewriting not enabled")
            return
        }

        context.get()?.also {
            val date = Date(System.currentTimeMillis())
            // Built per call: SimpleDateFormat is not thread-safe and writes run on Dispatchers.IO.
            val df: DateFormat = SimpleDateFormat("dd/MM-yyyy HH:mm:ss:SSS", Locale.ENGLISH)
            val dateString = df.format(date)
            try {
                val fileName = Paths.get("${it.filesDir}/$FILE_NAME")
                val logLine = "$dateString; Tag: $tag; Message: $message\n"
                if (!Files.exists(fileName)) {
                    fileName.writeText("line-index=1\n", Charsets.UTF_8, StandardOpenOption.CREATE)
                }
                val all = fileName.readLines()
                val mutableAll = all.toMutableList()
                if (mutableAll.size > MAX_FILE_LOG_LINES) {
                    // Once the file is full, the first line holds the index of the next line to overwrite
                    try {
                        // Takes the number after the last '=' in the header.
                        val indexString = all[0].split("=").last()
                        val key = indexString.toInt()
                        mutableAll[key] = logLine.removeSuffix("\n")
                        mutableAll[0] = "line-index=${key.nextIndex()}"
                        // Keeps only the header plus MAX_FILE_LOG_LINES entries.
                        val sub = mutableAll.subList(0, MAX_FILE_LOG_LINES + 1)
                        Log.d("TAG", "writeToFile: List size ${sub.size}")
                        fileName.writeLines(sub, Charsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // Appends one line, which ends in a newline.
                    fileName.writeText(logLine, Charsets.UTF_8, StandardOpenOption.APPEND)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } ?: Log.w("writeToFile", "Context is null")
    }

    /**
     * Wraps the overwrite position: 5 gives 6, and 1000 gives 1, skipping the header at 0.
     */
    private fun Int.nextIndex(): Int {
        return if (this < MAX_FILE_LOG_LINES) {
            this + 1
        } else {
            1
        }
    }

    /**
     * A WeakReference does not keep the Context alive; once it is cleared, writeToFile only warns.
     */
    fun enableFileWriting(ctx: Context, fileWritingEnabled: Boolean) {
        context = WeakReference(ctx)
        this.fileWritingEnabled = fileWritingEnabled
    }

    /**
     * Performs the reflective property lookup again on every call.
     */
    fun isDebugEnabled(): Boolean {
        return getSystemStatsDebugProperty()
    }

    private val logcatLogger = object : LogInterceptor {
        private fun printLog(priority: Int, tag: String, message: String, error: Throwable?) {
            when (priority) {
                Log.VERBOSE -> Log.v(tag, message, error)
                Log.DEBUG -> Log.d(tag, message, error)
                Log.INFO -> Log.i(tag, message, error)
                Log.WARN -> Log.w(tag, message, error)
                Log.ERROR -> Log.e(tag, message, error)
            }
            // The file mirror uses java.nio.file, which is available only from API level O.
            if (fileWritingEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CoroutineScope(Dispatchers.IO).launch {
                    fileLock.withLock { writeToFile(tag, message) }
                }
            }
        }

        override fun onLog(priority: Int, tag: String, message: String, error: Throwable?) {
            val msgLength = message.length
            if (msgLength > MESSAGE_CHAR_LIMIT) {
                // An 8000-character message gives repeat 2, so chunks 0 to 2 cover 0–3500,
                // 3500–7000 and 7000 to the end.
                val repeat = msgLength / MESSAGE_CHAR_LIMIT
                (0..repeat).forEach { i ->
                    val sb = StringBuilder()
                    // repeat is the last chunk's index, so three chunks read "of 2".
                    sb.append("chunk $i of $repeat: ")
                    val max = (i + 1) * MESSAGE_CHAR_LIMIT
                    if (i != 0) sb.append("\n")
                    if (max >= msgLength) {
                        sb.append(message.substring(i * MESSAGE_CHAR_LIMIT))
                    } else {
                        sb.append(message.substring(i * MESSAGE_CHAR_LIMIT, max))
                    }
                    sb.append("\n")
                    printLog(priority, tag, sb.toString(), error)
                }
                return
            }
            // Messages of at most MESSAGE_CHAR_LIMIT characters go out as one piece.
            printLog(priority, tag, message, error)
        }
    }

    fun writeLog(priority: Int, message: String, error: Throwable? = null) {
        // Every message is logged under SDK_LOG_TAG.
        logcatLogger.onLog(priority, SDK_LOG_TAG, message, error)
    }

    interface LogInterceptor {
        fun onLog(priority: Int, tag: String, message: String, error: Throwable? = null)
    }
}
