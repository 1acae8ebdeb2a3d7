/*
 * Turns mouse movement into per-frame deltas. When the relative mode flag is off, it copies
 * LibGDX's deltas. When the flag is on, it takes the movement summed through accumulate() since
 * the last update(), but only while the cursor is caught, and then empties the sum. update() must
 * run once per frame before the getters are read; MainGame calls it at the start of render().
 */
package unnamed;

import com.badlogic.gdx.Gdx;

/**
 * Camada de mouse para o gameplay em primeira pessoa.
 *
 * <p>Acumula o movimento relativo informado pelo backend entre frames e, quando
 * o modo relativo esta ativo e o cursor esta capturado, expoe esse acumulado
 * como deslocamento do frame.</p>
 */
public final class MouseInput {

	/** Quando ativo, usa o deslocamento acumulado via {@link #accumulate(double, double)}. */
	public static boolean cursorCaptured;

	private static double accumulatedDx;
	private static double accumulatedDy;
	private static float deltaX;
	private static float deltaY;

	private MouseInput() {
	}

	/** Soma o deslocamento relativo informado pelo backend. */
	public static void accumulate(double dx, double dy) {
		accumulatedDx += dx;
		accumulatedDy += dy;
	}

	/** Converte o acumulado recebido nos frames anteriores em {@link #getDeltaX()} e zera o acumulado. */
	public static void update() {
		// In this branch the accumulator is emptied, so movement summed while the flag was off
		// is not reported when it turns on.
		if (!cursorCaptured) {
			// Modo relativo desligado: usa os deltas do LibGDX.
			deltaX = Gdx.input.getDeltaX();
			deltaY = Gdx.input.getDeltaY();
			accumulatedDx = 0;
			accumulatedDy = 0;
			return;
		}
		// If the flag is on but the cursor is not caught, the frame reports zero movement and the
		// summed movement is thrown away.
		boolean captured = Gdx.input.isCursorCatched();
		deltaX = captured ? (float) accumulatedDx : 0f;
		deltaY = captured ? (float) accumulatedDy : 0f;
		accumulatedDy = 0;
		accumulatedDx = 0;
	}

	public static float getDeltaX() {
		return deltaX;
	}

	public static float getDeltaY() {
		return deltaY;
	}
}
