package com.lanrivio.memberapp.features.main

import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.resetAppSingletons
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity as Android does (the manifest's providers first, Firebase's among them) and
 * keeps its controller, so a test can pause and resume it; [seen] marks the teaching pages seen.
 */
fun AppDriver.startShell(seen: Boolean = true): ActivityController<MainActivity> {
    resetAppSingletons()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lanrivio.memberapp.androidx-startup")
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.lanrivio.memberapp.firebaseinitprovider")
    if (seen) {
        MyApp.instance.loginManager.isTeachingPageShow = true
        MyApp.instance.loginManager.isOrderPageShow = true
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    activity = controller.get()
    settle()
    return controller
}
