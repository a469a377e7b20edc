package com.mileria.kassa

import by.calrimex.titansdk.MileRia
import androidx.fragment.app.FragmentActivity
import com.mileria.kassa.ui.api.SdkApi
import example.sdkcaller.SdkCallerActivity
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers

/**
 * The SDK jobs: another app (example.sdkcaller.SdkCallerActivity) calls the Kassa through the
 * titansdk client or by intent. Android starts the SdkApi it asks for, SdkApi serves the call on
 * the Kassa's screens, its answer comes back to the caller.
 */
abstract class SdkJobs : ShiftJobs() {
    protected lateinit var caller: SdkCallerActivity
    private var sdk: ActivityController<SdkApi>? = null
    private var forResult: ShadowActivity.IntentForResult? = null

    /**
     * While SdkApi is being served its screen is in front; otherwise it is the Kassa's own
     * activity.
     */
    override val front: FragmentActivity get() = sdk?.get() ?: activity

    @Before
    fun startCaller() {
        newClientProcess()
        // the Kassa's own screen is in the background while another app is in front
        controller.pause().stop()
        caller = Robolectric.buildActivity(SdkCallerActivity::class.java).setup().get()
    }

    /** Android starting the SdkApi the caller asked for. */
    protected fun serve(): SdkApi {
        // startActivity is startActivityForResult with no request code
        forResult = shadowOf(caller).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }
        // The started intent is taken from the plain list; an error here means the call started no
        // activity.
        val intent = shadowOf(caller).nextStartedActivity ?: error("the caller started nothing")
        sdk = Robolectric.buildActivity(SdkApi::class.java, intent).setup()
        // Lets SdkApi finish the work it posts while starting.
        idle()
        return sdk!!.get()
    }

    /** The next answer the caller gets, the print jobs of the call run on the way. */
    protected inline fun <reified T> answer(): T = nextAnswer() as T

    protected fun nextAnswer(): Any {
        // Print jobs are run inside the wait, because some answers come only once their paper is
        // printed.
        waitFor("the caller's answer", 30) {
            runPrintJobs()
            // Once SdkApi finishes, its result goes back to the caller only if it was started for
            // a result. It is then torn down, so the next serve starts a fresh one.
            sdk?.get()?.takeIf { it.isFinishing }?.let { served ->
                forResult?.let { shadowOf(caller).receiveResult(it.intent, shadowOf(served).resultCode, shadowOf(served).resultIntent) }
                sdk!!.pause().stop().destroy()
                sdk = null
            }
            caller.answers.isNotEmpty()
        }
        // Answers are taken in the order they came.
        return caller.answers.removeAt(0)
    }

    /** init, then a session opened with the PIN for this cashier. */
    protected fun session(cashier: String = "Иванова") {
        caller.init()
        // The init answer is taken off the queue, so the next answer read is the session's.
        nextAnswer()
        caller.open(cashier)
        serve()
        enterPin()
        nextAnswer()
    }

    companion object {
        /** The client keeps its state in statics: the caller's new process starts it afresh. */
        fun newClientProcess() {
            for ((name, value) in listOf("isInited" to false, "isOpened" to false, "cashier" to ""))
                ReflectionHelpers.setStaticField(MileRia::class.java, name, value)
            // The shared intent's extras are cleared too, or a previous call's extras would ride
            // along.
            MileRia.intent.replaceExtras(null as android.os.Bundle?)
        }
    }
}
