// Stand-in for Minecraft's ServerTickRateManager: only the members this mod calls.
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

public class ServerTickRateManager extends TickRateManager {
}
