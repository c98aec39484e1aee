/*
 * Chooses one id uniformly at random using a shared Random, throws on an empty list, and returns
 * the only element of a single-element list without drawing.
 */
package app.dialog;

import java.util.List;
import java.util.Random;

public class RandomPicker {
	private static final Random random = new Random();
	public static Long pickRandom(final List<Long> ids) throws Exception {
		if (ids.isEmpty()) {
			throw new Exception("Cannot get random of empty list");
		}
		
		if (ids.size() == 1) {
			return ids.get(0);
		}
		
		return ids.get(random.nextInt(ids.size()));
	}
}
