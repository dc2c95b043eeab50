package com.galrelix.bigo

import android.app.Application
import com.galrelix.bigo.auth.Auth
import com.google.firebase.FirebaseApp

/**
 * Gives Auth its context and starts FirebaseApp (library manifests are not merged, so Firebase's
 * own init provider does not run).
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Auth.context = this
        FirebaseApp.initializeApp(this)
    }
}
