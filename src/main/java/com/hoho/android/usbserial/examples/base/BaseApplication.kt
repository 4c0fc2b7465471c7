package com.hoho.android.usbserial.examples.base

import android.app.Application
import android.content.Context
import com.hoho.android.usbserial.examples.presenter.Presenter

class BaseApplication : Application() {

    /** The one Presenter, made with the application context on first use. */
    val presenter: Presenter by lazy { Presenter(applicationContext) }

    /** The radio module's own address. */
    var deviceAddress = ""

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun saveValueBySharedPreferences(key: String, value: String) {
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /** The stored value, or "" when nothing is stored. */
    fun getValueBySharedPreferences(key: String): String {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "") ?: ""
    }

    companion object {
        private const val PREFERENCES = "settings"
        private lateinit var instance: BaseApplication

        @JvmStatic
        fun getInstance(): BaseApplication = instance
    }
}
