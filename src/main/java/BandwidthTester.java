/*
 * Measures HTTP download and upload throughput against the server the applet was loaded from, plus
 * a quality figure for how evenly the download arrived. runTest steps through the phases:
 * download, a short pause, upload, finishing, then complete. The applet polls getPhase and
 * getProgress and is asked to repaint along the way. The download reads a data file in small
 * chunks and keeps per-chunk times and sizes, from which it derives the rate and the ratio of the
 * slowest to the fastest equal-time interval. The upload sends its bytes as random filler request
 * headers, and its first sample size is seeded from downloadRate, so the download must run first.
 */
import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BandwidthTester {
   /**
    * Values reported by getPhase. Before runTest runs, phase holds its default of 0, which reads
    * as STATE_START.
    */
   public static final int STATE_NONE     = -1;
   public static final int STATE_START=0; 
   public static final int STATE_FIRST     = 1;
   public static final int STATE_DOWNLOAD  = 2;
   public static final int STATE_UPLOAD    = 3;
   public static final int STATE_FINISHING = 5;
   public static final int STATE_COMPLETE  = 9;

   /**
    * Percentage from 0 to 100, set when a finished download has a busiest interval above zero
    * bytes, and 0 until then.
    */
   private int       qos; // bandwidth quality of service
   /**
    * Upload rate in bytes per second, multiplied by 8 when it is logged as bps.
    */
   private long      uploadRate;
   /**
    * Download rate in bytes per second, updated provisionally after half a second of downloading
    * and finalized at the end. upload() reads it to choose its first request sizes.
    */
   private long      downloadRate;
   /**
    * chunkSizes and chunkTimes are parallel arrays: entry k holds the bytes of chunk k and the
    * milliseconds since the clock started when that chunk arrived. Only the first sampleCount
    * entries are valid until they are trimmed.
    */
   private int[]     chunkSizes;
   private long[]    chunkTimes;
   private int       sampleCount      = 0;
   /**
    * Keeps the header-size warning to a single logging.
    */
   private boolean   coyoteWarned;
   /**
    * Incremented by recordError. Any nonzero count caps later filler header sizes in
    * computeHeaderSize.
    */
   private int       errorCount;
   private int       progress;
   private int       phase;
   /**
    * Both measurement loops stop as soon as this is false.
    */
   private boolean   running;
   private MySpeedSvrXpressApplet applet;

   /**
    * Runs DOWNLOAD and UPLOAD sequentially, never concurrently. 
    */
   public void runTest() {
      // Must be set before the download and upload loops test it, or they would exit at once.
      running = true;
      phase = STATE_DOWNLOAD;
      if (isDownloadEnabled()) {
         progress = 0;
         startDownload();
         progress = 100;
         repaintApplet();
      }
      // Pause between the phases, taken even when the download phase is skipped.
      AppUtils.sleepMillis(250);
      if (isUploadEnabled()) {
         phase = STATE_UPLOAD;
         progress = 0;
         repaintApplet();
         uploadIfEnabled();
         progress = 100;
         repaintApplet();
      }
      phase = STATE_FINISHING;
      repaintApplet();
      
      // No repaint follows, so the display updates to COMPLETE only on the applet's next repaint.
      phase = STATE_COMPLETE;
   }

   /**
    * Returns the number of filler header bytes that can be sent to the server,
    * after leaving 768 bytes for the common HTTP headers.
    */
   private int computeHeaderSize() {
      String version = applet.getVersion();
      int    maxHeaderSize = 8 * 1024; // default
      // An explicit positive parameter wins. Otherwise the limit is guessed from the server
      // version string, unless the applet has already finished.
      int    maxHeaderSizeParam = applet.getIntParam("maxheadersize", -1);
      if (maxHeaderSizeParam > 0) {
         maxHeaderSize = maxHeaderSizeParam;
      } else if (!applet.isFinished() && version != null) {
         version = version.toLowerCase();
         if (version.indexOf("apache") >= 0) {
            maxHeaderSize = 128 * 1024;
         } else if (version.indexOf("visualware") >= 0) {
            maxHeaderSize = 85 * 1024;
         } else if (version.indexOf("iis/6.") >= 0) {
            maxHeaderSize = 16 * 1024;
         }
      }
      // After any failed request the limit drops back to at most 8 KiB, in case the larger guess
      // caused the failure.
      if (errorCount > 0) {
         maxHeaderSize = AppUtils.min(maxHeaderSize, 8 * 1024);
      }
      // Example: the default 8192 gives 8192 - 768 = 7424 bytes, and a 128 KiB guess gives 130304.
      // A maxheadersize of 500 gives -268, which is raised to the floor of 256.
      return AppUtils.max(256, maxHeaderSize - 768);
   }

   public int getPhase() {
      return phase;
   }

   public long getDownloadRate() {
      return downloadRate;
   }

   private void repaintApplet() {
         applet.repaint();
   }

   public BandwidthTester(Applet applet) {
      this.applet = (MySpeedSvrXpressApplet) applet;
   }

   public int getProgress() {
      return progress;
   }

   private int readAvailable(InputStream stream, byte[] buffer)
            throws IOException {
      // Reads only bytes that are already buffered, so it never blocks. It returns 0 when nothing
      // is available, and callers clamp a -1 to 0.
      int numBytesAvailable = stream.available();
      return numBytesAvailable > 0
                  ? stream.read(buffer, 0, 
                        AppUtils.min(buffer.length, numBytesAvailable))
                  : 0;
   }

   public int getQos() {
      return qos;
   }

   private void uploadIfEnabled() {
      if (isUploadEnabled()) {
         upload();
      }
   }

   /**
    * Measures the upload rate from up to five pairs of empty and filled
    * requests, subtracting the smallest observed request overhead.
    */
   private void upload() {
      int  totalBytes = 0;
      int  totalMillis = 0;
      int  numSamples = 0;
      // Sentinel larger than any expected request time, lowered by the first successful pair.
      int  minOverheadMillis = 99999;
      int  maxSamples = 5;
      long uploadLimitMillis = getTimeout();
      long uploadStartMillis = AppUtils.preciseMillis();
      long now = uploadStartMillis;
      long lastUpdate = now;
      // Initial guess for the upload rate, one fifteenth of the download rate in bytes per second.
      long rate = AppUtils.max(0L, downloadRate / 15L);
      applet.log("UPLOADING via HTTP file ".concat("upload.bin"));
      // On connections faster than 8192 bytes per second, a single untimed 8 KiB request warms the
      // path up. It is logged but not counted.
      if (downloadRate > 8192) {
         AppUtils.sleepMillis(1000);
         int[] warmup = fetchUploadSample(8192);
         if (warmup != null) {
            applet.log(" UP ".concat(AppUtils.formatGrouped(warmup[0]))
                     + " bytes in ".concat(String.valueOf(warmup[1])) + " ms");
         }
      }
      // Stops after five pairs, when running is cleared, or once the timeout has elapsed since the
      // upload started.
      for (int i = 0; i < maxSamples && running
               && now - uploadStartMillis < uploadLimitMillis; i++) {
         int[] empty = fetchUploadSample(0);
         // Sized to send for a third of the timeout at the current rate, with at least 8192 bytes
         // and a fetchUploadSample clip at computeHeaderSize. Example: a download rate of 150000
         // B/s gives a rate of 10000, and with a timeout of 8000 that is 10000 * 2666 / 1000 =
         // 26660 bytes.
         int[] full = fetchUploadSample(AppUtils.max(8192,
                  (int) (rate * AppUtils.max(4L, uploadLimitMillis / 3L) / 1000L)));
         if (empty != null && full != null) {
            applet.log(" up ".concat(AppUtils.formatGrouped(full[0]))
                     + " bytes in ".concat(String.valueOf(full[1])) + "-"
                     + empty[1] + " ms");
            // The overhead estimate is the fastest request seen in any pair, so it tends toward
            // the cost of a request carrying no filler.
            minOverheadMillis = AppUtils.min(minOverheadMillis,
                     AppUtils.min(empty[1], full[1]));
            totalBytes += full[0];
            totalMillis += full[1];
            numSamples++;
            // The overhead is subtracted once per sample. Example: 60000 bytes in 900 ms over 3
            // samples with a 100 ms overhead leaves 600 ms, so 100000 B/s. A net time of zero or
            // less falls back to a fixed 1250000.
            int netMillis = totalMillis - numSamples * minOverheadMillis;
            rate = netMillis > 0 ? (int) (totalBytes * 1000L / netMillis) : 1250000;
            uploadRate = rate;
         }
         now = AppUtils.preciseMillis();
         // Shows the larger of the elapsed-time fraction and the fraction of pairs begun, so it
         // moves even when requests are quick.
         progress = AppUtils.min(100,
                  AppUtils.max((int) ((now - uploadStartMillis) * 100L / uploadLimitMillis),
                           i * 100 / maxSamples));
         // Repaints at most about every 25 ms.
         if (now > lastUpdate) {
            lastUpdate = now + 25;
            repaintApplet();
         }
      }
      applet.log("UPLOADED ".concat(AppUtils.formatGrouped(totalBytes))
               + " bytes in ".concat(String.valueOf(totalMillis - numSamples * minOverheadMillis))
               + " ms (".concat(AppUtils.formatGrouped(uploadRate * 8L)) + " bps)");
   }

   /**
    * Measures the sampled download throughput rate and the download time for
    * the given <code>inputStream</code>.
    * 
    * @param inputStream the inputStream from which data are to be read.
    * @param fileSize the number of bytes to be consumed from the given stream.
    * @param fileName the downloading entity's name, for error reporting purposes only.
    */
   private void downloadAndMeasure(InputStream inputStream, int fileSize,
            String fileName) {
      try {
         byte[] buffer = new byte[65536];
         // Up to one twentieth of the file, or one second of reading, is consumed before timing
         // starts, so connection setup and data already in flight do not inflate the rate.
         int    maxHTTPFirstFlightBytes = fileSize / 20;
         int    actualHTTPFirstFlightBytes = 0;
         int    actualTotalBytes = 0;
         int    actualOvertimeBytes = 0;
         long   downloadStartMillis;
         long   downloadCompleteMillis;
         long   totalBytesDownloadTime;
         long   overtimeLimitMillis = 1000;
         // Sized at one slot per 256 bytes plus 100. Chunks beyond capacity still count in the
         // totals but are not recorded for the interval analysis.
         chunkTimes = new long[fileSize / 256 + 100];
         chunkSizes = new int[chunkTimes.length];
         sampleCount = 0;

         long preloadStart = AppUtils.preciseMillis();
         int  n;
         while (
                  AppUtils.preciseMillis() - preloadStart < overtimeLimitMillis
                    && actualHTTPFirstFlightBytes < maxHTTPFirstFlightBytes
               ) {
            // Clamping the -1 from end of stream to 0 keeps the total right, but the loop then
            // spins until its one-second limit.
            actualHTTPFirstFlightBytes += AppUtils.max(0,
                     readChunk(inputStream, buffer));
         }

         /***
          * Clock starts on the next tick; until then, drain whatever bytes
          * are already available.
          **/
         long sync = AppUtils.preciseMillis();
         long tick;
         // Busy-waits for the clock to change, draining only already-available bytes so that no
         // blocking read straddles the start time.
         while ((tick = AppUtils.preciseMillis()) == sync) {
            actualOvertimeBytes += AppUtils.max(0, readAvailable(inputStream, buffer));
         }
         downloadStartMillis = tick;
         downloadCompleteMillis = downloadStartMillis;
         long lastUpdate = downloadStartMillis;
         long downloadLimitMillis = getTimeout();
         while (
                  running
                    && downloadCompleteMillis - downloadStartMillis < downloadLimitMillis
                    && ((n = readChunk(inputStream, buffer)) != -1)
               ) {
            downloadCompleteMillis = AppUtils.preciseMillis();
            actualTotalBytes += n;
            // Cumulative time since the start, not the gap since the previous chunk. bytesInRange
            // relies on this.
            long chunkTime = downloadCompleteMillis - downloadStartMillis;
            if (sampleCount < chunkTimes.length) {
               chunkTimes[sampleCount] = chunkTime;
               chunkSizes[sampleCount] = n;
               sampleCount++;
            }
            progress = AppUtils.min(100,
                     AppUtils.max((int) (100
                              * (downloadCompleteMillis - downloadStartMillis) / downloadLimitMillis),
                              (int) (100L * actualTotalBytes / fileSize)));
            // The provisional rate is published only after 500 ms, when it is steadier.
            if (chunkTime > 500) {
               downloadRate = downloadCompleteMillis - downloadStartMillis > 0
                        ? actualTotalBytes * 1000L
                                 / (downloadCompleteMillis - downloadStartMillis)
                        : 0;
            }
            if (downloadCompleteMillis > lastUpdate) {
               // Throttles repaints to about one every 250 ms.
               lastUpdate = downloadCompleteMillis + 250;
               repaintApplet();
            }
         }
         downloadCompleteMillis = AppUtils.estimateStartMillis();
         totalBytesDownloadTime = downloadCompleteMillis - downloadStartMillis;
         // Trims both arrays to the recorded samples so that later loops can use their lengths.
         chunkTimes = AppUtils.resize(chunkTimes, sampleCount);
         chunkSizes = AppUtils.resize(chunkSizes, sampleCount);
         if (running) {
            StringBuffer logEntries = new StringBuffer();
            // Run-length encodes identical consecutive time and size pairs. Example: three chunks
            // of 256 bytes at time 5 become the line " 5 256 3".
            for (int i = 0; i < chunkTimes.length;) {
               int j = i;
               while (
                        ++j < chunkTimes.length 
                          && chunkTimes[i] == chunkTimes[j]
                          && chunkSizes[i] == chunkSizes[j]
                     ) {}
               logEntries.append(" ").append(chunkTimes[i]).append(" ")
                        .append(chunkSizes[i]).append(" ").append(j - i)
                        .append("\n");
               i = j;
            }
            int truncLength = 64 * 1024;
            String logText = logEntries.toString();
            // Keeps the first and last 32 KiB of the log, each cut at a line boundary and joined
            // by " ....".
            if (logText.length() > truncLength) {
               String head = logText.substring(0, truncLength / 2);
               String tail = logText.substring(logText.length() - truncLength / 2);
               logText = head.substring(0, head.lastIndexOf('\n') + 1) 
                        + " ....".concat(tail.substring(tail.indexOf('\n')));
            }
            applet.log(logText);

            // The final rate covers only the timed bytes, excluding the first-flight (F1) and
            // clock-sync (F2) bytes. EX is the bytes of the file left unread, which is nonzero
            // after a timeout or stop.
            downloadRate = totalBytesDownloadTime > 0
                     ? actualTotalBytes * 1000L / totalBytesDownloadTime
                     : 0;
            applet.log("DOWNLOADED ".concat(AppUtils.formatGrouped(actualTotalBytes))
                  + " bytes in ".concat(String.valueOf(totalBytesDownloadTime))
                  + " ms".concat(" (").concat(
                           AppUtils.formatGrouped(downloadRate * 8)).concat(
                           " bps) SZ=".concat(String.valueOf(fileSize)))
                  .concat(
                           " F1=".concat(String
                                    .valueOf(actualHTTPFirstFlightBytes)))
                  .concat(
                           " F2=".concat(String.valueOf(actualOvertimeBytes)))
                  .concat(
                           " EX=".concat(String.valueOf(fileSize
                                    - actualHTTPFirstFlightBytes
                                    - actualOvertimeBytes - actualTotalBytes))));
         }
         if (running) {
            /**
             * Compare the bytes received in equal intervals of the download
             * to answer the question, "By what factor does this user's
             * bandwidth vary during the download?"
             */
            long minBytesDownloaded = 999999999, maxBytesDownloaded = 0;
            // Five intervals for downloads longer than a second, otherwise three. Example: for
            // 4000 ms, i = 2 gives [1600,2400).
            int intervals = totalBytesDownloadTime > 1000 ? 5 : 3;
            for (int i = 0; i < intervals; i++) {
               long si, ei;
               long totalBytesDownloadLocal;
               si = totalBytesDownloadTime * i / intervals;
               ei = totalBytesDownloadTime * (i + 1) / intervals;
               totalBytesDownloadLocal = bytesInRange(chunkTimes, chunkSizes,
                        si, ei, totalBytesDownloadTime);
               long intervalDurationMillis = ei - si;
               long intervalRate = intervalDurationMillis > 0
                        ? totalBytesDownloadLocal * 8 * 1000
                                 / intervalDurationMillis
                        : 0;
               minBytesDownloaded = AppUtils.min(totalBytesDownloadLocal,
                        minBytesDownloaded);
               maxBytesDownloaded = AppUtils.max(totalBytesDownloadLocal,
                        maxBytesDownloaded);
               applet.log((new StringBuffer()).append(" [").append(si).append(",").append(ei)
                        .append(") = ")
                        .append(AppUtils.formatGrouped(totalBytesDownloadLocal))
                        .append(" bytes")
                        .append(intervalRate > 0
                                 ? " (".concat(AppUtils.formatGrouped(intervalRate))
                                                   .concat(" bps)")
                                 : "")
                        .toString());
            }
            if (maxBytesDownloaded > 0) {
               // Example: a slowest interval of 300000 bytes and a busiest of 400000 give a qos of
               // 75.
               qos = (int) (100 * minBytesDownloaded / maxBytesDownloaded);
               applet.log((new StringBuffer()).append("QOS=").append(qos)
                        .append("%").append(" (").append(minBytesDownloaded)
                        .append("/").append(maxBytesDownloaded).append(")")
                        .toString());
            }
         }
         repaintApplet();
      } catch (Throwable t) {
         recordError(fileName, t);
      } finally {
         try {
            inputStream.close();
         } catch (Exception ignored) { }
         progress = 100;
      }
      // A three-second pause before returning, taken even after an error.
      AppUtils.sleepMillis(3000);
   }

   private void startDownload() {
      openDownloadConnection();
   }

   private void openDownloadConnection() {
      InputStream inputStream = null;
      String fileName = applet.getStringParam("data.bin", "data.bin");

      try {

         // The timestamp query makes each URL unique, so a cache cannot serve the file.
         String path = fileName + "?t=" + AppUtils.preciseMillis();

         URL url = new URL(applet.getDocumentBase(), path);

         URLConnection connection = AppUtils.configureConnection(url.openConnection());

         int contentLength = connection.getContentLength();

         // A known length is required because it sizes the sample arrays, the first-flight limit
         // and the byte-based progress.
         if (contentLength <= 0) {
            throw new RuntimeException(url
                     + " missing Content-Length header field");
         }

         inputStream = connection.getInputStream();
         applet
                  .log("DOWNLOADING via HTTP file ".concat(fileName));
         downloadAndMeasure(inputStream, contentLength, fileName);

      } catch (Throwable t) {
         recordError(fileName, t);
      } finally {
         try {
            inputStream.close();
         } catch (Exception ignored) { }
         progress = 100;
      }
   }

   /**
    * Always true, so runTest always runs the upload phase and uploadIfEnabled re-checks a
    * constant.
    */
   public boolean isUploadEnabled() {
      return true;
   }

   /**
    * Estimates the number of bytes received within [startOfRange, endOfRange),
    * spreading each chunk evenly over the time since the previous chunk.
    *
    */
   private int bytesInRange(long[] chunkTimes, int[] chunkSizes, long startOfRange, long endOfRange, long endTime) {
      int accumulatedBytes = 0;
      for (int i = 0; i < chunkTimes.length; i++) {
         // Each chunk's bytes are spread evenly over the time since the previous chunk ended. That
         // span is widened to at least one AppUtils.tickStep() and capped at endTime. For example,
         // 1000 bytes arriving over [100,300) with a range of [200,400) adds 500 bytes.
         long li = i > 0 ? chunkTimes[i - 1] : 0;
         long ui = AppUtils.min(endTime, AppUtils.max(li + AppUtils.tickStep(), chunkTimes[i]));
         long begin = AppUtils.max(startOfRange, li);
         long end = AppUtils.min(endOfRange, ui);
         long overlap = end - begin;
         // When overlap is positive, ui is greater than li, so the division below never divides by zero.
         if (overlap > 0) {
            // chunkSizes[i] times a long overlap is computed in long arithmetic, and the division
            // truncates toward zero for each chunk.
            accumulatedBytes += chunkSizes[i] * overlap / (ui - li);
         }
      }
      return accumulatedBytes;
   }

   private void warnCoyote() {
      String version = applet.getVersion();
      if (version != null) {
         // The two-line message is logged only on the first failed upload request from a server
         // whose version string names that connector.
         if (version.toLowerCase().indexOf("coyote") > 0 && !coyoteWarned) {
            coyoteWarned = true;
            String error = "ERROR: The Jakarta/Tomcat Coyote HTTP connector maxHttpHeaderSize is too small.";
            String solution =
                     "SOLUTION: In the <Connector> (server.xml), set 'maxHttpHeaderSize=\"131072\"'";
            String errMsg[] = new String[] { error, solution };
            for (int i = 0; i < errMsg.length; i++) {
               applet.log(errMsg[i]);
            }
         }
      }
   }

   private int readChunk(InputStream inputStream, byte[] buffer)
            throws IOException {
      // A blocking read of up to 256 bytes, then a top-up with whatever is available without
      // blocking, up to the end of the buffer. Example: 256 bytes read with 5000 available gives
      // 5256. A -1 from the first read is returned unchanged.
      int n = inputStream.read(buffer, 0, 256);
      int n2Read = 0;
      if (n > 0) {
         n2Read = inputStream.available();
         if (n2Read > 0) {
            n += AppUtils.max(0,
                     inputStream.read(buffer, n,
                              AppUtils.min(buffer.length - n, n2Read)));
         }
      }
      return n;
   }

   private void recordError(String fileName, Throwable t) {
      // The count feeds computeHeaderSize, and the trace goes to standard error.
      errorCount++;
      t.printStackTrace();
   }

   /**
    * Sends one request whose filler headers carry up to <code>byteCount</code> bytes, limited by
    * {@link #computeHeaderSize()}, and times it until the response has been read.
    * <p/>
    * Returns the number of bytes sent and the elapsed milliseconds, or null if the request failed.
    *
    */
   private int[] fetchUploadSample(int byteCount) {
      InputStream inputStream = null;

      String fileName = "upload.bin";

      try {
         // Clipped to the range from 0 to the server's estimated header capacity, so the returned
         // count is what was actually sent.
         byteCount = AppUtils.max(0, AppUtils.min(byteCount, computeHeaderSize()));

         // The n parameter tells the server the filler size, and t keeps each URL unique.
         String path = fileName.concat("?n=").concat(String.valueOf(byteCount))
                  .concat("&t=").concat(
                           String.valueOf(AppUtils.preciseMillis()));

         URL url = new URL(applet.getDocumentBase(), path);

         URLConnection connection = AppUtils.configureConnection(url.openConnection());

         String host = url.getHost();

         int port = url.getPort();
         // The Host header is set explicitly, with the port omitted when it is the default or 80.
         connection.setRequestProperty("Host", host
                  + (port == -1 || port == 80 ? "" : ":".concat(String
                           .valueOf(port))));

         if (byteCount > 0) {
            // The filler is split across 1 + byteCount / divisor headers. Each header takes
            // its share of the bytes still remaining, so the shares add up to exactly byteCount.
            // For example, 2500 bytes with a divisor of 1000 gives shares of 833, 833 and 834.
            int bytesLeft, headersLeft = 1 + byteCount / getFillChunkDivisor(byteCount);
            for (bytesLeft = byteCount; headersLeft > 0; --headersLeft) {
               int n = bytesLeft / headersLeft;
               String headerName = "X-Fill-".concat(String.valueOf(headersLeft));
               connection
                        .setRequestProperty(headerName, randomPadding(
                                 n - headerName.length() - 2 - 2));
               bytesLeft -= n;
            }
         }

         // The start time is taken before getInputStream, which is the call that sends the
         // request.
         long startUploadTime = AppUtils.waitForTick();
         inputStream = connection.getInputStream();
         // Reads the whole response, so the time covers the complete exchange.
         while (inputStream.read() != -1) {
            }
         long completeUploadTime = AppUtils.estimateStartMillis();
         // Header field 0 is the status line. Any status without "200" makes the sample fail.
         String reason = connection.getHeaderField(0);
         if (reason != null && reason.indexOf("200") < 0) {
            throw new RuntimeException(reason);
         }

         return new int[] { byteCount,
                  (int) (completeUploadTime - startUploadTime) };
      } catch (Throwable t) {
         recordError(fileName, t);
         // A failed request may mean the server rejected the large headers, so the version is
         // checked for the one-time warning.
         warnCoyote();
      } finally {
         try {
            inputStream.close();
         } catch (Exception ignored) { }
      }
      // Returned only after a failure. upload() skips a pair when either half is null.
      return null;
   }

   private static final char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            .toCharArray();

   /**
    * Returns a string of length characters consisting entirely of characters from within {@link #ALPHABET}.
    *
    */
   private static String randomPadding(int length) {
      // Each character is drawn independently from the 62-character alphabet.
      char[] buf = new char[length];
      for (int i = 0; i < buf.length; i++) {
         buf[i] = ALPHABET[AppUtils.randomInt(ALPHABET.length)];
      }
      return new String(buf);
   }

   private int getTimeout() {
      // The timeout parameter defaults to 8000 ms and is clamped to the range 2000 to 45000.
      // Example: 60000 becomes 45000.
      return AppUtils.max(2000,
               AppUtils.min(45 * 1000, applet.getIntParam("timeout", 8000)));
   }

   public long getUploadRate() {
      return uploadRate;
   }

   /**
    * Always true, so runTest always performs the download phase.
    */
   public boolean isDownloadEnabled() {
      return true;
   }

   /**
    * Returns the fill chunk divisor, which sets the number of filler headers into which <code>byteCount</code>
    * bytes are broken before being sent to the HTTP server.
    * <p/>
    * This method returns 4000 on Apache for byte counts beyond 64K, and 1000 otherwise.
    *
    */
   private int getFillChunkDivisor(int byteCount) {
      // Example: 100000 bytes on a matching server gives 1 + 100000 / 4000 = 26 headers of about
      // 3846 bytes each, while 50000 bytes gives 1 + 50 = 51 headers.
      int divisor = 1000;
      String version = applet.getVersion();
      if (version != null) {
         version = version.toLowerCase();
         if (version.indexOf("apache") >= 0 && byteCount > 64 * 1024) {
            divisor = 4000;
         }
      }
      return divisor;
   }
}
