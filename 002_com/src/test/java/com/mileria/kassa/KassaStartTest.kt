package com.mileria.kassa

import com.mileria.kassa.ui.pin.PinCodeFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stubs.screen.Screen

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
        // MainActivity has to open on the PIN screen; the screenshot is taken only once this
        // holds, so the PNG always shows that screen.
        assertTrue(screen is PinCodeFragment)
        Screen.show(activity.window.decorView, "kassa")
    }
}
