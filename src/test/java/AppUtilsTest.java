import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The rules of the AppUtils helpers that the applet and the speed test rest on. */
public class AppUtilsTest {
	@Test
	public void clockKeepsToTheWallClockThroughTheNanosecondClock() throws Exception {
		assertNotEquals(0L, TestHost.field(new AppUtils(), "nanoBase"));
		long before = System.currentTimeMillis();
		long precise = AppUtils.preciseMillis();
		long after = System.currentTimeMillis();
		assertTrue(precise >= before - 20 && precise <= after + 20);
	}

	@Test
	public void formatting() {
		// The group separator and the sign are the ones formatGrouped itself writes.
		String separator = AppUtils.formatGrouped(1000).substring(1, 2);
		String sign = AppUtils.formatGrouped(-5).substring(0, 1);
		assertEquals("0", AppUtils.formatGrouped(0));
		assertEquals("999", AppUtils.formatGrouped(999));
		assertEquals(sign + "1" + separator + "234" + separator + "567", AppUtils.formatGrouped(-1234567));
		assertEquals("2.3", AppUtils.formatFloat(2.37f));
		assertEquals("-2.3", AppUtils.formatFloat(-2.37f));
		// Each pass rescans from the start, at most 10 times.
		assertEquals("aaaaaaaaaaa", AppUtils.replaceLimited("a", "a", "aa"));
		// The running Java (17 or later) does not compare lower than 1.6.
		assertFalse(AppUtils.isJavaVersionBelow16());
	}

	@Test
	public void gradientFromAStopTable() {
		// A stop table's entries are separated as digit groups are.
		String separator = AppUtils.formatGrouped(1000).substring(1, 2);
		long[] stops = AppUtils.parseStopTable("0=000000" + separator + "100=ff0000");
		assertArrayEquals(new long[] { 0, 0, 100, 0xff0000 }, stops);
		assertEquals(new Color(127, 0, 0), AppUtils.gradientColor(50, stops));
		assertEquals(new Color(0xff0000), AppUtils.gradientColor(150, stops));
		assertEquals(Color.white, AppUtils.gradientColor(-1, stops));
		assertNull(AppUtils.parseStopTable("0=zz"));
		assertNull(AppUtils.parseStopTable("5"));
	}

	@Test
	public void socketBuffersAreOnlyRaised() throws Exception {
		Socket socket = new Socket();
		int size = socket.getReceiveBufferSize();
		assertEquals(size, AppUtils.getSocketReceiveBufferSize(socket));
		AppUtils.raiseSocketReceiveBuffer(socket, 1);
		assertEquals(size, socket.getReceiveBufferSize());
	}

	@Test
	public void data() {
		byte[] bytes = AppUtils.randomBytes(20000);
		assertEquals(20000, bytes.length);
		Set<Integer> pairs = new HashSet<>();
		for (int i = 1; i < bytes.length; i++)
			assertTrue(pairs.add((bytes[i - 1] & 0xff) << 8 | (bytes[i] & 0xff)));
		assertArrayEquals(new int[] { 1, 2 }, AppUtils.resize(new int[] { 1, 2, 3 }, 2));
		assertArrayEquals(new long[] { 1, 0, 0 }, AppUtils.resize(new long[] { 1 }, 3));
	}
}
