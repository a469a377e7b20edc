package com.mileria.kassa

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mileria.kassa.ui.pin.PinCodeFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The Kassa start: Robolectric plays the host. The CKO app is installed beside the Kassa on the token
 * stand-in, the fiscal and NTP servers run on loopback (KassaJobs), the real MileRiaApplication is
 * created, MainActivity is launched and shows the PIN screen (a PNG in target/starts/kassa.png, the
 * texts on stdout).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KassaStartTest : KassaJobs() {

    @Test
    fun start() {
        assertTrue(screen is PinCodeFragment)
        show(activity.window.decorView, "kassa")
    }

    private fun show(root: View, name: String) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/starts/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
        texts(root).forEach { println("text: $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
