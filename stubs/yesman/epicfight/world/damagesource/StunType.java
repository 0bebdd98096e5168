// Stand-in for Epic Fight's StunType: only the members this mod looks up reflectively.
package yesman.epicfight.world.damagesource;

public enum StunType {
}
