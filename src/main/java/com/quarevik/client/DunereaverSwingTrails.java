/*
 * Keeps per-entity ribbon trails for claw and tail swings and draws them each frame. A static
 * table maps each tracked bone name to its part and ribbon index. The trail layer looks a bone up,
 * checks swinging, then samples into the trail obtained through state. States sit in a weak map
 * keyed by entity and are created lazily with one trail per bone of a part. render drops states
 * whose entity was removed or is in another level, then draws every stored trail into one glow
 * buffer, styled by the entity's frenzy flag.
 */
package com.quarevik.client;

import com.quarevik.client.vfx.RibbonTrail;
import com.quarevik.client.vfx.VfxRenderTypes;
import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Ribbon trails following claw and tail tips through their swing windows.
 */
final class DunereaverSwingTrails {
    /**
     * Bones are listed in ribbon order, and every ribbon of a part gets its life value. Claws have
     * three ribbons and the tail has one.
     */
    enum Part {
        LEFT_CLAW(6.0D, "left_fore_toe_1", "left_fore_toe_2",
                "left_fore_toe_3"),
        RIGHT_CLAW(6.0D, "right_fore_toe_1", "right_fore_toe_2",
                "right_fore_toe_3"),
        TAIL(8.0D, "tail_6");

        final String[] bones;
        final int ribbons;
        final double life;

        Part(double life, String... bones) {
            this.bones = bones;
            this.ribbons = bones.length;
            this.life = life;
        }
    }

    /**
     * Gives the part and the index into that part's ribbon array where a bone's samples go.
     */
    record Slot(Part part, int ribbon) {}

    /**
     * Filled once by the static block below; any other bone name looks up to null.
     */
    private static final Map<String, Slot> SLOTS = new HashMap<>();
    static final RibbonTrail.Style BONE = new RibbonTrail.Style(
            0xFFFBF0, 0xF4E9D2, 0.95F, 1.2F, 0x4A3A2A, 0.5F);

    /** Used while the entity is frenzied. */
    static final RibbonTrail.Style EMBER = new RibbonTrail.Style(
            0xFFE08A, 0xFF8A2A, 1.0F, 1.8F, 0xC2321A, 0.6F);

    /**
     * Weak keys let a state go once nothing else holds the entity, and render also prunes removed
     * entities.
     */
    private static final Map<DunereaverEntity, State> STATES = new WeakHashMap<>();

    static final class State {
        final Map<Part, RibbonTrail[]> trails = new EnumMap<>(Part.class);

        /**
         * The array is built on first request with one trail per bone, so every slot's ribbon
         * index is in range.
         */
        RibbonTrail[] of(Part part) {
            return trails.computeIfAbsent(part, p -> {
                var trail = new RibbonTrail[p.ribbons];
                for (int i = 0; i < trail.length; i++) {
                    trail[i] = new RibbonTrail(p.life);
                }
                return trail;
            });
        }

        /** Latest tip of the middle ribbon, or null if none was sampled within the last two ticks. */
        Vec3 freshTip(Part part, double now) {
            RibbonTrail[] ribbons = trails.get(part);
            // The middle ribbon is index 1 of the three claw ribbons and index 0 for the tail.
            var sample = ribbons == null ? null : ribbons[ribbons.length / 2].head();
            // A head stamped at 10.0 still counts at now 12.0 but not at 12.5.
            return sample == null || now - sample.time() > 2.0
                    ? null : sample.tip();
        }
    }

    private DunereaverSwingTrails() {}

    static {
        for (Part part : Part.values()) {
            for (int ribbon = 0; ribbon < part.bones.length; ribbon++) {
                SLOTS.put(part.bones[ribbon], new Slot(part, ribbon));
            }
        }
    }

    static State state(DunereaverEntity alpha) {
        // Creating the state here is what makes an entity appear in render. peek reads without
        // creating.
        return STATES.computeIfAbsent(alpha, ignored -> new State());
    }

    static State peek(DunereaverEntity alpha) {
        return STATES.get(alpha);
    }

    /**
     * Drops every entity's state and trails at once.
     */
    static void clear() {
        STATES.clear();
    }

    static Slot slotFor(String bone) { return SLOTS.get(bone); }

    /**
     * Whether the part is inside its action's swing window, in animation ticks.
     */
    static boolean swinging(Part part, DunereaverAction action, double tick) {
        return switch (part) {
            // The windows are inclusive and each belongs to one action, so a claw leaves no trail
            // during the other claw's swing or a spin.
            case LEFT_CLAW -> action == DunereaverAction.CLAW_LEFT
                    && tick >= 6.5 && tick <= 11.5;
            case RIGHT_CLAW -> action == DunereaverAction.CLAW_RIGHT
                    && tick >= 6.5 && tick <= 11.5;
            case TAIL -> action == DunereaverAction.SPIN
                    && tick >= 14.0 && tick <= 35.0;
        };
    }

    /** Draws all trails after particles, dropping states of removed entities or other levels. */
    static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Draws only at the after-particles stage, and skips the work when there is no level or no
        // stored state.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || minecraft.level == null || STATES.isEmpty()) {
            return;
        }

        // This clock matches the one the layer stamps samples with, so game time plus partial tick
        // measures trail age consistently.
        double now = minecraft.level.getGameTime() + (double) Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false);
        // Pruning first keeps despawned entities and entities from a previous level from being
        // drawn.
        STATES.entrySet().removeIf(entry -> entry.getKey().isRemoved()
                || entry.getKey().level() != minecraft.level);

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(VfxRenderTypes.GLOW);
        Vec3 camera = event.getCamera().getPosition();
        for (var entry : STATES.entrySet()) {
            // The style is picked per entity each frame, so all its trails switch together when
            // frenzy changes.
            RibbonTrail.Style look = entry.getKey().isFrenzied() ? EMBER : BONE;
            for (RibbonTrail[] ribbons : entry.getValue().trails.values()) {
                for (RibbonTrail trail : ribbons) {
                    // Every stored trail gets the current time and pose, including trails whose
                    // part is no longer swinging.
                    trail.render(out, RenderBridge.pose(event), camera, now, look);
                }
            }
        }
        // Flushes the glow batch so the trails are drawn during this stage.
        buffers.endBatch(VfxRenderTypes.GLOW);
    }
}
