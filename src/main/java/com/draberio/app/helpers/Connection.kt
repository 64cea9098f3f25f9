/*
 * Reports whether the active network runs over WiFi, cellular or Ethernet, through a stateless
 * companion function that reaches the connectivity service via the given Context. From API 23 it
 * reads the active network's capabilities; older versions compare the legacy active network type,
 * which covers only WiFi and mobile.
 */
package com.draberio.app.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

class Connection {
  companion object {
    /**
     * Checks if a WiFi, Mobile Data or Ethernet connection is established
     */
    fun isInternetAvailable(context: Context): Boolean {

      var result = false
      val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
              as ConnectivityManager?
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        result = if (connectivityManager != null) {
          // A missing active network or capabilities object makes each transport check fall back
          // to false.
          val networkCaps = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

          (networkCaps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false) ||
                  (networkCaps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false) ||
                  (networkCaps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ?: false)
        } else{
          false

        }
      } else if (connectivityManager != null) {
        // No active network leaves result false.
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null) {
          result = (
                  (networkInfo.type == ConnectivityManager.TYPE_WIFI) ||
                          (networkInfo.type == ConnectivityManager.TYPE_MOBILE)
                  )
        }
      } else {
        result = false
      }
      return result
    }
  }
}
