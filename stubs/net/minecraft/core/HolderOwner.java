// Stand-in for Minecraft's HolderOwner: only the members this mod calls.
package net.minecraft.core;

public interface HolderOwner<T> {
}
