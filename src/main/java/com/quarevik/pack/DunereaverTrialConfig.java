/*
 * Defines the server-side Forge config spec for the dunereaver pack trials and registers it under
 * a fixed file name. The static initializer fills every value and then builds SPEC, so all values
 * exist before any code reads them. requiredPlayerKills combines two of these values into the
 * target that is sent to clients.
 */
package com.quarevik.pack;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/** Server config values for the dunereaver pack trials. */
public final class DunereaverTrialConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.IntValue HUNT_KILLS;
    public static final ForgeConfigSpec.IntValue HUNT_PLAYER_KILLS;
    public static final ForgeConfigSpec.IntValue HUNT_TICKS;
    public static final ForgeConfigSpec.IntValue HUNT_RADIUS;
    public static final ForgeConfigSpec.IntValue HUNT_SCAN_RADIUS;
    public static final ForgeConfigSpec.IntValue OUTSIDE_GRACE_TICKS;
    public static final ForgeConfigSpec.ConfigValue<String> OFFERING_ITEM;
    public static final ForgeConfigSpec.IntValue OFFERING_COUNT;
    public static final ForgeConfigSpec.IntValue DEFENSE_RADIUS;
    public static final ForgeConfigSpec.IntValue DEFENSE_TICKS;
    public static final ForgeConfigSpec SPEC;

    static {
        // Every key defined between this push and the matching pop lands in the dunereaver_trials
        // section; SPEC is built only after pop, so the section is closed first.
        BUILDER.push("dunereaver_trials");
        HUNT_KILLS = BUILDER.comment("Hostile enemies defeated together during the night hunt.").defineInRange("hunt_kills", 10, 1, 100);
        HUNT_PLAYER_KILLS = BUILDER.comment("Distinct credited enemies the challenger must personally damage; capped at hunt_kills.").defineInRange("hunt_player_kills", 3, 1, 100);
        // Forge keeps each defineInRange value within its bounds, so readers can count on
        // hunt_ticks lying between 200 and 72000.
        HUNT_TICKS = BUILDER.comment("Active server ticks; pauses while the challenger is offline.").defineInRange("hunt_ticks", 6000, 200, 72000);
        HUNT_RADIUS = BUILDER.defineInRange("hunt_radius", 48, 12, 128);
        HUNT_SCAN_RADIUS = BUILDER.defineInRange("hunt_scan_radius", 32, 8, 64);
        OUTSIDE_GRACE_TICKS = BUILDER.defineInRange("outside_grace_ticks", 200, 20, 2400);
        // The validator accepts any string that parses as a resource location; a value failing the
        // check is not accepted, and the default item is used instead.
        OFFERING_ITEM = BUILDER.define("offering_item", "minecraft:beef", value -> value instanceof String id && ResourceLocation.tryParse(id) != null);
        OFFERING_COUNT = BUILDER.comment("Food heap size for new offerings; paid older offerings retain their saved requirement.").defineInRange("offering_pile_size", 12, 1, 64);
        DEFENSE_RADIUS = BUILDER.defineInRange("defense_radius", 48, 16, 128);
        DEFENSE_TICKS = BUILDER.defineInRange("defense_ticks", 12000, 600, 72000);
        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    public static void register(ModContainer container) {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SPEC, "bestiary_unbound-dunereaver-trials.toml");
    }

    /** Returns the distinct-kill target for the challenger, capped at hunt_kills. */
    public static int requiredPlayerKills() {
        // The cap keeps the personal target reachable: with hunt_player_kills 5 and hunt_kills 3,
        // the challenger needs 3.
        return Math.min(HUNT_PLAYER_KILLS.get(), HUNT_KILLS.get());
    }

    private DunereaverTrialConfig() {}
}
