/*
 * Places one manifest tile as a structure piece. The constructor runs the tile's local offset
 * through TempleLayout.worldPos to find where the template goes, and builds placement settings
 * that turn the template about its own origin. The entry, rotation, local offset and layout
 * version are kept in fields so addAdditionalSaveData can write them and the CompoundTag
 * constructor can read them back. When the entry or offset keys are missing from a tag, that
 * constructor derives them from the saved template position. Null positions default to ZERO and a
 * null rotation to NONE.
 */
package com.quarevik.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class TemplePiece extends TemplateStructurePiece {
    private static final String ENTRY_TAG = "TempleEntry";
    private static final String ROTATION_TAG = "TempleRotation";
    private static final String OFFSET_TAG = "TempleTileOffset";

    private final BlockPos entry;
    private final Rotation rotation;
    private final BlockPos localOffset;
    private final int layoutVersion;

    public TemplePiece(
            StructureTemplateManager structureTemplateManager,
            ResourceLocation template,
            BlockPos entry,
            Rotation rotation,
            BlockPos localOffset
    ) {
        // Pieces built without a version are treated as the legacy layout.
        this(structureTemplateManager, template, entry, rotation, localOffset, TempleLayout.LEGACY_VERSION);
    }

    public TemplePiece(
            StructureTemplateManager structureTemplateManager,
            ResourceLocation template,
            BlockPos entry,
            Rotation rotation,
            BlockPos localOffset,
            int layoutVersion
    ) {
        // The piece uses generation depth 0, and the template id doubles as the template name
        // string.
        super(
                ModTempleStructures.TEMPLE_PIECE.get(),
                0,
                structureTemplateManager,
                template,
                template.toString(),
                settings(rotation),
                TempleLayout.worldPos(entry, rotation, localOffset)
        );
        this.entry = immutable(entry);
        this.rotation = normalize(rotation);
        this.localOffset = immutable(localOffset);
        this.layoutVersion = TempleLayout.normalizeVersion(layoutVersion);
    }

    public TemplePiece(StructureTemplateManager structureTemplateManager, CompoundTag tag) {
        super(
                ModTempleStructures.TEMPLE_PIECE.get(),
                tag,
                structureTemplateManager,
                ignored -> settings(readRotation(tag))
        );
        // Without a saved entry, the saved template position is treated as the start anchor and
        // the entry is worked back from it. The rotation is read from the tag again because the
        // field is assigned only on the next line.
        this.entry = readPosition(tag, ENTRY_TAG, TempleLayout.entryPos(this.templatePosition, readRotation(tag)));
        this.rotation = readRotation(tag);
        // getInt returns 0 for a missing key, and normalizeVersion turns 0 into the legacy
        // version.
        this.layoutVersion = TempleLayout.normalizeVersion(tag.getInt("TempleLayoutVersion"));
        // The fallback depends on entry and rotation, so it must be computed after both fields are
        // assigned.
        this.localOffset = readPosition(
                tag,
                OFFSET_TAG,
                TempleLayout.localPos(this.entry, this.rotation, this.templatePosition)
        );
    }

    public BlockPos entry() {
        return entry;
    }

    public Rotation rotation() {
        return rotation;
    }

    public BlockPos localOffset() {
        return localOffset;
    }

    public int layoutVersion() {
        return layoutVersion;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        // Positions are stored as packed longs from asLong, which readPosition unpacks with
        // BlockPos.of; the rotation is stored by its enum name.
        tag.putLong(ENTRY_TAG, entry.asLong());
        tag.putString(ROTATION_TAG, rotation.name());
        tag.putLong(OFFSET_TAG, localOffset.asLong());
        tag.putInt("TempleLayoutVersion", layoutVersion);
    }

    @Override
    protected void handleDataMarker(String metadata, BlockPos position, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
        // Data markers are ignored.
    }

    /**
     * With the pivot at ZERO the template turns about its own origin, the same origin-centred turn
     * TempleLayout.rotate applies, so block positions match the layout math. Entities in the
     * template are skipped and waterlogging from the template is ignored.
     */
    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(normalize(rotation))
                .setRotationPivot(BlockPos.ZERO)
                .setIgnoreEntities(true)
                .setKnownShape(true)
                .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING);
    }

    /**
     * Any numeric tag type is accepted for a position; if the key is missing, the fallback is used
     * with a null fallback becoming ZERO.
     */
    private static BlockPos readPosition(CompoundTag tag, String key, BlockPos fallback) {
        if (tag.contains(key, Tag.TAG_ANY_NUMERIC)) {
            return BlockPos.of(tag.getLong(key)).immutable();
        }
        return immutable(fallback);
    }

    /**
     * A missing rotation tag or one with an unknown name gives NONE instead of throwing.
     */
    private static Rotation readRotation(CompoundTag tag) {
        if (tag.contains(ROTATION_TAG, Tag.TAG_STRING)) {
            try {
                return normalize(Rotation.valueOf(tag.getString(ROTATION_TAG)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Rotation.NONE;
    }

    private static BlockPos immutable(BlockPos position) {
        return (position == null ? BlockPos.ZERO : position).immutable();
    }

    private static Rotation normalize(Rotation rotation) {
        return rotation == null ? Rotation.NONE : rotation;
    }
}
