package com.quarevik.client;

import com.quarevik.combat.PackHuntVfxLayout;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.HuntMarkPayload;
import com.quarevik.registry.ModParticles;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * The hunter's own view of its mark: while the server keeps sending it, a seal faces the camera
 * beside the marked prey, renewed once a game tick.
 */
public final class HuntMarkRenderer {
    /** Ticks the mark is shown without a refresh; the server sends it every four. */
    private static final int STALE = 10;

    private record Mark(int entityId, UUID target, long received) {
    }

    private static Mark mark;
    private static ClientLevel world;
    private static long sealed = Long.MIN_VALUE;

    private HuntMarkRenderer() {}

    public static void handle(HuntMarkPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) {
                return;
            }
            if (world != level) {
                clear();
                world = level;
            }
            mark = new Mark(payload.entityId(), payload.target(), level.getGameTime());
        });
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Mark current = mark;
        if (current == null || world == null) {
            return;
        }
        if (world != mc.level) {
            clear();
            return;
        }
        long now = world.getGameTime();
        Entity prey = world.getEntity(current.entityId());
        if (now - current.received() > STALE || now < current.received()
                || prey == null || !prey.isAlive() || !prey.getUUID().equals(current.target())) {
            mark = null;
            return;
        }
        if (now == sealed) {
            return;
        }
        sealed = now;
        PackHuntVfxLayout seal = PackHuntVfxLayout.at(prey.getBoundingBox(), event.getCamera().getPosition());
        // The seal ring reads its facing from the velocity and its size from the velocity's length.
        Vec3 facing = seal.normal().scale(seal.radius());
        world.addParticle(ModParticles.HUNT_SEAL.get(), seal.center().x, seal.center().y, seal.center().z,
                facing.x, facing.y, facing.z);
    }

    public static void clear() {
        mark = null;
        world = null;
        sealed = Long.MIN_VALUE;
    }
}
