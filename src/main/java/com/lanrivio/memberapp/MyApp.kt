/*
 * Application subclass that publishes itself through the companion holder in onCreate and sets up
 * the database there. It lazily builds the login, permission and payment helpers and the default
 * preferences from that holder, so none of them may be read before onCreate has run.
 */
package com.lanrivio.memberapp

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.data.PermissionManager
import com.lanrivio.memberapp.database.AppDatabase
import com.lanrivio.memberapp.features.creditcard.PayHelper
import kotlin.properties.Delegates

class MyApp : Application() {
    companion object {
        var instance: MyApp by Delegates.notNull()

        @JvmName("get")
        fun getInstance(): MyApp = instance
    }

    val loginManager by lazy {
        LoginManager.getInstance(instance)
    }

    val permissionManager by lazy {
        PermissionManager.getInstance(instance)
    }

    val payHelper by lazy { PayHelper.getInstance(MyApp.instance) }

    val prefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(
            instance
        )
    }
    var db: AppDatabase by Delegates.notNull()


    override fun onCreate() {
        super.onCreate()
        // This must come before the db line and any lazy property access, because those read
        // instance, and Delegates.notNull throws while it is unset.
        instance = this
        db = AppDatabase.getInstance(instance)
    }
}
