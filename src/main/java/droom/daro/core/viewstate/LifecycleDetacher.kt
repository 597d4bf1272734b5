/*
 * Stops the view from observing its lifecycle owner and clears the owner, or only clears it when
 * none is set.
 */
package droom.daro.core.viewstate

import droom.daro.view.DaroAdView

/**
 * 생명주기 분리기
 */
internal class LifecycleDetacher(
    private val view: DaroAdView<*, *>
) {
    /**
     * 생명주기 분리
     */
    fun detach() {
        view.lifecycleOwner?.lifecycle?.removeObserver(view)
        view.lifecycleOwner = null
    }
}
