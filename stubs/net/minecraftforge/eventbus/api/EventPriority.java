// Stand-in for Forge's EventPriority: the priorities this mod uses, highest first.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, NORMAL, LOWEST
}
