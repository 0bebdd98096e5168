// Stand-in for Minecraft's KeyMapping (with Forge's conflict contexts): only the members this mod calls; clicks are
// counted per key on the registered mappings whose context is active.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private final String category;
    private IKeyConflictContext context = KeyConflictContext.UNIVERSAL;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, type, keyCode, category);
        this.context = context;
    }

    KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
        this.category = category;
    }

    /**
     * A key went down: a click on each mapping of the game's options (the vanilla ones and those registered by
     * {@code RegisterKeyMappingsEvent}) bound to it whose conflict context is active now.
     */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.key.equals(key) && mapping.context.isActive()) {
                mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
