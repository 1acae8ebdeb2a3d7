/*
 * Builds a Player against a GameWorld that holds only a Bullet physics world, feeds it two network
 * snapshots, runs one frame and checks its position and health values. TestSheets.install must run
 * first, because the Player's character and weapon ids are looked up in the fixture sheets. The
 * GameWorld is allocated without running its constructor, so only the physicsWorld field is set.
 */
package unnamed;

import com.badlogic.gdx.physics.bullet.Bullet;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver;
import com.bravobex.game.net.Network;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerTest {

    /** A GameWorld without GL: only the physics world a model-less Player touches. */
    /** Held for the whole run: Bullet's finalizers would otherwise free the parts before the world. */
    private static Object[] keep;

    private static GameWorld physicsOnlyWorld() throws Exception {
        // Loads Bullet's native library; no bt object may be created before this call.
        Bullet.init();
        btDefaultCollisionConfiguration config = new btDefaultCollisionConfiguration();
        btCollisionDispatcher dispatcher = new btCollisionDispatcher(config);
        btDbvtBroadphase broadphase = new btDbvtBroadphase();
        btSequentialImpulseConstraintSolver solver = new btSequentialImpulseConstraintSolver();
        btDiscreteDynamicsWorld physics = new btDiscreteDynamicsWorld(dispatcher, broadphase, solver, config);
        keep = new Object[] {config, dispatcher, broadphase, solver, physics};
        Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance skips every GameWorld constructor, so every field except physicsWorld
        // (set below) stays null or zero, and Player code that touches another field would throw.
        GameWorld world = (GameWorld) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(GameWorld.class);
        Field f = GameWorld.class.getDeclaredField("physicsWorld");
        f.setAccessible(true);
        f.set(world, physics);
        return world;
    }

    /**
     * A live snapshot for player id 2 at the given x with health 80, armor 20 and headArmor 5.
     */
    private static Network.PlayerState state(float x) {
        Network.PlayerState s = new Network.PlayerState();
        s.id = 2;
        s.x = x;
        s.alive = true;
        s.health = 80;
        s.armor = 20;
        s.headArmor = 5;
        return s;
    }

    @Test
    void snapshotStatesMoveThePlayerPartWayTowardTheTarget() throws Exception {
        TestSheets.install();
        Network.PlayerInfo info = new Network.PlayerInfo();
        info.id = 2;
        // Character 1 and weapon 1 are the Soldier and M4A1 rows of the TestSheets sheets.
        info.character = 1;
        info.weapon = 1;
        Player p = new Player(info, physicsOnlyWorld());

        // Two snapshots, at x 0 and then x 10, followed by a single 1/60 s step.
        p.applyState(state(0));
        p.applyState(state(10));
        p.update(1 / 60f);

        float x = p.getPosition().x;
        // Any x strictly between 0 and 10 passes; exactly 0 or exactly 10 fails.
        assertTrue(x > 0 && x < 10, "x = " + x);
        assertEquals(80, p.health);
        // The expected 25 is the snapshot's armor 20 plus its headArmor 5, and maxArmor is
        // expected to hold the same 25.
        assertEquals(25, p.armor);
        assertEquals(25, p.maxArmor);
    }
}
