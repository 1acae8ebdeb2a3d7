package net.mgsx.gltf.loaders.glb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Vector3;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import unnamed.GlbFixture;

class GLBLoaderTest {
    @Test
    void loadsNamedNodeTreeAndMeshFromHandleBytes() {
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        // The headless backend has no GL; meshes only need GL calls that do nothing.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
        byte[] bytes = GlbFixture.twoNodeQuad();
        // Like a weapon skin handle: the name ends in .png and no such file exists.
        FileHandle handle = new FileHandle("no/such/skin.png") {
            @Override
            public InputStream read() {
                return new ByteArrayInputStream(bytes);
            }
        };

        Model model = new GLBLoader().load(handle, false).scene.model;

        assertEquals(1, model.nodes.size);
        Node root = model.nodes.first();
        assertEquals("root", root.id);
        Node child = root.getChild(0);
        assertEquals("child", child.id);
        assertEquals(new Vector3(1, 2, 8), child.globalTransform.getTranslation(new Vector3()));
        MeshPart part = child.parts.first().meshPart;
        assertEquals(4, part.mesh.getNumVertices());
        assertEquals(6, part.size);
        assertEquals(GL20.GL_TRIANGLES, part.primitiveType);
    }
}
