/*
 * Builds the owner's controls: a three-column grid of toggles, one per detection category, then
 * cycle buttons for orders, stance and guard anchor, then sweep and done. Each control sends one
 * command id and one int through send. The filter value is kept locally and resent whole after
 * each toggle. The anchor row is shown only while the mode is GUARD, and arrange moves the bottom
 * pair to match. tick closes the screen if the bird dies or is removed, the viewer is not its
 * owner, or it is more than 12 blocks away.
 */
package com.quarevik.client;

import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.entity.ResonanceCompanion;
import com.quarevik.entity.ResonanceDetection;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.ResonanceBirdControlPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** Owner-only screen for the bird's detection filter and companion orders. Each control sends one
 * packet to the server; the screen closes when the owner leaves or the bird is gone. */
public final class ResonanceBirdScreen extends Screen {
    private static final String KEY = "screen.bestiary_unbound.resonance_bird.";
    private static final int WIDTH = 204;
    private static final int TOGGLE = 66;
    private static final int ROW = 24;

    private final ResonanceBirdEntity bird;
    /**
     * Copied from the bird once and then updated only by this screen's toggles.
     */
    private int filter;
    private int top;
    private int orders;
    private net.minecraft.client.gui.components.CycleButton<Boolean> anchor;
    private net.minecraft.client.gui.components.Button sweep;
    private net.minecraft.client.gui.components.Button done;

    public ResonanceBirdScreen(ResonanceBirdEntity bird) {
        super(bird.getDisplayName());
        this.bird = bird;
        this.filter = bird.detectionFilter();
    }

    @Override
    protected void init() {
        // Centres the 204-wide column and places the title 88 pixels above the middle.
        int left = width / 2 - WIDTH / 2;
        top = height / 2 - 88;
        ResonanceDetection.Category[] categories = ResonanceDetection.Category.values();
        for (int i = 0; i < categories.length; i++) {
            ResonanceDetection.Category category = categories[i];
            // Columns step 69 (a 66-wide button plus a 3-pixel gap), so three fill 204 exactly;
            // index 4 lands at left+69, top+48.
            int x = left + (i % 3) * 69;
            int y = top + ROW + (i / 3) * ROW;
            addRenderableWidget(Button.builder(toggleLabel(category), button -> {
                        filter = ResonanceDetection.toggle(filter, category);
                        button.setMessage(toggleLabel(category));
                        send(0, filter);
                    })
                    .bounds(x, y, TOGGLE, 20)
                    .build());
        }
        // The 48 matches two toggle rows, and 8 pixels of gap sit above the orders.
        orders = top + ROW + 48 + 8;
        addRenderableWidget(CycleButton.builder((ResonanceCompanion.Mode mode) ->
                        Component.translatable(KEY + mode.name().toLowerCase(Locale.ROOT)))
                .withValues(ResonanceCompanion.Mode.values())
                .withInitialValue(bird.companionMode())
                .create(left, orders, WIDTH, 20, Component.translatable(KEY + "orders"), (button, mode) -> {
                    send(1, mode.ordinal());
                    // Re-lays the screen immediately, so the anchor row appears or hides as the
                    // mode changes.
                    arrange(mode == ResonanceCompanion.Mode.GUARD);
                }));
        addRenderableWidget(CycleButton.builder((ResonanceCompanion.Stance stance) ->
                        Component.translatable(KEY + "stance_" + stance.name().toLowerCase(Locale.ROOT)))
                .withValues(ResonanceCompanion.Stance.values())
                .withInitialValue(bird.companionStance())
                .create(left, orders + ROW, WIDTH, 20, Component.translatable(KEY + "stance"),
                        (button, stance) -> send(3, stance.ordinal())));
        anchor = addRenderableWidget(CycleButton.builder((Boolean place) ->
                        Component.translatable(KEY + (place ? "guard_place" : "guard_owner")))
                .withValues(false, true).withInitialValue(bird.companionGuardHome())
                .create(left, orders + ROW * 2, WIDTH, 20, Component.translatable(KEY + "guard_anchor"),
                        (button, place) -> send(4, place ? 1 : 0)));
        // Sweep and done are built at y 0 and placed by arrange; sweep also closes the screen
        // after sending.
        sweep = addRenderableWidget(Button.builder(Component.translatable(KEY + "sweep"), button -> {
                    send(2, 0);
                    onClose();
                })
                .bounds(left, 0, 100, 20)
                .build());
        done = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(left + 104, 0, 100, 20)
                .build());
        // Required here because the bottom buttons have no real position until arrange runs.
        arrange(bird.companionMode() == ResonanceCompanion.Mode.GUARD);
    }

    private void arrange(boolean guarding) {
        anchor.visible = guarding;
        // Guarding puts the bottom pair at orders+78, below three rows; otherwise they sit at
        // orders+54.
        int bottom = orders + (guarding ? 3 : 2) * ROW + 6;
        sweep.setY(bottom);
        done.setY(bottom);
    }

    private Component toggleLabel(ResonanceDetection.Category category) {
        boolean selected = ResonanceDetection.selected(filter, category);
        MutableComponent name = Component.translatable(KEY + category.name().toLowerCase(Locale.ROOT));
        return Component.literal(selected ? "● " : "○ ").append(name)
                .withStyle(Style.EMPTY.withColor(selected
                        ? TextColor.fromRgb(category.color())
                        : TextColor.fromRgb(0x8A8478)));
    }

    /**
     * Command ids used here: 0 filter, 1 mode ordinal, 2 sweep, 3 stance ordinal, 4 anchor (1 for
     * place, 0 for owner).
     */
    private void send(int command, int value) {
        Packets.sendToServer(new ResonanceBirdControlPayload(bird.getId(), command, value));
    }

    @Override
    public void tick() {
        // A null client or player is treated like a failed check and closes the screen.
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (!bird.isAlive() || bird.isRemoved() || player == null
                || !player.getUUID().equals(bird.getOwnerUUID()) || bird.distanceTo(player) > 12.0) {
            onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // False keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Title at top, the report label 13 pixels below it, and the first toggle row at top+24.
        guiGraphics.drawCenteredString(font, title, width / 2, top, 0xFFFFFF);
        guiGraphics.drawString(font, Component.translatable(KEY + "report"), width / 2 - WIDTH / 2, top + 13,
                0xB8B0A0);
    }
}
