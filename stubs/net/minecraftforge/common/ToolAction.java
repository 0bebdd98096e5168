// Stand-in for Forge's ToolAction: a named action an item stack may perform.
package net.minecraftforge.common;

public record ToolAction(String name) {
}
