package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chart page draws a stored chart of the issues by status as a GIF of the
 * chart's size, the way a scheduled report mail runs it (EventStruct).
 */
class ChartImageTest {
	@TempDir
	File dir;

	BugManager bm;

	@BeforeEach
	void start() throws Exception {
		// Six issues in three statuses, 3 Open, 2 Assigned and 1 Closed, so every slice and bar
		// has its own size.
		bm = TestTrack.start(dir);
		String[] statuses = { "Open", "Open", "Open", "Assigned", "Assigned", "Closed" };
		for (int i = 0; i < statuses.length; i++) {
			BugStruct bug = new BugStruct(0);
			bug.mSubject = "Issue " + i;
			bug.mEnteredBy = "alice";
			bug.addBugEntry(new BugEntry("alice", statuses[i], "alice", "text"));
			bm.storeBug(bug);
		}
	}

	@AfterEach
	void forget() {
		TestTrack.forget();
	}

	// stores a chart of the issues by status and draws it as Chart's drawImage action does
	private BufferedImage draw(int chartType, int width, int height) throws Exception {
		ChartStruct cs = new ChartStruct(0);
		cs.mChartName = "By status";
		cs.mChartOwner = "alice";
		cs.mField1 = MainMenu.STATUS;
		cs.mField2 = MainMenu.ZERO;
		cs.mChartType = new Integer(chartType);
		cs.mLMargin = cs.mRMargin = cs.mTMargin = cs.mBMargin = new Double(0.1);
		cs.mWidth = new Integer(width);
		cs.mHeight = new Integer(height);
		cs.mLegend = new Integer(0);
		cs.mSDmonth = cs.mEDmonth = new Integer(0);
		cs.mSDday = cs.mEDday = new Integer(1);
		cs.mSDyear = cs.mEDyear = new Integer(2004);
		cs.mPeriod = ChartStruct.MONTH;
		// Stored, then added to the manager, so that getChart below finds it by its id.
		bm.storeChart(cs);
		bm.addChart(cs);

		Request request = new Request(new Hashtable(), new Hashtable());
		bm.getChart(cs.mChartId).populateRequest(request);
		request.mCurrent.put("action", Chart.drawAction);
		new Chart().process(request);

		String raw = (String) request.mCurrent.get("RAW");
		assertTrue(raw.startsWith("HTTP/1.1 200\r\nContent-Type: image/gif\r\n"), raw.substring(0, 40));
		// The GIF travels in a String. ISO-8859-1 maps each char from 0 to 255 back to one byte,
		// so the image bytes survive. The +4 skips the blank line that ends the headers.
		byte[] gif = raw.substring(raw.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(gif));
		assertNotNull(image);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		return image;
	}

	/**
	 * Counts distinct RGB values over every pixel. More than two means something was drawn besides
	 * the white ground and black lines.
	 */
	private static int colours(BufferedImage image) {
		Hashtable seen = new Hashtable();
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				seen.put(new Integer(image.getRGB(x, y)), Boolean.TRUE);
		return seen.size();
	}

	@Test
	void barChartByStatusIsAGifOfTheChartSize() throws Exception {
		// chart type 2 is Chart.chartTypes2D's "Bar Chart": white ground, black lines, coloured bars
		assertTrue(colours(draw(2, 400, 300)) > 2);
	}

	@Test
	void pieChartByStatusIsAGifOfTheChartSize() throws Exception {
		// chart type 1 is "Pie Chart", drawn by PiePlotter
		assertTrue(colours(draw(1, 300, 250)) > 2);
	}
}
