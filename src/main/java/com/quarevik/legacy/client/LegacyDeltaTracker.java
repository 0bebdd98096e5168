/*
 * This record reports the partial tick it was built with as the game-time partial tick, whatever
 * ignoreFreeze is. It takes both tick deltas from Minecraft.m_91087_().m_91297_() at each call.
 */
package com.quarevik.legacy.client;

import net.minecraft.client.Minecraft;

/** Delta tracker backed by a fixed partial tick. */
public record LegacyDeltaTracker(float partialTick) {
    public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) {
        return partialTick;
    }

    public float getRealtimeDeltaTicks() {
        return Minecraft.m_91087_().m_91297_();
    }

    public float getGameTimeDeltaTicks() {
        return getRealtimeDeltaTicks();
    }
}
