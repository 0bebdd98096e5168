// Stand-in for Minecraft's SnowyDirtBlock: a block that can be snowy.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Only registers the snowy property, and unlike Minecraft's block, nothing here sets it from the
 * block above.
 */
public class SnowyDirtBlock extends Block {
    public static final BooleanProperty SNOWY = BooleanProperty.create("snowy");

    public SnowyDirtBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SNOWY);
    }
}
