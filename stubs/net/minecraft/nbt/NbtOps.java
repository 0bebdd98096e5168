// Stand-in for Minecraft's NbtOps: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createNumeric(Number value) {
        // Keeps the number's type, so an Integer gives an int tag; Minecraft makes a double tag of
        // any number.
        int id = value instanceof Byte ? Tag.TAG_BYTE : value instanceof Short ? Tag.TAG_SHORT
                : value instanceof Integer ? Tag.TAG_INT : value instanceof Long ? Tag.TAG_LONG
                : value instanceof Float ? Tag.TAG_FLOAT : Tag.TAG_DOUBLE;
        return new NumericTag(id, value);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag emptyMap() {
        return new CompoundTag();
    }

    /**
     * Changes map itself; Minecraft's returns a changed copy.
     */
    @Override
    public Tag mergeToMap(Tag map, String key, Tag value) {
        ((CompoundTag) map).put(key, value);
        return map;
    }

    @Override
    public DataResult<Tag> get(Tag map, String key) {
        Tag value = map instanceof CompoundTag c ? c.get(key) : null;
        return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + map);
    }
}
