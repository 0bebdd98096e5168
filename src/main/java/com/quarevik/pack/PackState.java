/*
 * Enumerates the five pack states; the enum declares no behavior.
 */
package com.quarevik.pack;

public enum PackState { WILD, TRIAL, DUEL, TAMED, LEADER_LOST }
