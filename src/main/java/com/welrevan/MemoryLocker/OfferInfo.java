package com.welrevan.MemoryLocker;

/**
 * An app offered on the recommended-apps screen, keyed by its package in MainActivity.offeredApps.
 */
class OfferInfo {
    boolean installed;
    String appName;
    String description;
    String imageName;
}
