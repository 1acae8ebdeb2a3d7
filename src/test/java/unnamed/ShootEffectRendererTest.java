/*
 * Checks that initSpark gives every fresh FlashParticle a spark lifetime of at least 0.13 s, over
 * fifty particles.
 */
package unnamed;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ShootEffectRendererTest {

    @Test
    void everySparkGetsASparkLifetime() {
        for (int i = 0; i < 50; i++) {
            ShootEffectRenderer.FlashParticle p = new ShootEffectRenderer.FlashParticle();
            p.initSpark();
            assertTrue(p.sparkLife >= 0.13f, "fresh particle left without a spark lifetime");
        }
    }
}
