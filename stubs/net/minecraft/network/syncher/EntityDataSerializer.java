// Stand-in for Minecraft's EntityDataSerializer: only the members this mod calls.
package net.minecraft.network.syncher;

/**
 * Has no members here; Minecraft's also supplies a stream codec and copies values.
 */
public interface EntityDataSerializer<T> {
}
