package com.belvovik.mobileads;

/**
 * Hears how an ad request ended; both calls come on the main thread.
 */
interface BelvovikRequestStatusListener {

    /**
     * @param code the HTTP status, or BelvovikAdRequest.CONNECTION_FAILED
     */
    void onRequestFailedListener(int code);

    void onRequestReadyListener(String urlData, String htmlData, String refreshRateData, boolean isVideo);
}
