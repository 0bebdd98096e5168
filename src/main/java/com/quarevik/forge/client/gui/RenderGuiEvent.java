/*
 * Carries the graphics context and frame timing of a HUD render pass to listeners, which draw
 * through getGuiGraphics; the abstract base holds the shared fields and the nested subclass fixes
 * the phase.
 */
package com.quarevik.forge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

/**
 * HUD frame render event.
 */
public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics guiGraphics;
    /**
     * Holds the DeltaTracker itself rather than a float; listeners read the partial tick from it.
     */
    private final DeltaTracker partialTick;

    protected RenderGuiEvent(GuiGraphics guiGraphics, DeltaTracker partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public final GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    public final DeltaTracker getPartialTick() {
        return partialTick;
    }

    /** Fires after the HUD of the current frame has rendered. */
    public static final class Post extends RenderGuiEvent {
        public Post(GuiGraphics guiGraphics, DeltaTracker partialTick) {
            super(guiGraphics, partialTick);
        }
    }
}
