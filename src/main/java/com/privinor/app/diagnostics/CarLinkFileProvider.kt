package com.privinor.app.diagnostics

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Subclass of the SDK's [FileProvider] under its own authority, used to share diagnostics files
 * through the system chooser.
 */
class CarLinkFileProvider : FileProvider() {

    companion object {
        /** Name of the directory that shared files are placed in. */
        const val SHARED_DIR = "shared"

        /** The authority this provider is registered under, as passed to [FileProvider.getUriForFile]. */
        fun authority(context: Context): String = "${context.packageName}.carlink.files"

        /**
         * Shares a plain-text file through the system chooser titled [chooserTitle]; does nothing
         * if the chooser can't be started.
         */
        fun shareText(
            context: Context,
            file: File,
            subject: String,
            chooserTitle: String,
        ) {
            // This throws IllegalArgumentException if the file lies outside the paths configured
            // for this authority. It is not caught here.
            val uri = FileProvider.getUriForFile(context, authority(context), file)
            val send =
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Put the URI in ClipData too so the read grant reaches the app picked in the chooser.
            send.clipData = ClipData.newRawUri(subject, uri)
            val chooser = Intent.createChooser(send, chooserTitle)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Exceptions such as ActivityNotFoundException are swallowed, so the caller gets no
            // signal.
            runCatching { context.startActivity(chooser) }
            // Failures to start the chooser are ignored.
        }
    }
}
