/*
 * Runs the whole speed test against a local TestHost and checks the measured rates and how upload
 * header padding is sized. Each upload.bin request is recorded with its query n and the bytes and
 * count of its X-Fill- headers. Comparing these shows how the budget depends on the Server header,
 * a maxheadersize setting and a failed request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The speed test behind the licence check: init(), then run(), as the Start button's thread does. */
public class SpeedTestTest {
	private static final String APACHE = "Apache/2.4.57 (Debian)";
	/** The upload header budget with no setting and no known server kind: 8 KB less 768 bytes. */
	private static final int DEFAULT_BUDGET = 8 * 1024 - 768;
	/**
	 * One test starts three hosts, so all are kept and stopped after each test.
	 */
	private final List<TestHost> hosts = new ArrayList<>();

	@After
	public void stopServers() {
		hosts.forEach(TestHost::stop);
	}

	/**
	 * A null serverName sends no Server header; a null ini leaves myspeed.ini to the web/ folder.
	 */
	private TestHost host(String serverName, String ini) {
		TestHost host = new TestHost();
		hosts.add(host);
		host.serverName = serverName;
		if (ini != null)
			host.files.put("myspeed.ini", ini.getBytes());
		host.serveRandomData();
		return host;
	}

	private static MySpeedSvrXpressApplet run(TestHost host) throws Exception {
		MySpeedSvrXpressApplet applet = host.start("127.0.0.1");
		applet.run();
		return applet;
	}

	/**
	 * Picks the upload with the largest n; get() throws if there were none.
	 */
	private static int[] largestUpload(List<int[]> uploads) {
		return uploads.stream().max(Comparator.comparingInt(upload -> upload[0])).get();
	}

	@Test
	public void measuresDownloadAndUpload() throws Exception {
		TestHost host = host(null, null);
		BandwidthTester tester = (BandwidthTester) TestHost.field(run(host), "speedTest");
		assertEquals(BandwidthTester.STATE_COMPLETE, tester.getPhase());
		assertTrue(tester.getDownloadRate() > 0);
		assertTrue(tester.getUploadRate() > 0);
		assertTrue(tester.getQos() >= 0 && tester.getQos() <= 100);
		assertTrue(largestUpload(host.uploads)[0] > 0);
		// n always equals the X-Fill- header bytes actually sent.
		for (int[] upload : host.uploads)
			assertEquals(upload[0], upload[1]);
	}

	@Test
	public void uploadRunsWhenDownloadHasNoContentLength() throws Exception {
		TestHost host = host(null, null);
		host.dataContentLength = false;
		BandwidthTester tester = (BandwidthTester) TestHost.field(run(host), "speedTest");
		assertEquals(0, tester.getDownloadRate());
		assertTrue(tester.getUploadRate() > 0);
		assertFalse(host.uploads.isEmpty());
	}

	@Test
	public void serverKindSizesTheUploadHeaders() throws Exception {
		TestHost apache = host(APACHE, null);
		assertEquals(APACHE, run(apache).getVersion());
		int[] largest = largestUpload(apache.uploads);
		assertTrue(largest[0] > DEFAULT_BUDGET);
		// About 4000 bytes per header line: n of 9000 gives 1 + 2 = 3 lines.
		assertEquals(1 + largest[0] / 4000, largest[2]);

		// A maxheadersize setting wins over the server kind.
		TestHost configured = host(APACHE, "maxheadersize=4096\n");
		run(configured);
		// 4096 - 768 = 3328.
		assertEquals(4096 - 768, largestUpload(configured.uploads)[0]);

		// After a failed upload request, the later ones keep within the capped budget.
		TestHost failing = host(APACHE, null);
		// Only the first upload gets a 500; subList skips it.
		failing.failingUploads = 1;
		run(failing);
		assertEquals(DEFAULT_BUDGET, largestUpload(failing.uploads.subList(1, failing.uploads.size()))[0]);
	}
}
