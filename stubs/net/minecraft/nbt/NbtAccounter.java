// Stand-in for Minecraft's NbtAccounter: the budget an NBT read may use; the stand-in's reads have no limit.
package net.minecraft.nbt;

public class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
