package app.logging

import android.util.Log

/** Joins a message's parts and logs failures under the caller's tag. */
object ErrorLogger {
    @JvmStatic
    fun buildMessage(prefix: String, message: String?, suffix: String): String = prefix + message + suffix

    @JvmStatic
    fun codeMessage(code: Int, prefix: String): String = prefix + code

    @JvmStatic
    fun codeMessageWithSuffix(code: Int, prefix: String, suffix: String): String = prefix + code + suffix

    @JvmStatic
    fun logMessage(prefix: String, message: String?, tag: String) {
        Log.w(tag, prefix + message)
    }
}
