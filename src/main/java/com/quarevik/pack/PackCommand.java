package com.quarevik.pack;

/**
 * Commands an owner can give a pack.
 */
public enum PackCommand {
    FOLLOW,
    STAY,
    ATTACK,
    REGROUP,
    DEFEND
}
