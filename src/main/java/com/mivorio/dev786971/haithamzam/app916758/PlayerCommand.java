package com.mivorio.dev786971.haithamzam.app916758;

/**
 * Commands a player may or may not support for the track it has loaded.
 */
final class PlayerCommand {

    enum Command { SEEK_TO }

    private PlayerCommand() { }
}
