/*
 * Scans the command-line arguments once and writes recognized options into static fields of
 * MainGame and TouchControls. Options that take a value consume the following argument. An unknown
 * option, or a value option with nothing after it, is skipped silently.
 */
package unnamed;

public final class ArgParser {
	private ArgParser() {}

	public static void parseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Checked before matching so a value option at the very end is ignored instead of
			// reading past the array.
			boolean hasNext = i + 1 < args.length;
			// Options match by exact, case-sensitive equality, and a repeated option overwrites
			// the earlier value.
			if (arg.equals("--autohost")) {
				MainGame.autoHost = true;
			} else if (arg.equals("--warmsounds")) {
				MainGame.warmSounds = true;
			} else if (arg.equals("--join") && hasNext) {
				MainGame.joinHost = args[++i];
			} else if (arg.equals("--screen") && hasNext) {
				MainGame.startScreenName = args[++i];
			} else if (arg.equals("--screenshot") && hasNext) {
				MainGame.screenshotPath = args[++i];
				MainGame.screenshotRun = true;
			} else if (arg.equals("--weapon") && hasNext) {
				MainGame.startRoomName = args[++i];
			} else if (arg.equals("--mode") && hasNext) {
				// Matched case-insensitively: ffa 1, bomb 2, knife 3, rounds 4, anything else 0.
				String m = args[++i];
				MainGame.forcedMatchMode = m.equalsIgnoreCase("ffa") ? 1
						: m.equalsIgnoreCase("bomb") ? 2
						: m.equalsIgnoreCase("knife") ? 3
						: m.equalsIgnoreCase("rounds") ? 4 : 0;
			} else if (arg.equals("--bots") && hasNext) {
				// A non-numeric value throws NumberFormatException out of parseArgs, and the
				// remaining arguments are not read; the float options behave the same.
				MainGame.forcedBotCount = Integer.parseInt(args[++i]);
			} else if (arg.equals("--botback") && hasNext) {
				MainGame.botBackItem = args[++i].toUpperCase();
			} else if (arg.equals("--botlevel") && hasNext) {
				MainGame.forcedBotLevel = parseBotLevel(args[++i]);
			} else if (arg.equals("--action") && hasNext) {
				MainGame.startGameName = args[++i];
			} else if (arg.equals("--shotdelay") && hasNext) {
				MainGame.screenshotDelay = Float.parseFloat(args[++i]);
				MainGame.hasScreenshotDelay = true;
			} else if (arg.equals("--trace-assets") && hasNext) {
				MainGame.assetTracePath = args[++i];
			} else if (arg.equals("--teamnames") && hasNext) {
				// Splits only at the first '|', so "a|b|c" gives {"a", "b|c"}, and a value without
				// '|' gives a single element.
				MainGame.commandLineArgs = args[++i].split("\\|", 2);
			} else if (arg.equals("--map") && hasNext) {
				MainGame.forcedMap = args[++i];
			} else if (arg.equals("--pos") && hasNext) {
				MainGame.forcedOffsets = parseVector(args[++i]);
			} else if (arg.equals("--graphics") && hasNext) {
				MainGame.forcedGraphicsLevel = parseGraphics(args[++i]);
			} else if (arg.equals("--bench")) {
				MainGame.benchmark = true;
			} else if (arg.equals("--fov") && hasNext) {
				MainGame.forcedFov = Float.parseFloat(args[++i]);
			} else if (arg.equals("--sens") && hasNext) {
				MainGame.forcedSensitivity = Float.parseFloat(args[++i]);
			} else if (arg.equals("--crosshair") && hasNext) {
				MainGame.forcedCrosshair = args[++i];
			} else if (arg.equals("--lang") && hasNext) {
				MainGame.forcedLanguage = args[++i];
			} else if (arg.equals("--touch")) {
				TouchControls.enabled = true;
			}
		}
	}

	/**
	 * Parses up to five comma-separated floats; missing positions stay 0 and extras are ignored,
	 * so "1, 2,3" gives {1, 2, 3, 0, 0}.
	 */
	private static float[] parseVector(String s) {
		String[] parts = s.split(",");
		float[] out = new float[5];
		for (int i = 0; i < Math.min(5, parts.length); i++) {
			out[i] = Float.parseFloat(parts[i].trim());
		}
		return out;
	}

	/**
	 * easy gives 0, hard gives 2, and any other text gives 1.
	 */
	private static int parseBotLevel(String s) {
		return s.equalsIgnoreCase("easy") ? 0 : s.equalsIgnoreCase("hard") ? 2 : 1;
	}

	/**
	 * low gives 0, medium gives 1, and any other text gives 2.
	 */
	private static int parseGraphics(String s) {
		return s.equalsIgnoreCase("low") ? 0 : s.equalsIgnoreCase("medium") ? 1 : 2;
	}
}
