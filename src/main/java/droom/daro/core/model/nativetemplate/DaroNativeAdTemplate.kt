/*
 * Turns a chosen native ad style into a DaroNativeAdBinder. Each of the three variants inflates
 * its own layout with no parent and recolors views found by id using its constructor colors. It
 * then hands the root view plus the ids of the asset views to DaroNativeAdBinder.Builder. The
 * sealed hierarchy fixes the set of styles, and because buildNativeAdBinder is internal, code
 * outside the module can only pick and configure a variant while the module builds the binder.
 */
package droom.daro.core.model.nativetemplate

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import droom.daro.R
import droom.daro.core.model.DaroNativeAdBinder

/**
 * Daro Native Ad Template Types.
 */
sealed class DaroNativeAdTemplate {

    /**
     * Inflates a fresh view on every call, so each binder gets its own view tree, and the returned
     * binder's root is that view, not yet attached to any parent.
     */
    internal abstract fun buildNativeAdBinder(context: Context): DaroNativeAdBinder

    /**
     * Card-style template with one color per styled element; its binder is the only one here that
     * also maps an icon view and a body text view.
     */
    class Banner(
        @ColorInt val backgroundColor: Int,
        @ColorInt val titleColor: Int,
        @ColorInt val descriptionColor: Int,
        @ColorInt val ctaBackgroundColor: Int,
        @ColorInt val ctaTextColor: Int,
        @ColorInt val adMarkLabelTextColor: Int,
    ) : DaroNativeAdTemplate() {

        @SuppressLint("InflateParams")
        override fun buildNativeAdBinder(context: Context): DaroNativeAdBinder {
            val inflater = LayoutInflater.from(context)
            // Passing null as root inflates without a parent, so the layout_* attributes on the
            // XML root are not applied; that is why the InflateParams lint warning is suppressed.
            val view = inflater.inflate(R.layout.layout_native_banner_ad, null)

            view.findViewById<View>(R.id.ad_content_container).run {
                setBackgroundColor(backgroundColor)
            }
            view.findViewById<TextView>(R.id.viewTitle).run {
                setTextColor(titleColor)
            }
            view.findViewById<TextView>(R.id.viewBody).run {
                setTextColor(descriptionColor)
            }
            // The CTA takes two colors, and setBackgroundColor replaces any non-color background
            // drawable from the layout with a plain color fill.
            view.findViewById<TextView>(R.id.viewCtaBtn).run {
                setTextColor(ctaTextColor)
                setBackgroundColor(ctaBackgroundColor)
            }
            view.findViewById<TextView>(R.id.viewAdMark).run {
                setTextColor(adMarkLabelTextColor)
            }

            // These ids tell the binder which views receive the title, CTA, icon and body;
            // viewAdMark is only colored here and is never bound.
            return DaroNativeAdBinder.Builder(view)
                .setTitleViewId(R.id.viewTitle)
                .setCallToActionViewId(R.id.viewCtaBtn)
                .setIconViewId(R.id.viewIcon)
                .setBodyTextViewId(R.id.viewBody)
                .build()
        }
    }

    /**
     * Compact single-row template where one contentColor drives the title, divider, button text
     * and arrow icon, while the ad mark badge gets its own background and text colors; unlike
     * Banner, these colors are private.
     */
    class Line(
        @ColorInt private val backgroundColor: Int,
        @ColorInt private val contentColor: Int,
        @ColorInt private val adMarkLabelBackgroundColor: Int,
        @ColorInt private val adMarkLabelTextColor: Int,
    ) : DaroNativeAdTemplate() {

        @SuppressLint("InflateParams", "UseCompatLoadingForDrawables")
        override fun buildNativeAdBinder(context: Context): DaroNativeAdBinder {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.layout_native_line_ad, null)

            view.findViewById<View>(R.id.ad_content_container).run {
                setBackgroundColor(backgroundColor)
            }
            view.findViewById<TextView>(R.id.viewTitle).run {
                setTextColor(contentColor)
            }
            view.findViewById<View>(R.id.viewDivider).run {
                setBackgroundColor(contentColor)
            }
            view.findViewById<TextView>(R.id.viewBtnText).run {
                setTextColor(contentColor)
            }
            view.findViewById<ImageView>(R.id.viewBtnArrowIcon).run {
                // ImageView.setColorFilter(int) tints with SRC_ATOP, so the arrow keeps its shape
                // and every opaque pixel takes contentColor.
                setColorFilter(contentColor)
            }
            view.findViewById<TextView>(R.id.viewAdMark).run {
                setTextColor(adMarkLabelTextColor)
            }
            // The loaded drawable is mutated so tinting it does not affect other views sharing the
            // same resource; if loading returns null the badge ends up with no background.
            view.findViewById<View>(R.id.viewAdMark).run {
                background = context.getDrawable(R.drawable.background_ad_gray_badge)?.mutate()?.apply {
                    setTint(adMarkLabelBackgroundColor)
                }
            }

            // Only the title and CTA are bound, and the CTA is the label viewBtnText, so the arrow
            // icon next to it is not the bound view.
            return DaroNativeAdBinder.Builder(view)
                .setTitleViewId(R.id.viewTitle)
                .setCallToActionViewId(R.id.viewBtnText)
                .build()
        }
    }

    /**
     * Same colors and view styling as Line, differing only in the inflated layout, so any change
     * to Line's recoloring steps needs repeating here.
     */
    class LineCenter(
        @ColorInt val backgroundColor: Int,
        @ColorInt val contentColor: Int,
        @ColorInt val adMarkLabelBackgroundColor: Int,
        @ColorInt val adMarkLabelTextColor: Int,
    ) : DaroNativeAdTemplate() {

        @SuppressLint("InflateParams", "UseCompatLoadingForDrawables")
        override fun buildNativeAdBinder(context: Context): DaroNativeAdBinder {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.layout_native_line_center_ad, null)

            view.findViewById<View>(R.id.ad_content_container).run {
                setBackgroundColor(backgroundColor)
            }
            view.findViewById<TextView>(R.id.viewTitle).run {
                setTextColor(contentColor)
            }
            view.findViewById<View>(R.id.viewDivider).run {
                setBackgroundColor(contentColor)
            }
            view.findViewById<TextView>(R.id.viewBtnText).run {
                setTextColor(contentColor)
            }
            view.findViewById<ImageView>(R.id.viewBtnArrowIcon).run {
                setColorFilter(contentColor)
            }
            view.findViewById<TextView>(R.id.viewAdMark).run {
                setTextColor(adMarkLabelTextColor)
            }
            view.findViewById<View>(R.id.viewAdMark).run {
                background = context.getDrawable(R.drawable.background_ad_gray_badge)?.mutate()?.apply {
                    setTint(adMarkLabelBackgroundColor)
                }
            }

            return DaroNativeAdBinder.Builder(view)
                .setTitleViewId(R.id.viewTitle)
                .setCallToActionViewId(R.id.viewBtnText)
                .build()
        }

    }
}
