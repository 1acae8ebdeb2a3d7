/*
 * Animates and draws a fire strip along a bar in one additive pass. Seven pulsing flame sprites
 * cycle through the first four cells of a 4x4 sheet, and embers spawned at a steady rate drift left and
 * rise. Particle y is measured down from barTop and drawn at barTop − y. update and draw should
 * get the same width and barTop.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * Fire effect: soft flame billboards plus drifting ember particles, all in a single additive
 * pass.
 */
public class FireParticles implements Disposable {

	private final Texture sparkTexture;
	private final Texture fireTexture;
	/**
	 * The first row of four cells of a 4x4 grid cut from the fire texture, cycled by time in draw.
	 */
	private final TextureRegion[] flameRegions = new TextureRegion[4];

	private static class Particle {
		/**
		 * life counts down from maxLife. y is measured downward from barTop, so a falling y moves
		 * the ember up on screen.
		 */
		float x, y, vx, vy, life, maxLife, size;
	}

	private final Array<Particle> particles = new Array<>();
	private float spawnTimer;
	private float time;

	public FireParticles() {
		sparkTexture = new Texture(Gdx.files.internal("gwm/Particles/Texture/SparkYellow_TX_64_1x1.png"));
		sparkTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		fireTexture = new Texture(Gdx.files.internal("gwm/Particles/Texture/Fire_4x4.png"));
		fireTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		int cellW = fireTexture.getWidth() / 4;
		int cellH = fireTexture.getHeight() / 4;
		for (int i = 0; i < 4; i++) {
			flameRegions[i] = new TextureRegion(fireTexture, (i % 4) * cellW, (i / 4) * cellH, cellW, cellH);
		}
	}

	/** Advances the embers and spawns new ones between x = -50 and 0.75 * width. */
	public void update(float delta, float width, float barTop) {
		time += delta;
		// Spawns 22 embers per second and carries the fraction over. A delta of 0.1 adds 2.2,
		// which spawns 2 embers and keeps 0.2.
		spawnTimer += delta * 22f;
		while (spawnTimer >= 1f) {
			spawnTimer -= 1f;
			Particle p = new Particle();
			p.x = MathUtils.random(-50f, width * 0.75f);
			p.y = barTop + 10f;
			p.vx = MathUtils.random(-45f, -10f);
			p.vy = MathUtils.random(-70f, -25f);
			p.maxLife = p.life = MathUtils.random(4f, 11f);
			p.size = MathUtils.random(1.5f, 4f);
			particles.add(p);
		}
		for (int i = particles.size - 1; i >= 0; i--) {
			Particle p = particles.get(i);
			p.life -= delta;
			// A steady leftward wind of 14 plus a sway of up to ±10. maxLife acts as a
			// per-particle phase so embers do not sway in step.
			p.vx += (-14f + MathUtils.sin(time * 1.3f + p.maxLife) * 10f) * delta;
			p.vy += -4f * delta;
			p.x += p.vx * delta;
			p.y += p.vy * delta;
			// Removes an ember once it has expired, risen more than 20 above barTop, or drifted
			// left of −30. Iterating backwards keeps removeIndex from skipping entries.
			if (p.life <= 0 || p.y < -20f || p.x < -30f) {
				particles.removeIndex(i);
			}
		}
	}

	/** Embers are drawn at y = barTop - particle y. */
	public void draw(SpriteBatch batch, float width, float barTop) {
		// Additive blending makes overlapping flames and embers brighten. The standard alpha blend
		// is restored at the end so later batch draws are unaffected.
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

		// Advances six frames per second through the four flame cells.
		TextureRegion flame = flameRegions[(int) (time * 6f) % 4];
		// flames: a row of soft, overlapping flame blobs
		int flames = 7;
		for (int i = 0; i < flames; i++) {
			// Flames are 70 apart with sizes 150, 180, 210 repeating. Alpha pulses between 0.16
			// and 0.28, with each flame's phase offset by its index.
			float x = width * 0.03f + i * 70f;
			float size = 150f + (i % 3) * 30f;
			float alpha = 0.22f + 0.06f * MathUtils.sin(time * 3f + i);
			batch.setColor(1f, 0.55f, 0.25f, alpha);
			batch.draw(flame, x - size / 2f, -size * 0.35f, size, size);
		}

		// embers
		for (Particle p : particles) {
			float life = p.life / p.maxLife;
			// Alpha fades in over the first sixth of life and out over the last third. At a life
			// fraction of 0.9, alpha = min(1, 2.7) · min(1, 0.6) = 0.6. Green falls as the ember
			// ages, reddening it.
			batch.setColor(1f, 0.75f + 0.25f * life, 0.35f, Math.min(1f, life * 3f) * Math.min(1f, (1f - life) * 6f));
			// The sprite is drawn four times the particle size and centred on the particle.
			batch.draw(sparkTexture, p.x - p.size * 2f, barTop - p.y - p.size * 2f, p.size * 4f, p.size * 4f);
		}

		batch.setColor(Color.WHITE);
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void dispose() {
		sparkTexture.dispose();
		fireTexture.dispose();
	}
}
