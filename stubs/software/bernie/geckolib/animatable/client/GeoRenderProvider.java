// Stand-in for GeckoLib's GeoRenderProvider: only the members this mod calls.
package software.bernie.geckolib.animatable.client;

public interface GeoRenderProvider {
}
