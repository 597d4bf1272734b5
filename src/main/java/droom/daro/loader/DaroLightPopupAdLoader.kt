/*
 * Loads a light-popup ad by inflating a styled native-ad layout and handing the actual load to a
 * DaroNativeAdViewLoader. The layout and its binder are built once, when this loader is
 * constructed, with colors and close-button text taken from the ad unit's options. Each
 * loadAdOnceInternal call goes to the inner loader. A successful result is wrapped as a
 * DaroLightPopupAdImpl, and failures are passed unchanged to this loader's own callbacks.
 */
package droom.daro.loader

import android.content.Context
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import droom.daro.R
import droom.daro.core.adunit.DaroLightPopupAdUnit
import droom.daro.core.adunit.DaroNativeAdUnit
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.listener.DaroLightPopupAdLoaderListener
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import droom.daro.core.model.DaroLightPopupAd
import droom.daro.core.model.DaroNativeAdBinder
import droom.daro.core.model.DaroNativeAdChoicePlacement
import droom.daro.core.model.DaroViewAd

class DaroLightPopupAdLoader internal constructor(
    context: Context,
    val adUnit: DaroLightPopupAdUnit
) : DaroAdLoader<DaroLightPopupAdUnit, DaroLightPopupAd, DaroLightPopupAdLoaderListener>(
    context,
    adUnit,
    sendEventLog = true
) {

    /**
     * The base class reads this value; unlike DaroNativeAdLoader's 10, this loader sets the retry
     * threshold to zero.
     */
    override val canLoadAd = true
    override val retryThreshold: Int
        get() = 0

    companion object {
        // Caps the media container so that 470dp of the screen height stay free for the rest of the popup.
        private fun adjustLayoutHeight(view: View, layout: FrameLayout) {
            // Example: with heightPixels 2400 and a density of 3, 470dp is 1410px, so the
            // threshold is 990px; the float from applyDimension is truncated by toInt.
            val threshold = view.resources.displayMetrics.heightPixels - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                470f,
                view.resources.displayMetrics
            ).toInt()
            layout.apply {
                // The height is only ever shrunk, never grown, so once the container fits it
                // triggers no further layout requests.
                if (height > threshold) {
                    layoutParams.height = threshold
                    requestLayout()
                }
            }
        }

        private fun buildNativeAdBinder(context: Context, unit: DaroLightPopupAdUnit): DaroNativeAdBinder {
            // The layout is inflated with no parent, so the root's XML layout params are not
            // applied until whoever shows the popup attaches it.
            val root = LayoutInflater.from(context).inflate(R.layout.layout_lightpopup, null, false)

            val options = unit.options
            val mediaViewGroup = root.findViewById<FrameLayout>(R.id.viewMediaContainer)
            // This listener fires on every global layout pass and is never removed; the height
            // check inside adjustLayoutHeight keeps it cheap after the first shrink.
            mediaViewGroup.viewTreeObserver.addOnGlobalLayoutListener {
                adjustLayoutHeight(root, mediaViewGroup)
            }

            root.findViewById<TextView>(R.id.viewTitle).setTextColor(options.titleColor)
            root.findViewById<TextView>(R.id.viewBody).setTextColor(options.bodyColor)

            val closeBtnText = root.findViewById<TextView>(R.id.viewCloseBtnText)
            closeBtnText.text = options.closeButtonText
            closeBtnText.setTextColor(options.closeButtonColor)

            // SRC_IN paints the close icon's opaque pixels in the close-button color while keeping
            // its shape.
            root.findViewById<ImageView>(R.id.viewCloseBtnIcon)
                .setColorFilter(options.closeButtonColor, PorterDuff.Mode.SRC_IN)

            root.findViewById<Button>(R.id.viewCtaBtn).apply {
                background = (context.getDrawable(R.drawable.cta_button_bg)!!.apply {
                    setTint(options.ctaBackgroundColor)
                })
                setTextColor(options.ctaTextColor)
            }

            root.findViewById<View>(R.id.viewBackground).setBackgroundColor(options.backgroundColor)

            root.findViewById<View>(R.id.viewAdMain).apply {
                // This tints the drawable the view currently shows, not a fresh copy, with the
                // container color.
                background = background.current.apply {
                    setTint(options.containerColor)
                }
            }

            root.findViewById<TextView>(R.id.viewAdMarkLabel).apply {
                setTextColor(options.adMarkLabelTextColor)
                setBackgroundColor(options.adMarkLabelBackgroundColor)
            }

            root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The check runs on each attach, after the ad has been bound, so an ad without
                    // an icon hides the icon slot instead of leaving an empty gap.
                    if (root.findViewById<ImageView>(R.id.viewIcon).drawable == null) {
                        root.findViewById<ImageView>(R.id.viewIcon).visibility = View.GONE
                    } else {
                        root.findViewById<ImageView>(R.id.viewIcon).visibility = View.VISIBLE
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                }
            })

            // Media is bound to viewMedia, not to viewMediaContainer, whose height the layout
            // listener caps.
            return DaroNativeAdBinder.Builder(root)
                .setTitleViewId(R.id.viewTitle)
                .setBodyTextViewId(R.id.viewBody)
                .setCallToActionViewId(R.id.viewCtaBtn)
                .setIconViewId(R.id.viewIcon)
                .setMediaViewGroupId(R.id.viewMedia)
                .setAdChoicePlacement(DaroNativeAdChoicePlacement.BOTTOM_RIGHT)
                .build()
        }
    }

    /**
     * This is built during construction from a plain native unit with the popup unit's key and
     * placement, and it passes false for sendEventLog, so the event-log flag is set only on this
     * outer loader.
     */
    private val viewLoader =
        DaroNativeAdViewLoader(
            context,
            DaroNativeAdUnit(adUnit.key, adUnit.placement),
            buildNativeAdBinder(context, adUnit),
            false
        ).apply {
            setListener(object : DaroAdLoadListener<DaroViewAd> {
                override fun onAdLoadSuccess(ad: DaroViewAd, adInfo: DaroAdInfo) {
                    // The view ad is wrapped together with the outer loader's
                    // adEventListenerForEventLog before being reported as this loader's success.
                    this@DaroLightPopupAdLoader.onAdLoadSuccess(
                        DaroLightPopupAdImpl(ad, adInfo, this@DaroLightPopupAdLoader.adEventListenerForEventLog),
                        adInfo
                    )
                }

                override fun onAdLoadFail(err: DaroAdLoadError) {
                    this@DaroLightPopupAdLoader.onAdLoadFail(err)
                }
            })
        }

    override fun loadAdOnceInternal() {
        // Each call starts a fresh load down the chain DaroNativeAdViewLoader, then
        // DaroNativeAdLoader.
        viewLoader.load()
    }

}
