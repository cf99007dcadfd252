/*
 * Collects static helpers: a millisecond clock anchored to a nanosecond timer found by reflection,
 * colour gradients driven by threshold tables, socket buffer tuning through reflective calls,
 * random byte blocks, number and string formatting, and double-buffered AWT painting. The static
 * initializer calibrates the clock once, and preciseMillis, waitForTick, tickStep and
 * estimateStartMillis all read time through that anchor. parseStopTable builds the flat threshold
 * and colour arrays that gradientColor and blendColor read. Method names, header values and
 * separators are stored as encoded literals and go through decodeString before use.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Random;
import java.util.StringTokenizer;

public class AppUtils {
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Set by calibrateClock and left null when the lookup fails, in which case nanoTime returns 0.
	 */
	private static Method nanoTimeMethod;
	private static long baseMillis;
	/**
	 * Zero means no nanosecond anchor, so preciseMillis falls back to the wall clock.
	 */
	private static long nanoBase;
	/**
	 * Cached result of tickStep(); 0 means it has not been measured yet.
	 */
	private static int tickStep = 0;

	public static long preciseMillis() {
		// With an anchor, elapsed nanoseconds become whole milliseconds added to the anchor tick,
		// e.g. baseMillis 5000 plus 2,500,000 ns gives 5002.
		return nanoBase != 0 ? baseMillis + (nanoTime() - nanoBase) / 1000000 : System.currentTimeMillis();
	}

	/**
	 * stops holds pairs of threshold and RGB colour in ascending threshold order; an empty table
	 * or a value below the first threshold yields white.
	 */
	public static Color gradientColor(double value, long[] stops) {
		int count = stops.length / 2;
		// A value exactly on the last threshold skips this branch but matches the last loop
		// segment with ratio 1, which gives the same end colour.
		if (count > 0 && value > stops[stops.length - 2]) {
			return new Color((int) stops[stops.length - 1]);
		}
		for (int i = 0; i < count - 1; i++) {
			long start = stops[i * 2];
			long end = stops[i * 2 + 2];
			if (value >= start && value <= end) {
				// Example: stops {0, 0x000000, 100, 0xFFFFFF} with value 50 gives ratio 0.5 and
				// grey (127, 127, 127).
				return blendColor(start, end, value, (int) stops[i * 2 + 1], (int) stops[i * 2 + 3]);
			}
		}
		return Color.white;
	}

	public static int getSocketReceiveBufferSize(Socket socket) {
		try {
			// Calls a no-argument method of the socket's class found by name; any failure to find
			// or call it reports 0.
			return ((Integer) socket.getClass().getMethod(decodeString("ik\\~kmkgZk/[jjk^}gVk"))
					.invoke(socket)).intValue();
		} catch (Throwable ignored) {
			return 0;
		}
	}

	public static String getPropertyOr(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static void raiseSocketReceiveBuffer(Socket socket, int size) {
		// Because a failed read reports 0, any positive size leads to an attempt to set it.
		if (size > getSocketReceiveBufferSize(socket)) {
			try {
				socket.getClass().getMethod(decodeString("]k\\~kmkgZk/[jjk^}gVk"), Integer.TYPE)
						.invoke(socket, size);
			} catch (Throwable ignored) {
			}
		}
	}

	public static void sleepMillis(long millis) {
		try {
			// Zero or negative durations return at once, and an interrupted sleep is swallowed.
			if (millis <= 0) {
				return;
			}
			Thread.sleep(millis);
		} catch (Exception ignored) {
		}
	}

	public static double naturalLog(double value) {
		return Math.log(value);
	}

	static {
		// This runs before the initializers of lock and painting, which are declared further down,
		// so calibration must not touch them.
		calibrateClock();
	}

	// Looks up the nanosecond clock reflectively and anchors it to the start of a fresh millisecond tick.
	private static void calibrateClock() {
		try {
			nanoTimeMethod = System.class
					.getMethod(decodeString("boba|gck"));
		} catch (Throwable ignored) {
		}
		// nanoBase is still 0 here, so this loop watches the wall clock and anchors the nanosecond
		// timer right after it ticks over.
		long start = preciseMillis();
		while (true) {
			long current = preciseMillis();
			if (current != start) {
				nanoBase = nanoTime();
				baseMillis = current;
				return;
			}
		}
	}

	/**
	 * Paints a black rounded cross 7 pixels across centred on (x, y), then a 5-pixel cross in the
	 * given colour inside it, leaving a one-pixel black border.
	 */
	public static void drawMarker(Graphics graphics, int x, int y, Color color) {
		graphics.setColor(Color.black);
		graphics.fillRect(x - 3, y - 1, 7, 3);
		graphics.fillRect(x - 2, y - 2, 5, 5);
		graphics.fillRect(x - 1, y - 3, 3, 7);
		graphics.setColor(color);
		graphics.fillRect(x - 2, y - 1, 5, 3);
		graphics.fillRect(x - 1, y - 2, 3, 5);
	}

	public static double power(double base, double exponent) {
		return Math.pow(base, exponent);
	}

	private static long nanoTime() {
		if (nanoTimeMethod != null) {
			try {
				return ((Long) nanoTimeMethod.invoke(null)).longValue();
			} catch (Throwable ignored) {
			}
		}
		// 0 marks the timer as unavailable, which preciseMillis treats as having no anchor.
		return 0;
	}

	public static double log10(double value) {
		// Example: log10(1000) is ln 1000 / ln 10, about 3.
		return naturalLog(value) / naturalLog(10.0d);
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static long min(long a, long b) {
		return a < b ? a : b;
	}

	public static URLConnection configureConnection(URLConnection connection) {
		// Disables caching and sets one request header whose name and value are stored encoded.
		connection.setUseCaches(false);
		connection.setRequestProperty(decodeString(".omhkD.ab\\^ad"), decodeString("baDmomhk"));
		return connection;
	}

	/**
	 * Concatenates fresh blocks and truncates the last one; size 0 returns an empty array without
	 * drawing any block.
	 */
	public static byte[] randomBytes(int size) {
		byte[] buffer = new byte[size];
		int offset = 0;
		while (offset < buffer.length) {
			byte[] block = randomBlock();
			int length = Math.min(buffer.length - offset, block.length);
			System.arraycopy(block, 0, buffer, offset, length);
			offset += length;
		}
		return buffer;
	}

	// Emits bytes so that no pair of consecutive byte values repeats within one block.
	private static byte[] randomBlock() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		boolean[][] seen = new boolean[256][256];
		int prev = 0;
		int round = 0;
		// Each round tries 7 consecutive values from a random start, wrapping at 256 (start 254
		// tries 254, 255, 0 ... 4), and skips a value whose pair with the previous byte was
		// already used.
		do {
			int start = random.nextInt() & 0xFF;
			for (int i = 0; i < 7; i++) {
				int next = (start + i) & 0xFF;
				if (!seen[prev][next]) {
					stream.write(next);
					seen[prev][next] = true;
					prev = next;
				}
			}
			round++;
		} while (round < 196608);
		return stream.toByteArray();
	}

	public static int randomInt(int bound) {
		// Truncation gives 0 to bound minus 1 for a positive bound; a bound of 0 throws
		// ArithmeticException from the remainder.
		return (int) (Math.random() * bound) % bound;
	}

	public static String formatFloat(float value) {
		// Truncates toward zero to one decimal, e.g. 3.79f gives "3.7" and -3.79f gives "-3.7".
		return String.valueOf((int) (value * 10.0f) / 10.0d);
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static long max(long a, long b) {
		return a > b ? a : b;
	}

	public static String buildLocationString(boolean includeVersion) {
		String home = getPropertyOr(decodeString("foZoCZkbla^"), "");
		String lower = home.toLowerCase();
		String prefix;
		// true uses the whole property value as the prefix; otherwise the first encoded substring
		// found in the lowercased value picks a short encoded prefix, and no match gives an empty
		// one.
		if (includeVersion) {
			prefix = home;
		} else if (lower.indexOf(decodeString("cgm^a]aj\\")) >= 0) {
			prefix = decodeString("$}");
		} else if (lower.indexOf(decodeString("][b")) >= 0) {
			prefix = decodeString("}[b");
		} else {
			prefix = "";
		}
		return new StringBuffer().append(prefix).append(decodeString("Q'oZoQ"))
				.append(getPropertyOr(decodeString("foZoCZk^]gab"), decodeString("2"))).toString();
	}

	// Estimates the clock value at the moment of the call by timing how long the current tick lasts.
	public static long estimateStartMillis() {
		long start = preciseMillis();
		int spinsBefore = 0;
		long firstTick;
		while ((firstTick = preciseMillis()) == start) {
			spinsBefore++;
		}
		int spinsDuring = 0;
		long secondTick;
		while ((secondTick = preciseMillis()) == firstTick) {
			spinsDuring++;
		}
		int firstGap = (int) (firstTick - start);
		int secondGap = (int) (secondTick - firstTick);
		if (firstGap > 0 && secondGap > 0) {
			// Scales the spins counted over one full tick to the length of the first gap.
			int spinsPerGap = firstGap * spinsDuring / secondGap;
			if (spinsPerGap > 0) {
				// Example: start 100, ticks at 116 and 132, 1600 spins during and 400 before give
				// 400 * 16 / 1600 = 4, returning 112; the cap keeps the result no earlier than
				// start.
				return firstTick - Math.min(firstGap, spinsBefore * firstGap / spinsPerGap);
			}
		}
		return start;
	}

	public static int[] resize(int[] values, int length) {
		int[] result = new int[length];
		// Copies the overlap, so growing pads with zeros ({1,2,3} to length 5 gives {1,2,3,0,0})
		// and shrinking truncates.
		System.arraycopy(values, 0, result, 0, min(values.length, length));
		return result;
	}

	public static byte[] resize(byte[] values, int length) {
		byte[] result = new byte[length];
		System.arraycopy(values, 0, result, 0, min(values.length, length));
		return result;
	}

	public static long[] resize(long[] values, int length) {
		long[] result = new long[length];
		System.arraycopy(values, 0, result, 0, min(values.length, length));
		return result;
	}

	public static int getSocketSendBufferSize(Socket socket) {
		try {
			return ((Integer) socket.getClass().getMethod(decodeString("ik\\}kbl/[jjk^}gVk"))
					.invoke(socket)).intValue();
		} catch (Throwable ignored) {
			return 0;
		}
	}

	public static int tickStep() {
		if (tickStep <= 0) {
			int min = 100;
			// Waiting for a first tick makes each of the ten measured intervals span whole ticks;
			// the smallest, capped at 100 and floored at 1, is cached.
			long prev = waitForTick();
			int i = 0;
			while (true) {
				long next = waitForTick();
				min = Math.min(min, (int) (next - prev));
				prev = next;
				i++;
				if (i >= 10) {
					break;
				}
			}
			tickStep = Math.max(1, min);
		}
		return tickStep;
	}

	public static void raiseSocketSendBuffer(Socket socket, int size) {
		if (size > getSocketSendBufferSize(socket)) {
			try {
				socket.getClass().getMethod(decodeString("]k\\}kbl/[jjk^}gVk"), Integer.TYPE)
						.invoke(socket, size);
			} catch (Throwable ignored) {
			}
		}
	}

	public static String formatGrouped(long value) {
		StringBuffer buffer = new StringBuffer();
		boolean negative = value < 0;
		value = abs(value);
		int i = 0;
		// Digits are produced least significant first, with the encoded separator before every
		// fourth, sixth and later group, then reversed; the i == 0 test makes 0 print as one
		// digit.
		while (i == 0 || value != 0) {
			if (i > 0 && i % 3 == 0) {
				buffer.append(decodeString("E"));
			}
			buffer.append((char) ((value % 10) + 48));
			value /= 10;
			i++;
		}
		if (negative) {
			buffer.append(decodeString("D"));
		}
		return buffer.reverse().toString();
	}

	public static int abs(int value) {
		// Integer.MIN_VALUE negates to itself, so it stays negative.
		return value < 0 ? -value : value;
	}

	public static long abs(long value) {
		return value < 0 ? -value : value;
	}

	public static String replaceLimited(String text, String target, String replacement) {
		int count = 0;
		// Each pass rescans from the start, so a replacement that contains the target is replaced
		// again; ten passes bound this. An empty target prepends the replacement ten times.
		while (count < 10) {
			int index = text.indexOf(target);
			if (index < 0) {
				break;
			}
			text = new StringBuffer().append(text.substring(0, index)).append(replacement)
					.append(text.substring(index + target.length())).toString();
			count++;
		}
		return text;
	}

	// Reverses the printable-ASCII substitution applied to embedded strings.
	private static String decodeString(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char current = chars[i];
			if (current >= ' ' && current <= '~') {
				// Mirrors each printable character within the 95-character range, so applying
				// decodeString twice returns the input; other characters pass through unchanged.
				chars[i] = (char) (32 + ((1211141 - current) % 95));
			}
		}
		return new String(chars);
	}

	public static long[] parseStopTable(String value) {
		try {
			if (value != null) {
				StringTokenizer tokenizer = new StringTokenizer(value, decodeString("E"));
				int count = tokenizer.countTokens();
				long[] result = new long[count * 2];
				for (int i = 0; i < count; i++) {
					String token = tokenizer.nextToken();
					// Each token splits at its first character code 61: a decimal threshold on the
					// left and a hexadecimal colour on the right. A token without it, a bad number
					// or a null input makes the method return null.
					int colon = token.indexOf(61);
					long left = Long.parseLong(token.substring(0, colon));
					int right = Integer.parseInt(token.substring(colon + 1), 16);
					result[i * 2] = left;
					result[i * 2 + 1] = right;
				}
				return result;
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	// Returns true when the running Java version compares lower than 1.6.
	public static boolean isJavaVersionBelow16() {
		try {
			StringTokenizer expected = new StringTokenizer("1.6", ".");
			StringTokenizer actual = new StringTokenizer(System.getProperty("java.version"), ".");
			while (true) {
				if (!expected.hasMoreTokens()) {
					return false;
				}
				// Each dotted part is compared by the number it starts with, and a missing part
				// counts as 0.
				int expectedDigit = Integer.parseInt(expected.nextToken());
				// Text from the first non-digit on is dropped, so "0_22" reads as 0. Example:
				// "1.5.0_22" gives true, while "1.6.0" and "11.0.2" give false.
				int actualDigit = actual.hasMoreTokens() ? Integer.parseInt(actual.nextToken().replaceAll("\\D.*", "")) : 0;
				if (expectedDigit > actualDigit) {
					return true;
				}
				if (expectedDigit < actualDigit) {
					return false;
				}
			}
		} catch (Throwable ignored) {
		}
		return false;
	}

	private static Color blendColor(double left, double right, double value, int startColor, int endColor) {
		// Channels are interpolated linearly and truncated toward the start colour.
		double ratio = 1.0d * (value - left) / (right - left);
		int r0 = (startColor >> 16) & 255;
		int g0 = (startColor >> 8) & 255;
		int b0 = startColor & 255;
		return new Color(
				r0 + (int) (ratio * (((endColor >> 16) & 255) - r0)),
				g0 + (int) (ratio * (((endColor >> 8) & 255) - g0)),
				b0 + (int) (ratio * ((endColor & 255) - b0)));
	}

	public static byte[] stringToBytes(String text) {
		if (text != null) {
			byte[] bytes = new byte[text.length()];
			// One byte per char, keeping the low 8 bits of each character.
			text.getBytes(0, bytes.length, bytes, 0);
			return bytes;
		}
		return null;
	}

	/**
	 * Shared by every component drawn through paintDoubleBuffered.
	 */
	private static Object lock = new Object();
	private static boolean painting = false;
	private static Image offscreenImage;

	public static boolean paintDoubleBuffered(Component component, Graphics graphics) {
		synchronized (lock) {
			// The lock admits one thread at a time, so only a reentrant call from inside
			// component.paint sees this flag and gets true, which tells the caller no buffered
			// paint took place.
			if (painting) {
				return true;
			}
			try {
				painting = true;
				Rectangle bounds = new Rectangle(component.size());
				Rectangle clip = graphics.getClipRect();
				if (clip != null && clip.width > 0 && clip.height > 0) {
					bounds.intersection(clip);
				}
				Image image = offscreenImage;
				// The shared image is replaced only when too small for the current bounds, so it
				// grows but never shrinks.
				if (image == null || bounds.width > image.getWidth(null)
						|| bounds.height > image.getHeight(null)) {
					image = component.createImage(bounds.width, bounds.height);
					offscreenImage = image;
				}
				Graphics target = image.getGraphics();
				target.translate(-bounds.x, -bounds.y);
				target.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
				target.setColor(component.getBackground());
				target.fillRect(0, 0, bounds.width, bounds.height);
				target.setColor(graphics.getColor());
				target.setFont(graphics.getFont());
				component.paint(target);
				graphics.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height,
						0, 0, bounds.width, bounds.height, null);
				target.dispose();
			} catch (Exception error) {
				// Drops the cached image so the next paint allocates a new one, and shows the
				// error in red on the real graphics.
				offscreenImage = null;
				error.printStackTrace();
				int height = graphics.getFontMetrics().getHeight();
				graphics.setColor(Color.red);
				graphics.drawString(error.toString(), 2, height);
			} finally {
				painting = false;
			}
			return false;
		}
	}

	public static long waitForTick() {
		long base = preciseMillis();
		// Busy-waits without sleeping until preciseMillis changes and returns the new value.
		while (true) {
			long next = preciseMillis();
			if (next != base) {
				return next;
			}
		}
	}
}
