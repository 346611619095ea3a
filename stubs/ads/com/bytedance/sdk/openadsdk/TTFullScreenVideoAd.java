// Stand-in written for this project: the type of a full-screen video ad, which the no-fill
// loader never hands out.
package com.bytedance.sdk.openadsdk;

public interface TTFullScreenVideoAd {
    MediationManager getMediationManager();

    interface MediationManager {
        void destroy();
    }
}
