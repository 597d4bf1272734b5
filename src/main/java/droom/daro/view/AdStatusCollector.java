/*
 * Receives preloader status values from a Kotlin flow and forwards each terminal outcome to the
 * held DaroAdView: success converts the result and passes it with its ad info, and failure passes
 * the error.
 */
package droom.daro.view;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * 광고로드 상태를 처리하는 콜렉터
 */
public final class AdStatusCollector implements FlowCollector<DaroViewAdPreLoaderStatus> {
    public final DaroAdView adView;

    public AdStatusCollector(DaroAdView view) {
        adView = view;
    }

    @Override
    public final Object emit(DaroViewAdPreLoaderStatus adStatus, Continuation<? super Unit> continuation) {
        // Idle and Loading throw here, so the upstream flow must emit only Success or Fail to this
        // collector.
        if (adStatus instanceof DaroViewAdPreLoaderStatus.Idle ||
                adStatus instanceof DaroViewAdPreLoaderStatus.Loading) {
            throw new IllegalStateException("not valid");
        } else if (adStatus instanceof DaroViewAdPreLoaderStatus.Success) {
            adView.onAdLoadSuccess(adView.toDaroViewAd(((DaroViewAdPreLoaderStatus.Success) adStatus).getResult()), ((DaroViewAdPreLoaderStatus.Success) adStatus).getAdInfo());
        } else if (adStatus instanceof DaroViewAdPreLoaderStatus.Fail) {
            adView.onAdLoadFail(((DaroViewAdPreLoaderStatus.Fail) adStatus).getError());
        } else {
            // Any other subtype also throws, matching an exhaustive Kotlin when.
            throw new NoWhenBranchMatchedException();
        }
        // Returning Unit finishes emit without suspending.
        return Unit.INSTANCE;
    }
}
