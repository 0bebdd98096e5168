// Stand-in for Forge's NetworkDirection: which side a message travels to.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_CLIENT, PLAY_TO_SERVER
}
