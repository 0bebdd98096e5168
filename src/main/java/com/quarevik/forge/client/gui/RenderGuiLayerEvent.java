/*
 * Wraps one HUD layer's render with a layer key, graphics context and frame timing, so listeners
 * can tell layers apart by getName, for example against the keys in VanillaGuiLayers. Pre is
 * cancelable while Post is not, so only the before-phase can stop a layer from drawing.
 */
package com.quarevik.forge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fires around one named HUD layer.
 */
public abstract class RenderGuiLayerEvent extends Event {
    /**
     * Identifies the layer; listeners compare it against known keys to pick the layer they handle.
     */
    private final ResourceLocation name;
    private final GuiGraphics guiGraphics;
    private final DeltaTracker partialTick;

    protected RenderGuiLayerEvent(ResourceLocation name, GuiGraphics guiGraphics,
            DeltaTracker partialTick) {
        this.name = name;
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public final ResourceLocation getName() {
        return name;
    }

    public final GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    public final DeltaTracker getPartialTick() {
        return partialTick;
    }

    /** Cancelling suppresses the named layer. */
    @Cancelable
    public static final class Pre extends RenderGuiLayerEvent {
        public Pre(ResourceLocation name, GuiGraphics guiGraphics, DeltaTracker partialTick) {
            super(name, guiGraphics, partialTick);
        }
    }

    public static final class Post extends RenderGuiLayerEvent {
        public Post(ResourceLocation name, GuiGraphics guiGraphics, DeltaTracker partialTick) {
            super(name, guiGraphics, partialTick);
        }
    }
}
