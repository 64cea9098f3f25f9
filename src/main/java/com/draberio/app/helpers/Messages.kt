/*
 * Shows a simple alert dialog with the given message and one positive button whose empty listener
 * means a tap just dismisses it.
 */
package com.draberio.app.helpers

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

class Messages {
  companion object {
     fun showAlert(message: String, context: Context) {
      val builder = AlertDialog.Builder(context)
      builder.setMessage(message)
      builder.setPositiveButton(android.R.string.yes,
              DialogInterface.OnClickListener { _, _ ->

              })
      builder.show()
    }
  }
}
