// Stand-in for GeckoLib's PlayState: only the members this mod calls.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
