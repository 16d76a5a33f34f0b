/*
 * Filters messages and writes them to Android's Log, tagging each with the time and the caller's
 * file, method and line. A message passes when logLevel is at or below its severity. init should
 * run first: it reads BuildConfig.DEBUG by reflection and resets the level to ERROR in release
 * builds.
 */
package de.wellavel.relight.utils

import android.app.Application
import android.content.Context
import android.util.Log
import java.util.Date

    object Logging {
        private val FAILED = "Failed."

        /**
         * This is the shared threshold for every check below. It is public, so callers may set it;
         * for example, Log.DEBUG lets debug, info, warn and error print.
         */
        var logLevel = Log.ERROR
        private var application: Application? = null

        fun init(application: Application) {
            this.application = application
            val defaultLogLevel = Log.ERROR

            // In debug mode the current value is kept, so the level drops below ERROR only when a
            // caller assigns it.
            logLevel =
                if (hasProjectDebugMode(application)) {
                    logLevel
                } else {
                    defaultLogLevel // default log level for release
                }
        }

        fun hasVerboseLevel(): Boolean {
            return logLevel <= Log.VERBOSE
        }

        fun hasDebugLogLevel(): Boolean {
            return logLevel <= Log.DEBUG
        }

        fun hasInfoLogLevel(): Boolean {
            return logLevel <= Log.INFO
        }

        fun hasWarnLogLevel(): Boolean {
            return logLevel <= Log.WARN
        }

        fun hasErrorLogLevel(): Boolean {
            return logLevel <= Log.ERROR
        }

        fun verbose(message: String?) {
            if (hasVerboseLevel()) {
                Log.v(obtainPrefix(), message)
            }
        }

        fun debug(message: String?) {
            if (hasDebugLogLevel()) {
                Log.d(obtainPrefix(), message)
            }
        }

        fun info(message: String?) {
            if (hasInfoLogLevel()) {
                Log.i(obtainPrefix(), message)
            }
        }

        fun warn(message: String?) {
            if (hasWarnLogLevel()) {
                Log.w(obtainPrefix(), message)
            }
        }

        fun error(message: String?) {
            if (hasErrorLogLevel()) {
                Log.e(obtainPrefix(), message)
            }
        }

        fun failed() {
            if (hasErrorLogLevel()) {
                Log.e(obtainPrefix(), FAILED)
            }
        }

        fun hasProjectDebugMode(context: Context): Boolean {
            val result = obtainBuildConfigValue(context, "DEBUG")
            // A missing BuildConfig class or field gives null, so an unknown build counts as
            // debug.
            return if (result is Boolean) result else true // default for debugging
        }

        /**
         * get Field from BuildConfig by name
         *
         * @return the value of the field, contained in BuildConfig
         */
        fun obtainBuildConfigValue(
            context: Context,
            fieldName: String?,
        ): Any? {
            try {
                // The class name is built from the runtime package name. If no such class exists,
                // the catch below applies and null is returned.
                val clazz = Class.forName(context.packageName + ".BuildConfig")
                val field = clazz.getField(fieldName)
                return field.get(null)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }

            // failure
            return null
        }

        /**
         * @return [BLE_RGB time fileName:methodName:lineNumber] string
         */
        private fun obtainPrefix(): String {
            // The prefix is passed as the Log tag, so the tag carries the time and call site
            // instead of a fixed string.
            return "[BLE_RGB " + obtainTimeString() + " " + obtainLogCallInfo() + "] "
        }

        /**
         * @return date.toString()
         */
        private fun obtainTimeString(): String {
            val date = Date()
            return date.toString()
        }

        /**
         * @return [MainActivity.java:onCreate:55] string
         */
        private fun obtainLogCallInfo(): String {
            val currentThread = Thread.currentThread()
            val stackTraceElement = currentThread.stackTrace
            // A stack this shallow has no caller frame at index 5, so the call info stays empty.
            if (stackTraceElement.size < 6) {
                return ""
            }
            // On Android, frames 0 to 4 are the stack-trace calls, this method, obtainPrefix and
            // the level method such as debug, so index 5 is the code that called Logging.
            val callInfo = stackTraceElement[5]
            val fileName = callInfo.fileName
            val methodName = callInfo.methodName
            val lineNumber = callInfo.lineNumber
            return "$fileName:$methodName:$lineNumber"
        }
    }
