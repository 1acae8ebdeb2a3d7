/*
 * Decides when a walking character plays a footstep. Frame times and a sound name are parsed once
 * into static fields shared by all instances, while each instance tracks its own position in a
 * looping cycle of STEP_PERIOD seconds.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.FloatArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FootstepSound {
	public static final float STEP_PERIOD = 0.6667f;
	private static float[] frameTimes;
	private static String soundName;
	private float elapsed;

	/**
	 * The file is parsed by regex, so a frame attribute must come right after <Footstep. With no
	 * file or no frames, the defaults are 0.02 s and 0.4 s.
	 */
	private static void loadConfig () {
		if (frameTimes != null) return;
		FloatArray times = new FloatArray();
		String name = "sfx_footstep";
		FileHandle file = Gdx.files.internal("gwm/Config/FootstepConfig.xml");
		if (file.exists()) {
			String xml = file.readString("UTF-8");
			Matcher frameMatcher = Pattern.compile("<Footstep\\s+frame=\"([0-9.]+)\"").matcher(xml);
			while (frameMatcher.find()) {
				times.add(Float.parseFloat(frameMatcher.group(1)));
			}
			Matcher soundMatcher = Pattern.compile("name=\"default\"\\s+sound=\"([^\"]+)\"").matcher(xml);
			if (soundMatcher.find()) name = soundMatcher.group(1);
		}
		if (times.isEmpty()) times.addAll(0.02f, 0.4f);
		frameTimes = times.toArray();
		soundName = name;
	}

	public static String getSoundName () {
		loadConfig();
		return soundName;
	}

	public boolean update (float deltaSeconds, boolean inWalk) {
		loadConfig();
		// Leaving the walk resets the cycle, so the next walk starts again from 0.
		if (!inWalk) {
			elapsed = 0;
			return false;
		}
		float last = elapsed;
		elapsed += deltaSeconds;
		boolean step = false;
		for (float time : frameTimes) {
			if (isFrameCrossed(last, elapsed, time)) step = true;
		}
		// For example, last 0.6 plus delta 0.1 gives 0.7. Frame 0.02 counts as crossed because
		// 0.02 <= 0.7 - 0.6667, and the position wraps to 0.0333.
		if (elapsed >= STEP_PERIOD) elapsed -= STEP_PERIOD;
		return step;
	}

	private static boolean isFrameCrossed (float last, float current, float frameTime) {
		if (current < STEP_PERIOD) return (last < frameTime && frameTime <= current) || (last == 0 && frameTime == 0);
		return last < frameTime || frameTime <= current - STEP_PERIOD;
	}
}
