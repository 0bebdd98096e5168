// Stand-in for Minecraft's MapDecorationType: a kind of mark on a map.
package net.minecraft.world.level.saveddata.maps;

public class MapDecorationType {
}
