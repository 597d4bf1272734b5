/*
 * Tests the light popup: a native ad loaded under native-key, shown in the popup's own layout and
 * styled by the options given on the unit. loadPopup loads it from a fresh activity and attaches a
 * listener that records shown, failed and dismiss. It then lets the caller act before show, shows
 * the popup, and runs 100 ms of main-looper time so the shown callback has landed.
 */
package droom.daro

import android.os.Looper
import android.view.View
import android.widget.TextView
import droom.daro.core.adunit.DaroLightPopupAdUnit
import droom.daro.core.listener.DaroLightPopupAdListener
import droom.daro.core.listener.DaroLightPopupAdLoaderListener
import droom.daro.core.model.DaroAdDisplayFailError
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroLightPopupAd
import droom.daro.core.model.DaroLightPopupAdOptions
import droom.daro.loader.DaroLightPopupAdImpl
import droom.daro.loader.DaroLightPopupAdLoader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LightPopupTest : SdkTest() {
    private val callbacks = mutableListOf<String>()
    /**
     * The title colour and close text are checked against the shown layout.
     */
    private val options = DaroLightPopupAdOptions(titleColor = 0xFF112233.toInt(), closeButtonText = "Skip")

    /**
     * beforeShow lets a test attach a paid event listener before show, so a paid event raised
     * while showing is not missed.
     */
    private fun loadPopup(beforeShow: (DaroLightPopupAd) -> Unit = {}): DaroLightPopupAd {
        val activity = startActivity()
        var popup: DaroLightPopupAd? = null
        DaroLightPopupAdLoader(activity, DaroLightPopupAdUnit("native-key", "popup", options)).apply {
            setListener(object : DaroLightPopupAdLoaderListener {
                override fun onAdLoadSuccess(ad: DaroLightPopupAd, adInfo: DaroAdInfo) { popup = ad }
            })
            load()
        }
        waitFor("light popup") { popup != null }
        popup!!.setListener(object : DaroLightPopupAdListener {
            override fun onShown(adInfo: DaroAdInfo) { callbacks += "shown" }
            override fun onFailedToShow(adInfo: DaroAdInfo, error: DaroAdDisplayFailError) { callbacks += "failed" }
            override fun onDismiss(adInfo: DaroAdInfo) { callbacks += "dismiss" }
        })
        beforeShow(popup!!)
        popup!!.show(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return popup!!
    }

    @Test
    fun thePopupShowsTheNativeAdInItsLayoutWithTheOptionsAndTheCloseButtonDismissesIt() {
        backend.feeRate = 0.1f
        assertTrue(initSdk())
        val paid = mutableListOf<Int>()
        val popup = loadPopup { it.setPaidEventListener { micros, _, _ -> paid += micros } }
        // The popup's inner view ad, whose view holds the inflated layout the assertions search.
        val view = (popup as DaroLightPopupAdImpl).viewAd.view
        assertEquals(listOf("shown"), callbacks)
        view.findViewById<TextView>(R.id.viewTitle).let {
            assertEquals("Title of med-native", it.text.toString())
            assertEquals(0xFF112233.toInt(), it.currentTextColor)
        }
        assertEquals("Skip", view.findViewById<TextView>(R.id.viewCloseBtnText).text.toString())

        // The close click plus 10 seconds of looper time must give exactly one dismiss, so the
        // self-close timer must not add a second one.
        view.findViewById<View>(R.id.viewButtonClose).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(listOf("shown", "dismiss"), callbacks)
        // one paid event of the view ad, less the fee once: 1005 -> 905
        assertEquals(listOf(905), paid)
    }

    @Test
    fun thePopupDismissesItselfAfterEightSeconds() {
        assertTrue(initSdk())
        loadPopup()
        // At 7.8 seconds the popup is still up; by 8.1 seconds it has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_800))
        assertEquals(listOf("shown"), callbacks)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(listOf("shown", "dismiss"), callbacks)
    }
}
