/*
 * With a single constant, any switch over it has just one case to handle.
 */
package com.mivorio.dev900778.app1067547;

/**
 * How the screens play audio. Only streaming through AudioService exists.
 */
public enum PlayerType {
    STREAM
}
