// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.utils.IBLBuilder (a renderer
// tool, not rebuilt): image-based lighting is not computed; each map is a tiny cubemap of one
// colour taken from the light.
package net.mgsx.gltf.scene3d.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.utils.Disposable;

public class IBLBuilder implements Disposable {
    private final Color color;

    private IBLBuilder(Color color) {
        this.color = color;
    }

    public static IBLBuilder createOutdoor(DirectionalLight sun) {
        return new IBLBuilder(new Color(sun.color));
    }

    public static IBLBuilder createIndoor(DirectionalLight sun) {
        return new IBLBuilder(new Color(sun.color).mul(0.5f, 0.5f, 0.5f, 1f));
    }

    public Cubemap buildEnvMap(int size) {
        return build();
    }

    public Cubemap buildIrradianceMap(int size) {
        return build();
    }

    public Cubemap buildRadianceMap(int mipMapLevels) {
        return build();
    }

    private Cubemap build() {
        return new Cubemap(face(), face(), face(), face(), face(), face());
    }

    /** A 1x1 face; the texture data frees its pixmap after upload. */
    private PixmapTextureData face() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(color);
        pixmap.fill();
        return new PixmapTextureData(pixmap, null, false, true);
    }

    @Override
    public void dispose() {
    }
}
