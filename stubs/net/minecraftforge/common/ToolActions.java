// Stand-in for Forge's ToolActions: only the actions this mod checks.
package net.minecraftforge.common;

public final class ToolActions {
    public static final ToolAction SHIELD_BLOCK = new ToolAction("shield_block");

    private ToolActions() {
    }
}
