/*
 * Applet that runs a bandwidth test in a background thread and paints its progress and results
 * over a logo image. The first call to init or paint runs initialize, which loads the logo, checks
 * that code and document share one host, reads key=value settings and server headers from an .ini
 * file beside the document, applies an expiry check, and places the start button. Pressing the
 * button starts a thread whose run drives a BandwidthTester and repaints, and paint reads the
 * tester's phase, rates and quality. Clickable areas are collected during each paint and swapped
 * in at its end. Many literal strings are stored encoded and pass through decode at run time.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Acts as the Runnable for the test thread, so run executes the test off the event thread while
 * paint polls shared fields for display.
 */
public class MySpeedSvrXpressApplet extends Applet
	implements Runnable
{
	/**
	 * Set at the start of initialize so that later calls from paint return at once.
	 */
	private boolean initialized= false; 
	/**
	 * Settings read from the .ini file; getStringParam, getIntParam and getLongParam fall back to
	 * their defaults for absent keys.
	 */
	private Hashtable config;
	private String serverVersion;
	/**
	 * When non-null, paint shows only this text and initialize skips the remaining setup steps,
	 * including adding the start button.
	 */
	private String errorMessage;
	/**
	 * Moves from idle to loading to done in run; paint shows results only outside the idle state.
	 */
	private int state= STATE_IDLE;
	private Image logoImage;
	private Button startButton= new Button();
	private Thread testThread;
	private BandwidthTester speedTest;
	private boolean finished;
	private static final int STATE_IDLE= 1;
	private static final int STATE_LOADING= 2;
	private static final int STATE_DONE= 3;
	/**
	 * Shown in the bottom-right corner of the logo area by paint.
	 */
	private static final String versionTag= decode("KNLz");

	/***************************************************************************
	 * Construction and text functions...
	 */

	public boolean mouseMove(Event event, int x, int y)
	{
		// The hand cursor shows only over rectangles registered by the last completed paint.
		setCursor(new Cursor(findLinkAt(x, y) == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
		return super.mouseMove(event, x, y);
	}

	public void init()
	{
		initialize();
	}

	private Image loadImage(String resource)
	{
		byte[] buffer= readResource(resource);
		// A null buffer means the resource could not be read, so null is returned and paint skips
		// the logo block.
		Image image= buffer == null ? null : getToolkit().createImage(buffer);
		if(image != null)
		{
			// Waits until the image is fully loaded so paint can draw it at once instead of
			// getting partial repaints.
			MediaTracker tracker= new MediaTracker(this);
			tracker.addImage(image, 1);
			try { tracker.waitForAll(); } catch(Exception e) {};
		}
		return image;
	}

	private byte[] readResource(String resource)
	{
		// Starts at 0xffff bytes and doubles whenever the bytes reported as available exceed the
		// free space; the result is trimmed to the bytes actually read.
		byte[] buffer= new byte[0xffff];
		int readCount= 0;
		DataInputStream stream= null;
		try
		{
			stream= new DataInputStream(this.getClass().getResourceAsStream(resource));
			// Reading stops as soon as available() reports zero or read signals end of stream.
			while(stream.available() > 0)
			{
				while(buffer.length - readCount < stream.available())
					buffer= resizeBytes(buffer, buffer.length * 2);
				int currentBytesRead= stream.read(buffer, readCount, buffer.length - readCount);
				if(currentBytesRead == -1)
					break;
				readCount+= currentBytesRead;
			}
			return resizeBytes(buffer, readCount);
		}
		catch(Exception e)
		{
			// Any failure, including a missing resource, gives null instead of an exception.
			return null;
		}
		finally
		{
			try { stream.close(); } catch(Exception e) {};
		}
	}

	private static String getServerHeaders(URLConnection connection)
	{
		// The value of each header present is appended as name, separator and value, with entries
		// joined by an encoded separator; the result is null when none of the five headers is
		// present.
		String[] headerNames= { decode("&rz"), decode(";tv"), decode(",ilcbO9lmmvxgrlm"), decode("$O9zxsv"), decode(".vg;mgh") };
		String headers= null;
		for(int i= 0; i < headerNames.length; i++)
		{
			String headerName= headerNames[i];
			String headerValue= connection.getHeaderField(headerName);
			if(headerValue == null)
				continue;
			headers=
				(headers == null ? "" : headers + decode("P\\")) +
				headerName + decode("?") + headerValue;
		}
		return headers;
	}

	/**
	 * Synchronized and guarded by the flag, so the init and paint paths run the setup at most
	 * once.
	 */
	private synchronized void initialize()
	{
		if(initialized)
			return;

		DataInputStream stream= null;
		initialized= true;
		setLayout(null);

		logoImage= loadImage(decode("yzxptilfmwNqkt"));

		/* Check that the applet code comes from the same host as the document... */

		URL current= getDocumentBase();
		URL codeBase= getCodeBase();
		// Host names are compared case-insensitively; a mismatch only records the error message,
		// so the later steps are skipped instead of failing.
		if(current != null && codeBase != null && !current.getHost().toLowerCase().equals(codeBase.getHost().toLowerCase()))
		{
			errorMessage= decode(")liibP\\gsrh\\zkkovg\\xzmmlg\\yv\\xlwvyzhvwN\\(srh\\ivhgirxgrlm\\wlvh\\mlg\\vcrhg\\rm\\gsv\\ufoo\\evihrlm\\lu\\/b)kvvw\\)vieviN");
		}
		if(errorMessage == null)
		{
			try
			{
				/* Read in the .ini file... */
				Hashtable config= new Hashtable();
				// Resolved against the document URL, so the file must sit next to the page.
				URL url= new URL(current, "myspeed.ini");
				URLConnection connection= url.openConnection();
				// The server's identification is kept even when the file is missing.
				String serverHeaders= getServerHeaders(connection);
				serverVersion= connection.getHeaderField("Server");
				if(serverHeaders != null)
					serverVersion= (serverVersion == null ? "" : serverVersion + decode("P\\")) + serverHeaders;
				stream= new DataInputStream(connection.getInputStream());
				String line;
				while((line= stream.readLine()) != null)
				{
					line= line.trim();
					// Lines starting with '#' are comments; lines with no '=', or with '=' as
					// their first character, are ignored, and key and value are both trimmed.
					if(line.startsWith("#"))
						continue;
					int pos= line.indexOf("=");
					if(pos > 0)
						config.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
				}
				this.config= config;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Inside this catch the try block's local table is out of scope, so this assigns
				// the field, and missing settings then fall back to defaults.
				config= new Hashtable();
			}
			finally
			{
				try { stream.close(); } catch(Exception e) {};
			}
		}
		if(errorMessage == null)
		{
			long now= System.currentTimeMillis();
			// The expiry moment comes from an encoded date string; once the current time passes
			// it, the applet shows only the error text.
			long expires= new Date(decode("KO2foOJLLC\\KJBLL")).getTime();
			if(now > expires)
				errorMessage= decode("#lfi\\orxvmhv\\szh\\vckrivwN\\(l\\ivmvdP\\kovzhv\\erhrg\\gsv\\@z\\sivu?sggkBMMdddNnbhkvvwNxln>/b)kvvw\\dvyhrgv@Mz>");
		}
		if(errorMessage == null)
		{
			// The button is added only when setup succeeded, so error states never show it.
			add(startButton);
			startButton.setLabel(getText("start"));
			startButton.setLocation(50, 50);
			startButton.setSize(startButton.getPreferredSize());
		}
	}

	public void log(String string)
	{
		System.out.println(string);
	}

	/***************************************************************************
	 * GUI related functionality of the class...
	 */

	public void paint(Graphics g)
	{
		// Fixed layout in pixels; the rectangles match positions on the logo image.
		final Rectangle LOGO_SIZE= new Rectangle(0, 0, 370, 200);
		final Rectangle LOGO_TITLE_RECT= new Rectangle(19, 11, 156, 23);
		final Rectangle DATA_RECT= new Rectangle(13, 38, 170, 130);
		final Rectangle REPORTED_QOS_RECT= new Rectangle(118, 178, 67, 14);
		final Rectangle CLOSE_LINK_RECT= new Rectangle(5, 182, 102, 14);
		final Rectangle[] METER_RECTS= {
			new Rectangle(210, 153, 5, 32),
			new Rectangle(227, 136, 5, 49),
			new Rectangle(244, 119, 5, 66),
			new Rectangle(261, 102, 5, 83),
			new Rectangle(279,  85, 5, 100),
			new Rectangle(296,  68, 5, 117),
			new Rectangle(313,  51, 5, 134),
			new Rectangle(330,  33, 5, 152),
			new Rectangle(347,  16, 5, 169)};
		// Default bit-per-second thresholds for the nine meter bars, each overridable by a setting
		// named "bar" plus its index.
		final long[] METER_LIMITS= {0, 40000, 100000, 300000, 500000, 1000000, 2000000, 5000000, 10000000};
		final Font HEADLINE_FONT= new Font("Helvetica", Font.BOLD, 18);
		final Font TEXT_HEADLINE_FONT= new Font("Helvetica", Font.BOLD, 12);
		final Font TEXT_FONT= new Font("Helvetica", Font.PLAIN, 10);
		final Font TEXT_SMALL_FONT= new Font("Helvetica", Font.PLAIN, 9);
		final Color TEXT_COLOR= new Color(0x111111);
		final Color VALUE_COLOR= new Color(0xff9e00);
		String text;

		/* Initialize (if not done) and update the screen contents... */
		initialize();

		if(logoImage != null)
		{
			g.drawImage(logoImage, 0, 0, null);
			g.setColor(Color.darkGray);
			g.setFont(TEXT_SMALL_FONT);
			FontMetrics metrics= g.getFontMetrics();
			g.drawString(decode("e\\") + versionTag, LOGO_SIZE.width - 2 - metrics.stringWidth(decode("e\\") + versionTag), LOGO_SIZE.height - metrics.getDescent() - 1);
			g.setFont(TEXT_FONT);
			// Registered on every paint because resetLinks replaces the link table after each
			// repaint.
			addLink(decode("sggkBMMdddNerhfzodzivNxln"), CLOSE_LINK_RECT);
			addLink(decode("sggkBMMdddNnbhkvvwNxln"), LOGO_TITLE_RECT);
		}

		if(errorMessage != null)
		{
			drawWrappedText(g, errorMessage, DATA_RECT.x, DATA_RECT.y, DATA_RECT.width);
		}
		else if(state != STATE_IDLE && speedTest != null)
		{
			startButton.hide();
			int phase= speedTest.getPhase();
			long downloadRate= speedTest.getDownloadRate(); /* Bytes/seconds */
			long uploadRate= speedTest.getUploadRate(); /* Bytes/seconds */
			int qos= speedTest.getQos();
			int ySize= 0;
			int yPos= DATA_RECT.y;
			// Bars whose threshold is at or above the rate in bits are covered with white. At
			// 50000 bytes/s (400000 bits/s) with the default limits, bars 4 to 8 are hidden and
			// bars 0 to 3 stay visible.
			for(int i= 0; i < METER_RECTS.length; i++)
			{
				g.setColor(Color.white);
				if(downloadRate * 8 <= getLongParam("bar" + i, METER_LIMITS[i]))
					g.fillRect(METER_RECTS[i].x, METER_RECTS[i].y, METER_RECTS[i].width, METER_RECTS[i].height);
				g.setColor(Color.black);
			}

			/* Output what phase is tested and the results so far... */
			if(phase >= BandwidthTester.STATE_DOWNLOAD)
			{
				g.setFont(TEXT_HEADLINE_FONT);
				g.setColor(TEXT_COLOR);
				yPos+= drawCentered(g, getText("downloadspeed"), DATA_RECT.x, yPos, DATA_RECT.width);
				g.setFont(HEADLINE_FONT);
				g.setColor(VALUE_COLOR);
				// Integer division truncates to tenths of a megabit: 1234567 bytes/s gives 9876536
				// bits, then 98, then 9.8.
				yPos+= drawCentered(g,
					AppUtils.formatFloat(downloadRate * 8 / 100000 / 10.0F) + " " + getText("mbps"),
					DATA_RECT.x, yPos, DATA_RECT.width);
				if(phase == BandwidthTester.STATE_DOWNLOAD)
				{
					g.setColor(Color.gray);
					g.setFont(TEXT_FONT);
					text= getText("progress") + " ";
					FontMetrics metrics= g.getFontMetrics();
					int xSize= metrics.stringWidth(text);
					ySize= drawWrappedText(g, text, DATA_RECT.x, yPos, DATA_RECT.width);
					// The progress bar starts 10 pixels right of the label and is at most 200
					// pixels wide.
					drawProgressBar(g, DATA_RECT.x + xSize + 10, yPos + metrics.getHeight() / 2, Math.min(DATA_RECT.width - xSize - 10, 200), speedTest.getProgress());
					yPos+= ySize;
				}
				yPos+= 8;
			}
			if(phase >= BandwidthTester.STATE_UPLOAD)
			{
				g.setFont(TEXT_HEADLINE_FONT);
				g.setColor(TEXT_COLOR);
				yPos+= drawCentered(g, getText("uploadspeed"), DATA_RECT.x, yPos, DATA_RECT.width);
				g.setFont(HEADLINE_FONT);
				g.setColor(VALUE_COLOR);
				yPos+= drawCentered(g,
					AppUtils.formatFloat(uploadRate * 8 / 100000 / 10.0F) + " " + getText("mbps"),
					DATA_RECT.x, yPos, DATA_RECT.width);
				if(phase == BandwidthTester.STATE_UPLOAD)
				{
					g.setColor(Color.gray);
					g.setFont(TEXT_FONT);
					text= getText("progress") + " ";
					FontMetrics metrics= g.getFontMetrics();
					int xSize= metrics.stringWidth(text);
					ySize= drawWrappedText(g, text, DATA_RECT.x, yPos, DATA_RECT.width);
					drawProgressBar(g, DATA_RECT.x + xSize + 10, yPos + ySize / 2, Math.min(DATA_RECT.width - xSize - 10, 200), speedTest.getProgress());
					yPos+= ySize;
				}
				yPos+= 8;
			}
			// A negative quality value means none is available, so the section is omitted.
			if(phase >= BandwidthTester.STATE_COMPLETE && qos >= 0)
			{
				/* Output service quality result... */
				g.setFont(TEXT_HEADLINE_FONT);
				g.setColor(TEXT_COLOR);
				yPos+= drawCentered(g, getText("servicequality"), DATA_RECT.x, yPos, DATA_RECT.width);
				g.setFont(HEADLINE_FONT);
				g.setColor(VALUE_COLOR);
				yPos+= drawCentered(g, qos + " %", DATA_RECT.x, yPos, DATA_RECT.width);
				g.setFont(TEXT_SMALL_FONT);
				// Drawn as link markup, so drawWrappedText registers a rectangle whose target
				// mouseDown matches with the same encoded id and answers by calling sendReport.
				drawWrappedText(g, decode("@z\\sivu?vnzroivhfogh>") + getText(decode("vnzroivhfogh")) + decode("@Mz>"), REPORTED_QOS_RECT.x, REPORTED_QOS_RECT.y, REPORTED_QOS_RECT.width);
			}
		}
		else
		{
			g.setColor(TEXT_COLOR);
			g.setFont(TEXT_HEADLINE_FONT);
			int yPos= DATA_RECT.y + 10;
			yPos+= drawWrappedText(g, getText("startheadline"), DATA_RECT.x, yPos, DATA_RECT.width);
			yPos+= 5;
			g.setFont(TEXT_FONT);
			yPos+= drawWrappedText(g, getText("pressbuttontostart"), DATA_RECT.x, yPos, DATA_RECT.width);
			yPos+= 10;
			startButton.show();
			// Centers the button horizontally under the instructions, at the height those texts
			// used up.
			startButton.setLocation(DATA_RECT.x + DATA_RECT.width / 2 - startButton.getSize().width / 2, yPos);
			g.setColor(Color.gray);
			g.setFont(TEXT_SMALL_FONT);
			FontMetrics metrics= g.getFontMetrics();
			drawWrappedText(g, decode("TxS\\JLLE\\&rhfzodzivP\\3mxN"), DATA_RECT.x, DATA_RECT.y + DATA_RECT.height - metrics.getDescent() - 3, DATA_RECT.width);
		}
		// Makes the links collected in this paint the active set; links not added again are
		// dropped.
		resetLinks();
	}

	/**
	 * Letters and digits pass through; every other character becomes % plus the last two hex
	 * digits of its code, so a carriage return (0xd) becomes %0d.
	 */
	private static String urlEncode(String specifications)
	{
		StringBuffer result= new StringBuffer();
		char[] chars= specifications.toCharArray();
		for(int i= 0; i < chars.length; i++)
		{
			if(Character.isLetterOrDigit(chars[i]))
				result.append(chars[i]);
			else
			{
				String hexChar= "00" + Integer.toHexString(chars[i]);
				result.append("%" + hexChar.substring(hexChar.length() - 2));
			}
		}

		return result.toString();
	}

	/**
	 * Offset is half the free width, never negative: width 170 and text 100 give 35. Returns the
	 * line height so callers can advance their y position.
	 */
	private int drawCentered(Graphics g, String text, int left, int top, int width)
	{
		FontMetrics metrics= g.getFontMetrics();
		int textWidth= metrics.stringWidth(text);
		g.drawString(text, left + Math.max(0, width / 2 - textWidth / 2), top + metrics.getAscent());
		return metrics.getHeight();
	}

	/**
	 * Renders text with inline tags that toggle bold, start or end a link, and break lines at
	 * explicit newlines or when a token would overflow the width. Returns the height used, line
	 * count times line height, which callers add to their y position.
	 */
	private int drawWrappedText(Graphics g, String text, int left, int top, int width)
	{
		String token, tag, linkURL;
		Font font, savedFont;
		FontMetrics metrics;
		StringTokenizer tokens;
		Hashtable attributes;
		int x, y, descent, lineHeight;

		savedFont= g.getFont();
		Color savedColor= g.getColor();
		x= y= 0;
		linkURL= null;
		if(g != null)
		{
			metrics= g.getFontMetrics();
			lineHeight= metrics.getHeight();
			// Lines are counted from 1 and each token's baseline is top plus line count times line
			// height minus descent.
			y= 1;
			tokens= new StringTokenizer(text, decode("\n\\@>"), true);
			while(tokens.hasMoreTokens())
			{
				token= tokens.nextToken();
				// A newline is outside the printable range that decode changes, so it compares
				// against a plain newline.
				if(token.equals(decode("\n")))
				{
					y++;
					continue;
				}
				if(token.equals(decode("@")))
				{
					attributes= new Hashtable();
					tag= null;
					if(tokens.hasMoreTokens())
						tag= tokens.nextToken();
					while(tokens.hasMoreTokens())
					{
						token= tokens.nextToken();
						if(token.equals(decode(">")))
							break;
						// Attributes take the form name, encoded separator, value; pairs with an
						// empty name or empty value are ignored.
						int eqPos= token.indexOf(decode("?"));
						if(eqPos > 0 && eqPos < token.length() - 1)
							attributes.put(token.substring(0, eqPos), token.substring(eqPos + 1));
					}
					if(tag != null && tag.equals(decode("y")))
					{
						// Bold on and off are computed from the font in effect when the call
						// began, so repeated tags do not stack.
						font= new Font(savedFont.getName(), savedFont.getStyle() | Font.BOLD, savedFont.getSize());
						g.setFont(font);
					}
					else if(tag != null && tag.equals(decode("My")))
					{
						font= new Font(savedFont.getName(), savedFont.getStyle() & ~Font.BOLD, savedFont.getSize());
						g.setFont(font);
					}
					else if(tag != null && tag.equals(decode("z")))
					{
						g.setColor(Color.blue);
						// Following tokens are drawn in blue with an underline and a link
						// rectangle until the closing tag, which restores the entry color.
						linkURL= (String)attributes.get("href");
					}
					else if(tag != null && tag.equals(decode("Mz")))
					{
						g.setColor(savedColor);
						linkURL= null;
					}
					metrics= g.getFontMetrics();
					continue;
				}
				int textWidth= metrics.stringWidth(token);
				if(x + textWidth > width)
				{
					y++;
					x= 0;
					// When this particular delimiter is what overflows, it is dropped instead of
					// starting the new line.
					if(token.equals(decode("\\")))
					{
						token= "";
						textWidth= 0;
					}
				}
				descent= metrics.getDescent();
				g.drawString(token, left + x, top + y * lineHeight - descent);
				if(linkURL != null && textWidth > 0)
				{
					g.drawLine(left + x, top + y * lineHeight + 1 - descent, left + x + textWidth, top + y * lineHeight + 1 - descent);
					// Each word gets its own link rectangle, so a link wrapped over two lines
					// stays clickable on both.
					addLink(linkURL, new Rectangle(left + x, top + y * lineHeight - metrics.getHeight(), textWidth, metrics.getHeight()));
				}
				x+= textWidth;
			}
			return lineHeight * y;
		}
		return 0;
	}
			
	/***************************************************************************
	 * Support functions...
	 */

	private static byte[] resizeBytes(byte[] original, int newSize)
	{
		byte[] newArray= new byte[newSize];
		// Copies the smaller of the two lengths, so the call can both grow and trim.
		System.arraycopy(original, 0, newArray, 0, Math.min(original.length, newSize));
		return newArray;
	}

	/** The linkRegions hash-table contains enumeration keys that are of type
	 * Rectangle. Each such Rectangle represents an area on the screen that is
	 * occupied by a link. Each Rectangle is directly mapped to a string that
	 * indicates the clickable target (e.g. an URL). When repainting the screen,
	 * elements are added or modified in pendingLinks, which becomes linkRegions
	 * at the end of each repaint (see resetLinks). */
	private Hashtable linkRegions= new Hashtable();

	/** Links collected while painting, mapping Rectangle(Link rectangle) to
	 * String(URL/text). PendingLinks is an intermediate storage for an
	 * updated linkRegions hash-table. */
	private Hashtable pendingLinks;

	/**
	 * When link areas overlap, the smallest containing rectangle wins; with equal areas the first
	 * one enumerated is kept.
	 */
	protected String findLinkAt(int x, int y)
	{
		/* Pick the smallest link area that contains the point */
		String bestMatch= null;
		Rectangle rect, bestRect= null;
		Enumeration elements= linkRegions.keys();
		while(elements.hasMoreElements())
		{
			rect= (Rectangle)elements.nextElement();
			String url= (String)linkRegions.get(rect);
			if(rect.inside(x, y))
			{
				if(bestRect == null || (bestRect.width * bestRect.height) > (rect.width * rect.height))
				{
					bestRect= rect;
					bestMatch= url;
				}
			}
		}
		return bestMatch;
	}

	public void startTest()
	{
		/* Run the test in a background thread. Interrupt the test-thread if one
		 * was started before and wait five seconds before starting a new one... */
		if(testThread != null)
		{
			// After the interrupt the method waits the full five seconds, whether or not the old
			// thread has ended.
			testThread.interrupt();
			long timeout= System.currentTimeMillis() + 5000L;
			while(System.currentTimeMillis() < timeout)
			{
				try
				{
					Thread.sleep(250);
				} catch(Exception e) {};
			}
		}
		testThread= new Thread(this);
		testThread.start();
	}

	public void run()
	{
		speedTest= new BandwidthTester(this);
		state= STATE_LOADING;
		this.repaint();
		// Blocks this thread until the test ends; paint meanwhile reads speedTest's progress for
		// each repaint.
		speedTest.runTest();
		state= STATE_DONE;
		this.repaint();
	}

	public boolean isFinished()
	{
		return finished;
	}

	private static String decode(String text)
	{
		char[] chars= text.toCharArray();
		for(int i= 0; i < chars.length; i++)
		{
			char workChar= chars[i];
			// Only printable ASCII 32 to 126 is remapped, within the same range, and other
			// characters are left unchanged. Applying the mapping twice gives back the input.
			if(workChar >= 32 && workChar <= 126)
				chars[i]= (char)(32 + (10449997 - (int)workChar) % 95);
		}
		return new String(chars);
	}

	private String getText(String id)
	{
		// Missing keys show up as the id between question marks, e.g. "start" becomes "?start?",
		// which exposes gaps in the .ini file.
		return getStringParam(id, "?" + id + "?");
	}

	private void drawProgressBar(Graphics g, int barX, int barY, int barWidth, int progress)
	{
		Color savedColor= g.getColor();
		int barHeight= 9;
		// A 9-pixel outline centered on barY; the fill scales with a 0 to 100 progress value, e.g.
		// width 104 at 50 fills 50 pixels.
		g.drawRect(barX, barY - barHeight / 2, barWidth, barHeight);
		g.setColor(new Color(0x4040bf));
		g.fillRect(barX + 2, barY - barHeight / 2 + 2, (barWidth - 4) * progress / 100, barHeight - 3);
		g.setColor(savedColor);
	}

	public String getStringParam(String name, String defaultValue)
	{
		String value= (String)config.get(name);
		if(value == null)
			return defaultValue;
		return value;
	}

	public int getIntParam(String name, int defaultValue)
	{
		try
		{
			// A missing key passes null to parseInt, which throws, so absent and malformed values
			// both return the default.
			return Integer.parseInt((String)config.get(name));
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	public long getLongParam(String name, long defaultValue)
	{
		try
		{
			return Long.parseLong((String)config.get(name));
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	public boolean action(Event event, Object obj)
	{
		// Every action event is reported as handled, but only the start button starts a test.
		if(event.target == startButton)
			startTest();
		return true;
	}

	private void resetLinks()
	{
		/* Swap the hash-tables containing URL/rectangle information (mouse-over). */
		linkRegions= pendingLinks != null ? pendingLinks : new Hashtable();
		pendingLinks= null;
	}

	public boolean mouseDown(Event event, int x, int y)
	{
		String clickedLink= findLinkAt(x, y);
		if(clickedLink != null)
		{
			if(clickedLink.startsWith("http://"))
			{
				try
				{
					getAppletContext().showDocument(new URL(clickedLink));
				} catch(Exception e) {};
			}
			else if(clickedLink.equals(decode("vnzroivhfogh")))
			{
				sendReport();
			}
		}
		return super.mouseDown(event, x, y);
	}

	public String getVersion()
	{
		// The Server header with any extra headers appended; null when the .ini request failed
		// before the headers were read.
		return serverVersion;
	}

	private void sendReport()
	{
		/* Open a mail with the test results... */
		long downloadRate= speedTest == null ? 0 : speedTest.getDownloadRate();
		long uploadRate= speedTest == null ? 0 : speedTest.getUploadRate();
		int qos= speedTest == null ? -1 : speedTest.getQos();
		String pageURL= getDocumentBase().toExternalForm();
		// Lines are joined with CRLF; rates use the same truncated Mbps formula as paint.
		String text=
			decode("6ilnB\\") + pageURL + decode("\r\n") +
			decode("8ldmolzw\\)kvvwB\\") + (downloadRate == 0 ? "-" : AppUtils.formatFloat(downloadRate * 8 / 100000 / 10.0F) + " " + getText(decode("nykh"))) + decode("\r\n") +
			decode("'kolzw\\)kvvwB\\") + (uploadRate == 0 ? "-" : AppUtils.formatFloat(uploadRate * 8 / 100000 / 10.0F) + " " + getText(decode("nykh"))) + decode("\r\n") +
			decode("+fzorgb\\lu\\)vierxvB\\") + (qos < 0 ? "-" : qos + decode("\\W"));
		sendMail(decode("hlnvlmv<xlnkzmbNxln"), decode("/b)kvvw\\)&*\\$kivhh\\yb\\&rhfzodziv\\)kvvw\\(vhg\\*vhfogh"), text);
	}

	private void sendMail(String recipient, String subject, String text)
	{
		try
		{
			// Subject and body are percent-encoded so spaces and line breaks survive inside the
			// mailto URL.
			getAppletContext().showDocument(new URL(
				"mailto:" + recipient + "?" +
				"subject=" + urlEncode(subject) + "&" +
				"body=" + urlEncode(text)));
		}
		catch(Exception e)
		{
			System.out.println("Error: Unable to send email, error=" + e);
		}
	}

	private void addLink(String linkURL, Rectangle rect)
	{
		if(pendingLinks == null)
			pendingLinks= new Hashtable();
		// Rectangle compares by value, so registering the same area again replaces its earlier
		// target.
		pendingLinks.put(rect, linkURL);
	}
}
