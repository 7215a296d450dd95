// Stand-in for the Amazon Publisher Services ads SDK, which no registry serves: only the members
// MainActivity calls. There is no bid service here, so every load answers through onFailure.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
