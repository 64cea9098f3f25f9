/*
 * Launching the app must run the manifest's application class, and that class must leave OneSignal
 * initialised. It must set the in-focus display option to Notification and turn on unsubscribing
 * when notifications are disabled.
 */
package com.onesignal

import com.draberio.app.ApplicationClass
import com.draberio.app.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** In OneSignal's package, to read what its init keeps package-private. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun oneSignalIsInitialisedAtStart() {
        Start.launch()
        assertTrue(RuntimeEnvironment.getApplication() is ApplicationClass)
        assertTrue(OneSignal.isInitDone())
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, OneSignal.currentInFocusDisplayOption())
        assertTrue(OneSignal.getCurrentOrNewInitBuilder().mUnsubscribeWhenNotificationsAreDisabled)
    }
}
