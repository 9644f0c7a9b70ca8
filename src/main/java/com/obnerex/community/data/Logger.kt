/*
 * A minimal info, warning and error logger and its Android implementation, which writes each
 * message to logcat under the tag given at construction.
 */
package com.obnerex.community.data

import android.util.Log

interface Logger {
    fun i(message: String, throwable: Throwable? = null)
    fun w(message: String)
    fun e(message: String)
}

class AndroidLogger(private val tag: String) : Logger {
    override fun i(message: String, throwable: Throwable?) {
        Log.i(tag, message, throwable)
    }

    override fun w(message: String) {
        Log.w(tag, message)
    }

    override fun e(message: String) {
        Log.e(tag, message)
    }
}
