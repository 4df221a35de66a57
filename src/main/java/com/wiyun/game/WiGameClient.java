package com.wiyun.game;

/**
 * What a screen of the SDK hands to its client; the clients add no callbacks of their own.
 */
interface WiGameClient {
}
