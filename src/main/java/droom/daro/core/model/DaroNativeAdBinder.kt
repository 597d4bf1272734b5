/*
 * Maps native ad content onto a host view. A binder holds the root view, optional ids for child
 * views and a placement for the ad choice marker. The Builder collects these values through
 * chained setters, and build copies them into the private constructor. fromTemplate is the other
 * way to obtain a binder, and it lets a DaroNativeAdTemplate produce the binder itself.
 */
package droom.daro.core.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import droom.daro.core.model.nativetemplate.DaroNativeAdTemplate

class DaroNativeAdBinder private constructor(
    val view: View,
    val titleViewId: Int?,
    val bodyViewId: Int?,
    val callToActionViewId: Int?,
    val iconViewId: Int?,
    val mediaViewGroupId: Int?,
    val adChoicePlacement: DaroNativeAdChoicePlacement
) {
    class Builder(private val view: View) {

        /**
         * Inflating with a null parent returns an unattached view, and the layout params on the
         * XML root are not applied.
         */
        constructor(context: Context, @LayoutRes layoutId: Int) : this(LayoutInflater.from(context).inflate(layoutId, null))

        /**
         * Each id stays null until its setter runs, and build passes null for any element that was
         * never set.
         */
        @IdRes
        private var titleViewId: Int? = null

        @IdRes
        private var bodyViewId: Int? = null

        @IdRes
        private var callToActionViewId: Int? = null

        @IdRes
        private var iconViewId: Int? = null

        @IdRes
        private var mediaViewGroupId: Int? = null

        /**
         * Defaults to TOP_RIGHT; only code in this module can change it, through the internal
         * setAdChoicePlacement.
         */
        private var adChoicePlacement: DaroNativeAdChoicePlacement = DaroNativeAdChoicePlacement.TOP_RIGHT

        /**
         * Each setter returns this Builder via apply so calls can chain; setting the same id twice
         * keeps the last value.
         */
        fun setTitleViewId(@IdRes id: Int) = apply {
            this.titleViewId = id
        }

        fun setBodyTextViewId(@IdRes id: Int) = apply {
            this.bodyViewId = id
        }

        fun setIconViewId(@IdRes id: Int) = apply {
            this.iconViewId = id
        }

        fun setMediaViewGroupId(@IdRes id: Int) = apply {
            this.mediaViewGroupId = id
        }

        fun setCallToActionViewId(@IdRes id: Int) = apply {
            this.callToActionViewId = id
        }

        internal fun setAdChoicePlacement(placement: DaroNativeAdChoicePlacement) = apply {
            this.adChoicePlacement = placement
        }

        /**
         * build can run repeatedly, and each call snapshots the current fields into a new binder
         * that shares the same view.
         */
        fun build() = DaroNativeAdBinder(
            view = view,
            titleViewId = titleViewId,
            bodyViewId = bodyViewId,
            callToActionViewId = callToActionViewId,
            iconViewId = iconViewId,
            mediaViewGroupId = mediaViewGroupId,
            adChoicePlacement = adChoicePlacement
        )
    }

    companion object {

        /**
         * Delegates entirely to the template's buildNativeAdBinder.
         */
        fun fromTemplate(context: Context, template: DaroNativeAdTemplate): DaroNativeAdBinder {
            return template.buildNativeAdBinder(context)
        }
    }
}
