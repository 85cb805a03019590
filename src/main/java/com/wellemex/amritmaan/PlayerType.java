/*
 * Kinds of player; STREAM is the only kind.
 */
package com.wellemex.amritmaan;

public enum PlayerType {
    STREAM
}
