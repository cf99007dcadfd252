/*
 * Starts the applet through a TestHost that serves the web/ folder over HTTP and records each
 * request and shown document, then checks it from outside. The checks cover myspeed.ini loading
 * and parsing rules, refusal when the code base host differs from the document base host, the logo
 * link and cursor, and the mailto report after a run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** The applet as its host joins it, loaded from the shipped web/ folder. */
public class AppletTest {
	private final TestHost host = new TestHost();

	@After
	public void stopServer() {
		host.stop();
	}

	/**
	 * Paints into an offscreen 370 by 200 image, with no window; tests paint before looking up
	 * links or clicking by coordinates.
	 */
	private static void paint(MySpeedSvrXpressApplet applet) {
		applet.paint(new BufferedImage(370, 200, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	@Test
	public void startUpReadsTheIniBehindTheLicenceCheck() throws Exception {
		MySpeedSvrXpressApplet applet = host.start("127.0.0.1");
		assertTrue(host.requests.contains("myspeed.ini"));
		assertEquals("Start", applet.getStringParam("start", null));
		assertEquals("default", applet.getStringParam("nosuchkey", "default"));
		assertEquals(8000, applet.getIntParam("timeout", 8000));
		// The licence date has passed: no Start button.
		assertEquals(0, applet.getComponentCount());
	}

	@Test
	public void iniRules() throws Exception {
		// A leading # hides the key, spaces around key and value are trimmed, the value keeps
		// later '=' signs, a non-number falls back to the default, and the last duplicate (7)
		// wins.
		host.files.put("myspeed.ini", "# start=commented\n a = b=c \ntimeout=x\nbar1=5\nbar1=7\n".getBytes());
		MySpeedSvrXpressApplet applet = host.start("127.0.0.1");
		assertNull(applet.getStringParam("# start", null));
		assertEquals("b=c", applet.getStringParam("a", null));
		assertEquals(8000, applet.getIntParam("timeout", 8000));
		assertEquals(7, applet.getLongParam("bar1", 0));
	}

	@Test
	public void codeFromAnotherHostIsRefused() throws Exception {
		MySpeedSvrXpressApplet applet = host.start("localhost");
		paint(applet);
		assertFalse(host.requests.contains("myspeed.ini"));
		assertNull(applet.getVersion());
	}

	@Test
	public void logoTitleLinksToItsPage() throws Exception {
		MySpeedSvrXpressApplet applet = host.start("127.0.0.1");
		paint(applet);
		// Hovering the link at (20, 12) switches to the hand cursor, and clicking it hands the
		// same URL to showDocument.
		String link = applet.findLinkAt(20, 12);
		assertNotNull(link);
		applet.mouseMove(new Event(applet, Event.MOUSE_MOVE, null), 20, 12);
		assertEquals(Cursor.HAND_CURSOR, applet.getCursor().getType());
		applet.mouseDown(new Event(applet, Event.MOUSE_DOWN, null), 20, 12);
		assertEquals(link, host.shownDocuments.get(0).toString());
	}

	@Test
	public void resultsScreenMailsTheReport() throws Exception {
		host.serveRandomData();
		MySpeedSvrXpressApplet applet = host.start("127.0.0.1");
		// run() is called on the test thread, so the whole test finishes before the next line.
		applet.run();
		TestHost.setField(applet, "errorMessage", null);
		paint(applet);
		// The report link sits at the top left of its area below the quality of service.
		applet.mouseDown(new Event(applet, Event.MOUSE_DOWN, null), 120, 181);
		String mail = host.shownDocuments.get(0).toString();
		assertTrue(mail.startsWith("mailto:"));
		// Mirrors the report's speed: a rate of 1,250,000 gives 10,000,000, then 100 by long
		// division, then 10.0.
		long rate = ((BandwidthTester) TestHost.field(applet, "speedTest")).getDownloadRate();
		Method urlEncode = MySpeedSvrXpressApplet.class.getDeclaredMethod("urlEncode", String.class);
		urlEncode.setAccessible(true);
		String speed = (String) urlEncode.invoke(null, AppUtils.formatFloat(rate * 8 / 100000 / 10.0F) + " "
				+ applet.getStringParam("mbps", null));
		assertTrue(mail.substring(mail.indexOf("body=")).contains(speed));
	}
}
