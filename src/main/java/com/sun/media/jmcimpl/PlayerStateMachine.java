/*
 * Holds a media state that starts at invalid and is only read through getCurrentState; applyEvent
 * returns true for every event.
 */
package com.sun.media.jmcimpl;

class PlayerStateMachine {
	private PlayerPeer.MediaState mediaState = PlayerPeer.MediaState.invalid;

	PlayerPeer.MediaState getCurrentState() {
		return mediaState;
	}

	public enum PlayerEvent {start };

	public boolean applyEvent(PlayerEvent event) {
		return true;
	}
}
