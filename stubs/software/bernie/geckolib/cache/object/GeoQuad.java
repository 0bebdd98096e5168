// Stand-in for GeckoLib's GeoQuad: only the members this mod calls.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
