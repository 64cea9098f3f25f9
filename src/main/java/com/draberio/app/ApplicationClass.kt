/*
 * Configures OneSignal in Application.onCreate so in-focus pushes show as system notifications and
 * the device unsubscribes when notifications are disabled.
 */
package com.draberio.app

import android.app.Application
import com.onesignal.OneSignal

class ApplicationClass: Application() {

    override fun onCreate() {
        super.onCreate()
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
    }
}
