// Stand-in for Minecraft's FoodProperties: the value type of the food component, with no members the mod calls.
package net.minecraft.world.food;

public record FoodProperties() {
}
