import java.util.Random;

/**
 * java.util.Random with a chosen seed; nextInt(n) gives 0..n-1.
 */
final class SeededRandom extends Random {
	public SeededRandom(long seed) {
		super(seed);
	}
}
