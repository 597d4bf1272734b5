/*
 * Shows a view ad as a full-screen popup in a dialog. At construction, the view ad's clicks and
 * impressions are routed first to the event-log listener and then to the app listener. show builds
 * the dialog around the ad view, wires the close button and starts an 8-second auto-dismiss once
 * the dialog is shown. Any exception during setup is reported through onFailedToShow.
 * dismissSafely moves to the main thread and dismisses only while the dialog is attached and its
 * owner is alive.
 */
package droom.daro.loader

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import droom.daro.R
import droom.daro.core.listener.DaroAdListener
import droom.daro.core.listener.DaroLightPopupAdListener
import droom.daro.core.model.DaroAdDisplayFailError
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroLightPopupAd
import droom.daro.core.model.DaroViewAd

internal data class DaroLightPopupAdImpl(
    val viewAd: DaroViewAd,
    val adInfo: DaroAdInfo,
    val adListenerForEventLog: DaroAdListener,
): DaroLightPopupAd() {

    /**
     * Null until setListener is called, so earlier events reach only the event-log listener.
     */
    private var listener: DaroLightPopupAdListener? = null

    init {
        // Installed once and reads the listener field on each event, so a later setListener takes
        // effect without rewiring.
        viewAd.setListener(object : DaroAdListener {
            override fun onAdClicked(adInfo: DaroAdInfo) {
                adListenerForEventLog.onAdClicked(adInfo)
                listener?.onAdClicked(adInfo)
            }

            override fun onAdImpression(adInfo: DaroAdInfo) {
                adListenerForEventLog.onAdImpression(adInfo)
                listener?.onAdImpression(adInfo)
            }
        })
    }

    override fun show(activity: Activity) {
        try {
            val dialog = Dialog(activity)
            val handler = Handler(Looper.getMainLooper())
            // The isShowing check skips the auto-dismiss when the dialog is already closed.
            val autoDismiss = Runnable { if (dialog.isShowing) dismissSafely(dialog) }
            val view = viewAd.view

            dialog.setContentView(view)

            // The close button is looked up on every layout change, so it is wired even if it
            // appears later; repeated layouts only reset the same click handler.
            view.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                view.findViewById<View>(R.id.viewButtonClose)?.setOnClickListener {
                    dismissSafely(dialog)
                }
            }

            dialog.setOnShowListener {
                listener?.onShown(adInfo)
                // The 8,000 ms timer starts only after the dialog is actually shown, not when show
                // is called.
                handler.postDelayed(autoDismiss, 8_000L)
            }

            dialog.setOnDismissListener {
                // Removing the callback stops a pending auto-dismiss from firing after a manual or
                // early close.
                handler.removeCallbacks(autoDismiss)
                listener?.onDismiss(adInfo)
            }

            dialog.show()

            // Styling comes after dialog.show(), giving a transparent backdrop and a full-screen
            // ad with no decor padding.
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                decorView.setPadding(0, 0, 0, 0)
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
        } catch (e: Exception) {
            // Setup and show errors are reported rather than thrown to the caller.
            listener?.onFailedToShow(adInfo, DaroAdDisplayFailError(e.message ?: ""))
        }
    }

    override fun setListener(listener: DaroLightPopupAdListener) {
        this.listener = listener
    }

    override fun buildPaidEventListenerWithFee(
        listener: (Int, String, Int) -> Unit,
    ): (Int, String, Int) -> Unit {
        // The listener is returned unchanged, so no fee adjustment is applied.
        return listener
    }

    override fun setPaidEventListenerInternal(
        listener: (Int, String, Int) -> Unit,
    ) {
        viewAd.setPaidEventListener(listener)
    }

    override fun destroy() {
        viewAd.destroy()
    }

    private fun dismissSafely(dialog: Dialog) {
        // A call made off the main thread posts itself to the main looper and runs again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { dismissSafely(dialog) }
            return
        }
        val hasDecorToken = runCatching { dialog.window?.decorView?.windowToken != null }
            .getOrDefault(false)
        val isOwnerStopped = runCatching {
            when {
                // A dialog with no owner activity counts as not stopped.
                dialog.ownerActivity == null -> false
                dialog.ownerActivity?.isFinishing == true -> true
                else -> dialog.ownerActivity?.isDestroyed == true
            }
        }.getOrDefault(false)

        // An IllegalArgumentException thrown by dismiss is ignored.
        if (dialog.isShowing && hasDecorToken && !isOwnerStopped) {
            try {
                dialog.dismiss()
            } catch (e: IllegalArgumentException) {
            }
        }
    }
}
