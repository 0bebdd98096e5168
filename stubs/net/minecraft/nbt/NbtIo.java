// Stand-in for Minecraft's NbtIo: reads a named root compound in the game's binary NBT form, plain or gzipped.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data, accounter);
        }
    }

    /**
     * The accounter is never used, so no size or depth limit applies; Minecraft's read throws once
     * the accounter's byte quota or depth limit is passed.
     */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) payload(in, Tag.TAG_COMPOUND);
    }

    /** One tag's payload; the stand-in has no int array tags, so that type is refused. */
    private static Tag payload(DataInput in, int type) throws IOException {
        return switch (type) {
            case Tag.TAG_BYTE -> new NumericTag(type, in.readByte());
            case Tag.TAG_SHORT -> new NumericTag(type, in.readShort());
            case Tag.TAG_INT -> new NumericTag(type, in.readInt());
            case Tag.TAG_LONG -> new NumericTag(type, in.readLong());
            case Tag.TAG_FLOAT -> new NumericTag(type, in.readFloat());
            case Tag.TAG_DOUBLE -> new NumericTag(type, in.readDouble());
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] values = new byte[in.readInt()];
                in.readFully(values);
                yield new ByteArrayTag(values);
            }
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST -> {
                int element = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add(payload(in, element));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int next; (next = in.readByte()) != 0; ) compound.put(in.readUTF(), payload(in, next));
                yield compound;
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readLong();
                yield new LongArrayTag(values);
            }
            default -> throw new IOException("Unsupported NBT tag type " + type);
        };
    }
}
