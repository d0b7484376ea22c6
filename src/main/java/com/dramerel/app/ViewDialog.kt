/*
 * Wraps one non-cancelable dialog with a bare spinner on a transparent background, created once
 * per ViewDialog and reused for each show and hide.
 */
package com.dramerel.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/** The progress dialog shown while a request is under way. */
class ViewDialog(private val activity: Activity) {
    private val dialog = Dialog(activity).apply {
        setCancelable(false)
        setContentView(ProgressBar(activity))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun showDialog() {
        // Nothing is shown once the activity is finishing.
        if (!activity.isFinishing) dialog.show()
    }

    fun hideDialog() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
