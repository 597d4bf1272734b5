/*
 * Checks that `DaroNativeAdBinder.fromTemplate` colours each template's views with the colours
 * passed in. Every argument has a distinct value, so a colour put into the wrong slot shows up.
 */
package droom.daro

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import droom.daro.core.model.DaroNativeAdBinder
import droom.daro.core.model.nativetemplate.DaroNativeAdTemplate
import org.junit.Assert.assertEquals
import org.junit.Test

class NativeAdTemplateTest : SdkTest() {
    /**
     * The cast throws if the container's background is not a ColorDrawable, and that fails the
     * test.
     */
    private fun background(binder: DaroNativeAdBinder) =
        (binder.view.findViewById<android.view.View>(R.id.ad_content_container).background as ColorDrawable).color

    @Test
    fun eachTemplateGivesABinderWithItsTitleAndCallToActionColouredAsGiven() {
        val templates = listOf(
            DaroNativeAdTemplate.Banner(0xFF000001.toInt(), 0xFF000002.toInt(), 0xFF000003.toInt(), 0xFF000004.toInt(), 0xFF000005.toInt(), 0xFF000006.toInt()),
            DaroNativeAdTemplate.Line(0xFF000001.toInt(), 0xFF000002.toInt(), 0xFF000007.toInt(), 0xFF000006.toInt()),
            DaroNativeAdTemplate.LineCenter(0xFF000001.toInt(), 0xFF000002.toInt(), 0xFF000007.toInt(), 0xFF000006.toInt()),
        )
        for (template in templates) {
            val binder = DaroNativeAdBinder.fromTemplate(app, template)
            // For all three templates, the first argument is the background colour and the second
            // is the title's text colour.
            assertEquals(0xFF000001.toInt(), background(binder))
            assertEquals(0xFF000002.toInt(), binder.view.findViewById<TextView>(binder.titleViewId!!).currentTextColor)
            val cta = binder.view.findViewById<TextView>(binder.callToActionViewId!!)
            // For Banner, the call-to-action text takes the fifth argument. For Line and
            // LineCenter, it takes the title colour.
            val ctaColour = if (template is DaroNativeAdTemplate.Banner) 0xFF000005.toInt() else 0xFF000002.toInt()
            assertEquals(ctaColour, cta.currentTextColor)
        }
    }
}
