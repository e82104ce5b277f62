package com.lanrivio.memberapp.features.main

import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity as Android does (the manifest's providers first, Firebase's among them) and
 * keeps its controller, so a test can pause and resume it; [seen] marks the teaching pages seen.
 */
fun AppDriver.startShell(seen: Boolean = true): ActivityController<MainActivity> {
    freshProcess()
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

/**
 * Robolectric keeps the app's singletons between tests in one JVM; a test's app starts as a new
 * process does, without the last test's login manager, order or review state.
 */
fun freshProcess() {
    fun clear(owner: Class<*>, vararg names: String) = names.forEach { name ->
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    clear(com.lanrivio.memberapp.data.LoginManager::class.java, "instance")
    clear(com.lanrivio.memberapp.util.ReviewUtil::class.java, "instance", "reviewReceiver")
    com.lanrivio.memberapp.data.StaticData.clearOrder()
    com.lanrivio.memberapp.features.order.OrderFragment.IS_GO_TO_HISTORY = false
    com.lanrivio.memberapp.features.order.OrderFragment.IS_GO_TO_BACK = false
}
