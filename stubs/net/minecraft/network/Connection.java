// Stand-in for Minecraft's Connection: only the members this mod calls.
package net.minecraft.network;

public class Connection {
    public boolean isConnected() {
        return true;
    }
}
