package droom.daro.core.viewstate

import droom.daro.view.DaroAdView
import java.util.Timer
import java.util.TimerTask

/**
 * 광고 갱신 스케줄러
 * 새로고침 타이머 관리 및 작업 스케줄링 담당
 */
internal class AdRefreshScheduler(
    private val view: DaroAdView<*, *>,
    internal val requestRefresh: () -> Unit
) {
    /**
     * Both stay null until a refresh is scheduled.
     */
    internal var timer: Timer? = null
    internal var task: TimerTask? = null
}
