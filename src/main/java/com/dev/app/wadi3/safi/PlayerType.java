package com.dev.app.wadi3.safi;

/**
 * How a screen's player plays its tracks; sent to AudioService as the PLAYER_TYPE extra (its ordinal).
 */
public enum PlayerType
{
    STREAM
}
