// Stand-in for Minecraft's TemplateStructurePiece: a piece drawn from a saved template at a position.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Places a template's blocks clipped to the box each postProcess call passes, and saves the
 * template name and position so the piece can be rebuilt from a tag.
 */
public abstract class TemplateStructurePiece extends StructurePiece {
    private static final String TEMPLATE_TAG = "Template";
    private static final String POSITION_TAG = "TemplatePosition";

    protected final String templateName;
    protected StructureTemplate template;
    protected final StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    protected TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager templates,
            ResourceLocation template, String templateName, StructurePlaceSettings placeSettings,
            BlockPos templatePosition) {
        super(type, genDepth, templates.getOrCreate(template).getBoundingBox(placeSettings, templatePosition));
        this.template = templates.getOrCreate(template);
        this.templateName = templateName;
        this.placeSettings = placeSettings;
        this.templatePosition = templatePosition;
    }

    protected TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager templates,
            Function<ResourceLocation, StructurePlaceSettings> settings) {
        // The depth is fixed at 0 here, where the game reads it back from the tag.
        this(type, 0, templates, ResourceLocation.parse(tag.getString(TEMPLATE_TAG)), tag.getString(TEMPLATE_TAG),
                settings.apply(ResourceLocation.parse(tag.getString(TEMPLATE_TAG))),
                BlockPos.of(tag.getLong(POSITION_TAG)));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // The position is saved as one packed long under TemplatePosition, where the game writes
        // separate TPX, TPY and TPZ ints.
        tag.putString(TEMPLATE_TAG, templateName);
        tag.putLong(POSITION_TAG, templatePosition.asLong());
    }

    /** Places the template's blocks that fall in {@code box} (the stand-in's templates hold no data markers). */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        placeSettings.setBoundingBox(box);
        boundingBox = template.getBoundingBox(placeSettings, templatePosition);
        // The result is ignored, and no data markers reach handleDataMarker, unlike the game,
        // which calls it for each marker after placing.
        template.placeInWorld(level, templatePosition, pivot, placeSettings, random, 2);
    }

    /**
     * This body is empty here; in the game this method is abstract.
     */
    protected void handleDataMarker(String metadata, BlockPos position, ServerLevelAccessor level,
            RandomSource random, BoundingBox box) {
    }
}
