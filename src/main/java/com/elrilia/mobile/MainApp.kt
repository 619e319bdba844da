/*
 * Application subclass whose onCreate only calls the superclass, adding no setup.
 */
package com.elrilia.mobile

import android.app.Application

class MainApp : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
