/*
 * Landing screen whose four image buttons send the user out of the app: three open fixed sites in
 * the Website activity through a "url" extra, and one opens a messaging deep link or a store page.
 * Website opens only when Connection.isInternetAvailable reports true; otherwise Messages shows an
 * alert. Every creation also requests external storage write access if it is not granted yet, and
 * the result handler only prints the outcome.
 */
package com.draberio.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.draberio.app.helpers.Connection
import com.draberio.app.helpers.Messages

class MainActivity: AppCompatActivity() {
    private val draberioMainWebsite = "https://www.utility.example/"
    private val draberioVirtualOfficeWebsite = "https://oficinavirtual.utility.example/#/"
    private val draberioStoreWebsite = "https://tienda.example/"
    /**
     * Request code that links makeRequest to the matching branch in onRequestPermissionsResult;
     * results with any other code skip that branch.
     */
    private val writeRequestCode = 101


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<ImageButton>(R.id.button_main_website).setOnClickListener {
            openWebsite(draberioMainWebsite)
        }
        findViewById<ImageButton>(R.id.button_virtual_office).setOnClickListener {
            openWebsite(draberioVirtualOfficeWebsite)
        }
        findViewById<ImageButton>(R.id.button_virtual_store).setOnClickListener {
            openWebsite(draberioStoreWebsite)
        }
        findViewById<ImageButton>(R.id.button_fb_messenger).setOnClickListener {
            this.openFacebookMessenger()
        }

        this.setupPermissions()
    }

    /**
     * Deep-links when either the full or the lite package is installed; the ACTION_VIEW intent
     * names no package, so the system resolves the fb-messenger scheme. Otherwise the user goes to
     * the store listing of the full package.
     */
    private fun openFacebookMessenger() {
        Log.i("TAG","open_fb_mssgr")
        val packageNameMessenger = "com.facebook.orca"
        val packageNameMessengerLite = "com.facebook.mlite"
        val messengerInstalled = isPackageInstalled(packageNameMessenger)
        val messengerLiteInstalled = isPackageInstalled(packageNameMessengerLite)
        if (messengerInstalled || messengerLiteInstalled) {
            Log.i("TAG", "open_fb_mssgr_TRUE")
            val uri = Uri.parse("fb-messenger://user/000000000000000/")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } else {
            this.openPlayStore()
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, so catching that
     * exception produces the false result.
     */
    private fun isPackageInstalled(packagename: String): Boolean {
        return try {
            this.packageManager.getPackageInfo(packagename, 0)
            Log.i("TAG", "TRUE")
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.i("TAG", "FALSE")
            false
        }
    }

    private fun openPlayStore() {
        Log.i("TAG", "open_playstore")
        // First tries the market: URI pinned to the store package; if that app is missing,
        // startActivity throws and the catch opens the same listing as an https URL.
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.facebook.orca")
            )
            intent.setPackage("com.android.vending")
            startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca")
            ))
        }
    }




    private fun openWebsite(url: String) {
        // Website reads the URL from the "url" key in its onCreate.
        if (Connection.isInternetAvailable(this)) {
            val intent = Intent(this, Website::class.java)
            intent.putExtra("url", url)
            startActivity(intent)
        } else {
            Messages.showAlert("¡No hay conexión a internet!", this)
        }
    }

    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The request runs only when the permission is not granted, so it is asked again on each
        // onCreate until granted.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            makeRequest()
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            writeRequestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            writeRequestCode -> {
                // An empty grantResults, as after an interrupted request, counts as denied.
                if ((grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    println("Permission has been denied by user")
                } else {
                    println("Permission has been granted by user")
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
