/*
 * Holds the application Context for the process; init must run before get, or reading the lateinit
 * field throws.
 */
package ru.rennerio.app

import android.content.Context

object AppContextHolder {
    private lateinit var app: Context

    fun init(context: Context) {
        app = context.applicationContext
    }

    fun get(): Context = app
}
