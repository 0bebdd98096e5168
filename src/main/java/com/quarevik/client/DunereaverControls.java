/*
 * Binds six pack-control keys and turns them, together with the jump key and the attack input,
 * into numbered control requests sent to the server. Key mappings register on the mod bus, while
 * the tick and attack listeners register on the Forge bus. Each client tick sends at most one
 * operation, picked by a fixed priority: a fresh jump press while mounted, then bite, dash, tail,
 * roar, command cycle and target. The static fields jumpWasDown and previousMount carry jump and
 * mount state from one tick to the next. ControlContext enables each key only while
 * PackControlRequests reports the matching alpha.
 */
package com.quarevik.client;

import com.quarevik.client.trial.TrialOverlay;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.PackControlPayload;
import com.quarevik.pack.PackControlRequests;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import org.lwjgl.glfw.GLFW;

public final class DunereaverControls {
    private static final String CATEGORY = "key.categories.bestiary_unbound.pack";
    /**
     * MOUNTED needs a ridden alpha, AIMED_ALPHA needs a commandAlpha result and NEARBY_ALPHA needs
     * a targetCommandAlpha result.
     */
    private enum ControlScope { MOUNTED, AIMED_ALPHA, NEARBY_ALPHA }
    private static final IKeyConflictContext MOUNTED = new ControlContext(ControlScope.MOUNTED);
    private static final IKeyConflictContext COMMAND = new ControlContext(ControlScope.AIMED_ALPHA);
    private static final IKeyConflictContext TARGET_CONTEXT = new ControlContext(ControlScope.NEARBY_ALPHA);
    private static final KeyMapping BITE = key("bite", GLFW.GLFW_KEY_R, MOUNTED);
    private static final KeyMapping DASH = key("dash", GLFW.GLFW_KEY_G, MOUNTED);
    private static final KeyMapping TAIL = key("tail", GLFW.GLFW_KEY_C, MOUNTED);
    private static final KeyMapping ROAR = key("roar", GLFW.GLFW_KEY_V, MOUNTED);
    private static final KeyMapping CYCLE = key("command", GLFW.GLFW_KEY_B, COMMAND);
    private static final KeyMapping TARGET = key(
                    "target", GLFW.GLFW_KEY_H, TARGET_CONTEXT);
    /**
     * Holds the jump key state from the previous tick, so operation 3 fires only on the tick the
     * key goes from up to down.
     */
    private static boolean jumpWasDown;
    /**
     * Entity id of the alpha ridden last tick, or -1 when none.
     */
    private static int previousMount = -1;

    public static void register(IEventBus modBus) {
        modBus.addListener(DunereaverControls::registerKeys);
        MinecraftForge.EVENT_BUS.addListener(DunereaverControls::tick);
        MinecraftForge.EVENT_BUS.addListener(DunereaverControls::attack);
        MinecraftForge.EVENT_BUS.addListener(TrialOverlay::tick);
        MinecraftForge.EVENT_BUS.addListener(TrialOverlay::render);
    }

    private static KeyMapping key(String name, int key, IKeyConflictContext context) {
        return new KeyMapping("key.bestiary_unbound.pack." + name, context, InputConstants.Type.KEYSYM,
                key, CATEGORY);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(BITE); event.register(DASH); event.register(TAIL);
        event.register(ROAR); event.register(CYCLE); event.register(TARGET);
    }

    /**
     * While the player rides an alpha, an attack click is cancelled without a hand swing and
     * becomes operation 0, the same code the bite key sends.
     */
    private static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft client = Minecraft.getInstance();
        if (!event.isAttack() || client.screen != null || client.isPaused()
                || PackControlRequests.mountedAlpha(client.player) == null) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        Packets.sendToServer(new PackControlPayload(0));
    }

    private static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // With no player or level, both fields reset, so the next world starts with no mount and
        // the jump key counted as up.
        if (client.player == null || client.level == null) {
            previousMount = -1; jumpWasDown = false; return;
        }
        // A change of mount resets the jump edge, so a new saddle does not inherit a jump
        // that began in the previous one.
        DunereaverEntity mount = PackControlRequests.mountedAlpha(client.player);
        int mountId = mount == null ? -1 : mount.getId();
        boolean jumpDown = client.options.keyJump.isDown();
        if (previousMount != mountId) {
            previousMount = mountId; jumpWasDown = false;
        }
        boolean active = client.screen == null && !client.isPaused()
                && client.player.isAlive() && !client.player.isSpectator();
        // Jump state is still recorded while a screen or pause is active, so a jump held through
        // closing a menu does not fire on the first active tick.
        if (!active) { jumpWasDown = jumpDown; return; }
        int operation = -1;
        // For example, jump up last tick and down now sets operation 3, and holding it on the next
        // tick gives no new jump.
        if (mount != null && jumpDown && !jumpWasDown) operation = 3;
        jumpWasDown = jumpDown;
        if (mount != null) {
            // Each pressed call runs before the operation check, so a lower-priority key's queued
            // clicks are drained and dropped on a tick that already chose an operation.
            if (pressed(BITE) && operation == -1) operation = 0;
            if (pressed(DASH) && operation == -1) operation = 1;
            if (pressed(TAIL) && operation == -1) operation = 6;
            if (pressed(ROAR) && operation == -1) operation = 2;
        }
        // CYCLE and TARGET are read even without a mount, and only when their alpha lookup returns
        // non-null.
        if (PackControlRequests.commandAlpha(client.player) != null && pressed(CYCLE) && operation == -1) operation = 4;
        if (PackControlRequests.targetCommandAlpha(client.player) != null && pressed(TARGET) && operation == -1) operation = 5;
        if (operation == -1) return;
        Packets.sendToServer(new PackControlPayload(operation));
        // After the request is sent, the mount is also told to predict the jump on the client.
        if (operation == 3 && mount != null) mount.pactPredictJump(client.player);
    }

    /**
     * Drains every queued click, so several presses within one tick count as a single press.
     */
    private static boolean pressed(KeyMapping key) {
        boolean pressed = false;
        while (key.consumeClick()) pressed = true;
        return pressed;
    }

    /** Key context that is active only while the matching alpha is available to the player. */
    private record ControlContext(ControlScope scope) implements IKeyConflictContext {
        @Override public boolean isActive() {
            Minecraft client = Minecraft.getInstance();
            if (client.screen != null || client.player == null || client.level == null || client.isPaused()) return false;
            return switch (scope) {
                case MOUNTED -> PackControlRequests.mountedAlpha(client.player) != null;
                case AIMED_ALPHA -> PackControlRequests.commandAlpha(client.player) != null;
                case NEARBY_ALPHA -> PackControlRequests.targetCommandAlpha(client.player) != null;
            };
        }

        /**
         * Any two ControlContext keys are reported as conflicting whatever their scopes, as are
         * keys bound in the in-game and universal contexts.
         */
        @Override public boolean conflicts(IKeyConflictContext other) {
            return other instanceof ControlContext
                    || other == KeyConflictContext.IN_GAME || other == KeyConflictContext.UNIVERSAL;
        }
    }

    private DunereaverControls() { }
}
