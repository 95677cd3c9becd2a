/*
 * Lists video ad stages: preload, load, show, close, reward, and their errors.
 */
package com.ralnotra.sdk.business.ad

enum class VideoAdEvent {
    VideoPreload,
    VideoPlatformLoadError,
    VideoPlatformLoad,
    VideoShow,
    VideoPlatformShowError,
    VideoPlatformShow,
    VideoPlatformClose,
    VideoPlatformReward,
    ;
}
