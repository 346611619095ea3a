// Stand-in written for this project: the type of a feed ad, which is never handed out.
package com.bytedance.sdk.openadsdk;

public interface TTFeedAd {
    void destroy();
}
