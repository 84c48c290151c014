package com.mivorio.dev710560.app899058;

/** Stand-in for the ad service's settings: only the banner positions the screens pass. */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPosition { DEFAULT, CONTENT }
}
