// Stand-in for Minecraft's MinecraftServer: only the members this mod calls; the launcher sets what it holds.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerTickRateManager tickRateManager;
    private PlayerList playerList;
    private int tickCount;

    public MinecraftServer(ServerTickRateManager tickRateManager) {
        this.tickRateManager = tickRateManager;
    }

    public void addLevel(ResourceKey<Level> dimension, ServerLevel level) {
        levels.put(dimension, level);
    }

    public void setPlayerList(PlayerList playerList) {
        this.playerList = playerList;
    }

    public void setTickCount(int tickCount) {
        this.tickCount = tickCount;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * PvP always counts as allowed in this stub, unlike Minecraft, where the answer follows the
     * server's pvp setting.
     */
    public boolean isPvpAllowed() {
        return true;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }
}
