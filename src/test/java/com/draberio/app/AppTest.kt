/*
 * Robolectric tests that start the app as the launcher does and check its main flows: the splash
 * hand-off, the storage permission prompt and its logged answers, the buttons that open the in-app
 * browser or warn when offline, and the chat button's fallbacks. Each test gets its main screen
 * from main() and sets connectivity with network() before clicking. It reads each result through
 * click(), which pops the next started intent from the activity's queue, so intents must be read
 * in the order they were started.
 */
package com.draberio.app

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Gives the active network the one transport: Wi-Fi, cellular, Bluetooth, ... */
fun network(transport: Int) {
    // Replaces the capabilities of the network that the shadow manager reports as active, so the
    // app's connectivity check sees only this one transport; a later call swaps the transport
    // rather than adding to it.
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app; answers MainActivity with the permission request already taken off. */
    private fun main(): Activity = Start.launch().also { shadowOf(it).nextStartedActivity }

    /**
     * Answers null when the click started nothing; an intent left unread by an earlier step would
     * be returned here instead, which is why main() drains the permission request first.
     */
    private fun click(activity: Activity, id: Int): Intent? {
        activity.findViewById<android.view.View>(id).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun splashOpensMainActivityAndFinishes() {
        val splash = Start.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(splash is SplashScreen)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun storagePermissionIsAskedWhenMissingAndTheAnswerLogged() {
        val activity = main()
        // The started intent was already taken by main(), but the shadow still records the last
        // permission request, made with code 101 for this one permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        // The activity prints each answer to standard output, so System.out is swapped for a
        // buffer and restored in finally even if a callback throws.
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            val permissions = arrayOf(WRITE_EXTERNAL_STORAGE)
            activity.onRequestPermissionsResult(101, permissions, intArrayOf(PERMISSION_GRANTED))
            activity.onRequestPermissionsResult(101, permissions, intArrayOf(PERMISSION_DENIED))
            // An empty result, as Android sends when a request is interrupted, must be logged as
            // denied instead of failing on the empty arrays.
            activity.onRequestPermissionsResult(101, arrayOf(), intArrayOf())
        } finally {
            System.setOut(console)
        }
        // The outcome is the fourth space-separated word of each non-empty printed line.
        assertEquals(listOf("granted", "denied", "denied"),
            out.toString().lines().filter { it.isNotEmpty() }.map { it.split(" ")[3] })

        // Once the permission is held, a fresh launch must not ask again, so no request is
        // recorded.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        assertNull(shadowOf(Start.launch()).lastRequestedPermission)
    }

    @Test
    fun websiteButtonsOpenWebsiteWhenOnline() {
        val activity = main()
        val pages = mapOf(R.id.button_main_website to "https://www.utility.example/",
            R.id.button_virtual_office to "https://oficinavirtual.utility.example/#/",
            R.id.button_virtual_store to "https://tienda.example/")
        // Wi-Fi, cellular and Ethernet each count as online; under each, every button must start
        // Website with its page in the "url" extra.
        for (transport in listOf(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET)) {
            network(transport)
            for ((button, url) in pages) {
                val intent = click(activity, button)!!
                assertEquals(Website::class.java.name, intent.component!!.className)
                assertEquals(url, intent.getStringExtra("url"))
            }
        }
    }

    @Test
    fun offlineShowsAnAlertThatOnlyDismisses() {
        val activity = main()
        // A network whose only transport is Bluetooth counts as offline, so the click starts
        // nothing and shows the alert.
        network(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        assertNull(click(activity, R.id.button_virtual_office))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("¡No hay conexión a internet!", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work queued on the main thread by the button click before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun messengerOpensTheChatOrTheStoreListing() {
        val activity = main()
        // With no chat package installed, the button opens the listing through a market: URI aimed
        // at the store package.
        val store = click(activity, R.id.button_fb_messenger)!!
        assertEquals("market://details?id=com.facebook.orca", store.dataString)
        assertEquals("com.android.vending", store.`package`)

        // Without the store app, the same listing opens over https.
        val https = "https://play.google.com/store/apps/details?id=com.facebook.orca"
        // Checked activities make starting an intent that nothing resolves throw, as on a device
        // without the store app; only the https listing is given a resolver, so that fallback is
        // the one started.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(https)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertEquals(https, click(activity, R.id.button_fb_messenger)!!.dataString)
        shadowOf(app).checkActivities(false)

        // Either chat package alone is enough to open the chat URI; each is deleted after its
        // round so the next round sees only the other.
        for (messenger in listOf("com.facebook.mlite", "com.facebook.orca")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = messenger })
            val chat = click(activity, R.id.button_fb_messenger)!!
            assertEquals("fb-messenger://user/000000000000000/", chat.dataString)
            shadowOf(app.packageManager).deletePackage(messenger)
        }
    }
}
