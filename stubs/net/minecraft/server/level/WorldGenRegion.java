// Stand-in for Minecraft's WorldGenRegion: the mod only tests for it; the stand-in never makes one.
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;

public abstract class WorldGenRegion implements WorldGenLevel {
}
