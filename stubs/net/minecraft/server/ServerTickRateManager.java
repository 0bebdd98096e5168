// Stand-in for Minecraft's ServerTickRateManager: only the members this mod calls.
package net.minecraft.server;

public class ServerTickRateManager {
}
