/*
 * Copies the bundled font asset once into the app's external files directory and stores the copy's
 * absolute path in settings. The companion property creates a new SettingsKeeper on every get and
 * set.
 */
package com.mileria.kassa.helper

import android.content.Context
import com.mileria.kassa.domain.SettingsKeeper
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FontHelper(val context: Context) {
    fun initialaize() {
        val writetofile = File(context.getExternalFilesDir(null), defaultFont)
        // The path is saved before copying, so it is saved even when the file already exists or
        // the copy fails.
        defaultFontFile = writetofile.absolutePath

        try {
            // An existing file is never overwritten, so a changed asset is not copied again.
            if (!writetofile.exists()) {
                val font: InputStream? = context.resources?.assets?.open(defaultFont)
                val fos = FileOutputStream(writetofile)

                var input = font!!

                var buffer = ByteArray(input.available())
                var count = input.read(buffer)

                // Chunks are written until read returns -1 at the end of the stream.
                while (count > 0) {
                    fos.write(buffer, 0, count)
                    count = input.read(buffer)
                }

                input.close()
                fos.close()
            }
        } catch (e: Exception) {
            // Failures are only printed, and the caller gets no signal.
            e.printStackTrace()
        }
    }

    companion object {
        const val defaultFont = "consolamono.ttf";

        var defaultFontFile: String
            get() {
                return SettingsKeeper().defaultFontFile
            }

            set(value) {
                SettingsKeeper().defaultFontFile = value
            }
    }
}
