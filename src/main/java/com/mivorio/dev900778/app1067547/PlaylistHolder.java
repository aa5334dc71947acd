package com.mivorio.dev900778.app1067547;

/**
 * Marks a service that serves the tracks of the screens' playlists.
 */
interface PlaylistHolder {
}
