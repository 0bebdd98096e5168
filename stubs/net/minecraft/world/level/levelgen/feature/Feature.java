// Stand-in for Minecraft's Feature: something world generation places, such as a nest.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configCodec;

    protected Feature(Codec<FC> configCodec) {
        this.configCodec = configCodec;
    }

    /** Decodes a configured feature's data: this feature with its {@code config}. */
    public MapCodec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<ConfiguredFeature<FC, Feature<FC>>> decode(DynamicOps<T> ops, T map) {
                return ops.get(map, "config").flatMap(config -> configCodec.parse(ops, config))
                        .map(config -> new ConfiguredFeature<>(Feature.this, config));
            }

            @Override
            public <T> T encode(ConfiguredFeature<FC, Feature<FC>> input, DynamicOps<T> ops, T map) {
                // Encoding always throws here, while Minecraft's configured feature codec can also
                // write data.
                throw new UnsupportedOperationException("Configured features are only read from data files");
            }
        };
    }

    public abstract boolean place(FeaturePlaceContext<FC> context);
}
