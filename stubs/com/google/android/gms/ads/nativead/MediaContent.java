// Stand-in for the Google Mobile Ads SDK (not served here; ads are a service that is not rebuilt).
// The stand-in's native ads carry an image, never a video.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoController;

public final class MediaContent {
    private final VideoController videoController = new VideoController();

    public boolean hasVideoContent() {
        return false;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
