/*
 * Registers the bootstrap library's default icon sets once, when the application process starts.
 */
package com.apps.total.clesystem

import android.app.Application

import com.beardedhen.androidbootstrap.TypefaceProvider

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        TypefaceProvider.registerDefaultIconSets()
    }

}
