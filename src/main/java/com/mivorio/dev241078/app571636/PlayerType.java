package com.mivorio.dev241078.app571636;

/**
 * Kind of player a screen drives: the radio screens play streams.
 */
public enum PlayerType {
	STREAM
}
