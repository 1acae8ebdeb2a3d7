/*
 * Keeps one entry per dropped weapon, keyed by drop id. spawn replaces any entry with the same id
 * and casts a ray down to find the ground. When the weapon has a model file, spawn also adds a
 * GLTF scene lifted so its lowest point sits just above the ground. despawn and dispose take
 * scenes back out of the world's scene manager, and findNearest scans all entries for the closest
 * one within a range.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.Network;

import net.mgsx.gltf.scene3d.scene.Scene;

/**
 * Armas largadas no mapa: um Scene GLTF por drop, assentado sobre o chão,
 * com busca do drop mais próximo de uma posição.
 */
public class WeaponDropManager implements Disposable {

    /** pequena folga acima do chão contra z-fighting */
    private static final float GROUND_OFFSET = 0.01f;
    private static final float DEFAULT_SCALE = 1f;
    static final float PICKUP_RANGE = 10f;

    /**
     * weapon may be null; the entry then gets no scene but is still stored and can be returned by
     * findNearest.
     */
    public static class WeaponDropEntry {
        public final Network.WeaponDrop drop;
        public final WeaponDef weapon;
        public final Vector3 position = new Vector3();
        Scene scene;

        WeaponDropEntry(Network.WeaponDrop drop) {
            this.drop = drop;
            this.weapon = WeaponDef.getByOnlineId(drop.weapon);
        }
    }

    private final GameWorld world;
    public final IntMap<WeaponDropEntry> drops = new IntMap<WeaponDropEntry>();

    public WeaponDropManager(GameWorld world) {
        this.world = world;
    }

    public void spawn(Network.WeaponDrop drop) {
        // Despawning first makes a repeated id replace the old scene instead of leaving it behind
        // in the scene manager.
        despawn(drop.id);
        WeaponDropEntry entry = new WeaponDropEntry(drop);

        // The ray starts 1 unit above the drop and reaches 11 down; from drop.y 5 the start is 6,
        // and a hit of 3 gives ground at 3, while a hit of 11 or more counts as a miss and keeps
        // drop.y.
        Vector3 from = new Vector3(drop.x, drop.y + 1f, drop.z);
        float hit = world.raycastGround(from, new Vector3(0, -1, 0), 11f, null);
        float groundY = hit < 11f ? from.y - hit : drop.y;
        entry.position.set(drop.x, groundY + GROUND_OFFSET, drop.z);

        if (entry.weapon != null && entry.weapon.modelPath != null
                && Gdx.files.internal(entry.weapon.modelPath).exists()) {
            // Wraps the loaded scene in a new Scene so each drop has its own transform.
            entry.scene = new Scene(world.loadScene(entry.weapon.modelPath).scene);
            Matrix4 transform = entry.scene.modelInstance.transform;
            // As a product T * Ry * Rx, this turns the model 90 degrees about its own X first,
            // then applies the yaw about world Y, then the translation.
            transform.setToTranslation(entry.position)
                    .rotate(Vector3.Y, drop.yaw)
                    .rotate(Vector3.X, 90f);
            // assenta o modelo sobre o chão pela base da caixa envolvente
            BoundingBox bounds = entry.scene.modelInstance.calculateBoundingBox(new BoundingBox());
            // With the box in world space, trn lifts the model by the gap to the target height:
            // min.y 2.95 with groundY 3 rises by 0.06 to 3.01.
            bounds.mul(transform);
            transform.trn(0, groundY + GROUND_OFFSET - bounds.min.y, 0);
            world.sceneManager.addScene(entry.scene);
        }
        drops.put(drop.id, entry);
    }

    public void despawn(int dropId) {
        WeaponDropEntry entry = drops.remove(dropId);
        if (entry != null && entry.scene != null) {
            world.sceneManager.removeScene(entry.scene);
        }
    }

    /**
     * A drop counts only when strictly closer than range; the result is null when none qualifies,
     * and a tie keeps the entry met first.
     */
    public WeaponDropEntry findNearest(Vector3 position, float range) {
        WeaponDropEntry nearest = null;
        float best = range;
        for (WeaponDropEntry entry : drops.values()) {
            float distance = entry.position.dst(position);
            if (distance < best) {
                best = distance;
                nearest = entry;
            }
        }
        return nearest;
    }

    @Override
    public void dispose() {
        // Only detaches scenes from the scene manager before clearing the map.
        for (WeaponDropEntry entry : drops.values()) {
            if (entry.scene != null) {
                world.sceneManager.removeScene(entry.scene);
            }
        }
        drops.clear();
    }
}
