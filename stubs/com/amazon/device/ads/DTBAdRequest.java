// Stand-in for the Amazon Publisher Services ads SDK, which no registry serves: only the members
// MainActivity calls. There is no bid service here, so every load answers through onFailure.
package com.amazon.device.ads;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    /** With no bid service to ask, the bid fails at once and the caller loads its ad without it. */
    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError(sizes.length == 0 ? "No ad size set" : "No bid service"));
    }
}
