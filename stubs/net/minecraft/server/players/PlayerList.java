// Stand-in for Minecraft's PlayerList: only the members this mod calls.
package net.minecraft.server.players;

public class PlayerList {
}
