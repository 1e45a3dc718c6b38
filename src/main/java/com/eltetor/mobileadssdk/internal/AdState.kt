package com.eltetor.mobileadssdk.internal

/**
 * States of an [EltetorAdController], in the order an ad goes through them.
 */
internal enum class AdState {
    UNINITIALIZED, INITIALIZED, LOADING_AD, AD_LOADED, AD_SHOWING
}
