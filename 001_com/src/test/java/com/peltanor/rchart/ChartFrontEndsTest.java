/*
 * Draws one bar chart, described by ChartLoader parameters, through each front-end of the chart
 * library. The front-ends are a ChartServlet in an embedded Jetty server, a chart saved to PNG,
 * the applet, the AWT view panels and the SWT panel. Each check reads the resulting image and
 * counts pure-blue pixels, the colour of the bars, so a count above a threshold means the bars
 * were drawn and a small one means they were not. Tests needing an X display or a MariaDB test
 * database skip through assumptions, and servers, frames, displays and toolkit modes are released
 * in finally blocks.
 */
package com.peltanor.rchart;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.peltanor.rchart.cache.ChartApplet;
import com.peltanor.rchart.cache.ChartServlet;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.swt.SwtToolkit;
import com.peltanor.rchart.ui.ChartPanel;
import com.peltanor.rchart.viewer.ChartScrollPanel;
import com.peltanor.rchart.zoom.ChartView;
import com.peltanor.rchart.zoom.ZoomableChartPanel;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.*;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.nio.file.Files;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chart library's own front-ends draw a bar chart from ChartLoader parameters, each in its host. */
class ChartFrontEndsTest {
	/**
	 * A LinkedHashMap keeps the parameters in the order given, and that order is used for the
	 * query strings and loaders.
	 */
	static final Map<String, String> PARAMETERS = new LinkedHashMap<>();
	static {
		// Name and value pairs: one bar series with values 4, 2 and 1 over three labels, an x
		// scale of 0 to 3 and a y scale of 0 to 5.
		String[] p = { "TITLECHART", "Issues by status", "SERIE_1", "Issues", "SERIE_TYPE_1", "BAR", "SERIE_DATA_1", "4|2|1",
				"XAXIS_LABELS", "Open|Assigned|Closed", "XSCALE_MIN", "0", "XSCALE_MAX", "3", "YSCALE_MIN", "0", "YSCALE_MAX", "5" };
		// Steps by two, taking each name with the value after it.
		for (int i = 0; i < p.length; i += 2)
			PARAMETERS.put(p[i], p[i + 1]);
	}

	static Chart chart() {
		ChartLoader loader = new ChartLoader();
		for (Map.Entry<String, String> e : PARAMETERS.entrySet())
			loader.setParameter(e.getKey(), e.getValue());
		return loader.build(false, false);
	}

	// the chart of PARAMETERS with the given parameters changed or added, saved as the servlet saves it
	static BufferedImage draw(String... changed) throws Exception {
		ChartLoader loader = new ChartLoader();
		for (Map.Entry<String, String> e : PARAMETERS.entrySet())
			loader.setParameter(e.getKey(), e.getValue());
		// The changed pairs are set after PARAMETERS, so a name already there gets the new value
		// and a new name is added.
		for (int i = 0; i < changed.length; i += 2)
			loader.setParameter(changed[i], changed[i + 1]);
		Chart chart = loader.build(false, false);
		// A fixed 300 by 200 size keeps the pixel thresholds of the tests comparable.
		chart.setSize(300, 200);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The chart is encoded to PNG in memory and decoded again, so the pixels counted are those
		// of the saved file.
		chart.saveToFile(png, "PNG");
		return ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
	}

	// the bars are drawn in pure blue
	static int bluePixels(BufferedImage image) {
		return pixels(image, 0x0000ff);
	}

	/**
	 * Counts the pixels whose colour equals rgb exactly, ignoring alpha through the 0xffffff mask;
	 * a shade even one step off is not counted.
	 */
	static int pixels(BufferedImage image, int rgb) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == rgb)
					n++;
		return n;
	}

	static void assumeDisplay() {
		// An assumption skips the test when there is no usable display, instead of failing it.
		assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless(), "no display (CI starts Xvfb)");
	}

	@Test
	void theServletAnswersAChartImageForItsRequestParametersInAServletContainer() throws Exception {
		// Port 0 lets the server take a free port, read back from its first connector below.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ChartServlet.class, "/chart");
		server.setHandler(context);
		server.start();
		try {
			StringBuilder query = new StringBuilder("WIDTH=300&HEIGHT=200");
			for (Map.Entry<String, String> e : PARAMETERS.entrySet())
				query.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			String base = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/chart?" + query;
			// Each case gives a FORMAT suffix and the content type expected: PNG gives image/png,
			// while "bmp" and no format are both answered as image/jpeg.
			for (String[] format : new String[][] { { "&FORMAT=PNG", "image/png" }, { "&FORMAT=bmp", "image/jpeg" }, { "", "image/jpeg" } }) {
				HttpURLConnection c = (HttpURLConnection) new URL(base + format[0]).openConnection();
				assertEquals(200, c.getResponseCode());
				assertEquals(format[1], c.getContentType());
				BufferedImage image = ImageIO.read(c.getInputStream());
				assertEquals(300, image.getWidth());
				assertEquals(200, image.getHeight());
				// Only the PNG answer is checked for blue pixels, since JPEG's lossy coding need
				// not keep exact pure blue.
				if (format[1].equals("image/png"))
					assertTrue(bluePixels(image) > 3000, "bars drawn");
			}
			// A width of 10000 is answered with an image 4096 pixels wide.
			assertEquals(4096, ImageIO.read(new URL(base.replace("WIDTH=300", "WIDTH=10000") + "&FORMAT=PNG")).getWidth());
		} finally {
			server.stop();
		}
	}

	@Test
	void theServletReadsItsDataFileOnlyInsideTheWorkingFolderAndItsWebApplication(@TempDir File outside) throws Exception {
		String data = "SERIE_DATA_1=4|2|1";
		// A relative path lands in the working folder; the file is deleted in the finally block.
		File inside = new File("chart-data.txt");
		Files.write(inside.toPath(), data.getBytes("UTF-8"));
		Files.write(new File(outside, "chart-data.txt").toPath(), data.getBytes("UTF-8"));
		// A second server on another free port, serving the same data, stands for a source outside
		// the web application.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", e -> {
			e.sendResponseHeaders(200, data.length());
			e.getResponseBody().write(data.getBytes("UTF-8"));
			e.close();
		});
		other.start();
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ChartServlet.class, "/chart");
		// A servlet of the same web application that answers the data at /data.
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
				response.getWriter().print(data);
			}
		}), "/data");
		server.setHandler(context);
		server.start();
		try {
			StringBuilder chart = new StringBuilder("http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/chart?FORMAT=PNG");
			// SERIE_DATA_1 is left out of the query, so bars appear only when the servlet reads
			// the data from the given source.
			for (Map.Entry<String, String> e : PARAMETERS.entrySet())
				if (!e.getKey().equals("SERIE_DATA_1"))
					chart.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			// Fewer than 1000 blue pixels means the source was refused; more than 3000 means it
			// was read.
			assertTrue(bluePixels(ImageIO.read(new URL(chart + "&DATAFILE=file://" + outside + "/chart-data.txt"))) < 1000, "no bars from a file outside the working folder");
			assertTrue(bluePixels(ImageIO.read(new URL(chart + "&ISURI=http://127.0.0.1:" + other.getAddress().getPort() + "/"))) < 1000, "no bars from another server");
			assertTrue(bluePixels(ImageIO.read(new URL(chart + "&DATAFILE=file://chart-data.txt"))) > 3000, "a file in the working folder");
			assertTrue(bluePixels(ImageIO.read(new URL(chart + "&ISURI=/data"))) > 3000, "a page of the web application");
		} finally {
			server.stop();
			other.stop(0);
			inside.delete();
		}
	}

	// a loader of PARAMETERS on the test database, with the series' name from the query
	static ChartLoader jdbcLoader(String query) {
		// Skips the test when no database URL is in the environment.
		assumeTrue(System.getenv("DB_TEST_MARIADB_URL") != null, "no test database (DB_TEST_MARIADB_URL)");
		ChartLoader loader = new ChartLoader();
		for (Map.Entry<String, String> e : PARAMETERS.entrySet())
			loader.setParameter(e.getKey(), e.getValue());
		loader.setParameter("JDBC_DATABASE", System.getenv("DB_TEST_MARIADB_URL"));
		loader.setParameter("JDBC_DRIVER", "org.mariadb.jdbc.Driver");
		loader.setParameter("JDBC_USER", System.getenv("DB_TEST_MARIADB_USER"));
		loader.setParameter("JDBC_PASSWORD", System.getenv("DB_TEST_MARIADB_PASSWORD"));
		// The series name comes from the query's result, read back in pSeriesNames[1].
		loader.setParameter("SERIE_1", "JDBC:" + query);
		return loader;
	}

	@Test
	void theValuesOfSQLParametersAreBoundToTheQuery() {
		// customer is used inside quotes and year bare; the quote in O'Brien must come through as
		// text in the result.
		ChartLoader loader = jdbcLoader("select concat('Issues of ', '[%customer]', ' in ', [%year])");
		loader.setSQLParameter("customer", "O'Brien");
		loader.setSQLParameter("year", "2004");
		loader.build(false, false);
		assertEquals("Issues of O'Brien in 2004", loader.pSeriesNames[1]);
	}

	@Test
	void theBuildClosesItsDatabaseConnection() throws Exception {
		// connection_id() makes the series name the id of the database session the build used.
		ChartLoader loader = jdbcLoader("select connection_id()");
		loader.build(false, false);
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(System.getenv("DB_TEST_MARIADB_URL"), System.getenv("DB_TEST_MARIADB_USER"),
				System.getenv("DB_TEST_MARIADB_PASSWORD"))) {
			// Looks the session up among the server's processes, polling up to 50 times every 100
			// ms, about 5 seconds, until it is gone.
			java.sql.PreparedStatement query = c.prepareStatement("select id from information_schema.processlist where id = ?");
			query.setLong(1, Long.parseLong(loader.pSeriesNames[1]));
			boolean open = true;
			for (int i = 0; i < 50 && open; i++) {
				Thread.sleep(100);
				open = query.executeQuery().next();
			}
			assertFalse(open, "connection " + loader.pSeriesNames[1] + " still open");
		}
	}

	@Test
	void a3DBarChartDrawsASecondSerieWithFewerPoints() throws Exception {
		// The second series has two points while the first has three.
		BufferedImage image = draw("SERIE_TYPE_1", "BAR3D", "SERIE_2", "Closed", "SERIE_TYPE_2", "BAR3D", "SERIE_DATA_2", "3|1");
		assertTrue(bluePixels(image) > 1000, "bars drawn");
	}

	@Test
	void aCurveOfOnePointIsDrawnWithTheOtherSeries() throws Exception {
		// A curve with a single point is added next to the bars; the bars must still be drawn.
		BufferedImage image = draw("SERIE_2", "Reopened", "SERIE_TYPE_2", "CURVE", "SERIE_DATA_2", "2");
		assertTrue(bluePixels(image) > 3000, "bars drawn");
	}

	@Test
	void a3DLineWithoutALineDrawsItsAreaFill() throws Exception {
		// The area fill of this series is expected in the darker blue 0x0000b2, so it is counted
		// apart from the pure blue of the bars.
		BufferedImage image = draw("SERIE_TYPE_1", "LINE3D", "SERIE_DRAW_LINE_1", "N", "SERIE_FILL_1", "BLUE");
		int area = pixels(image, 0x0000b2);
		assertTrue(area > 1000, "area drawn in the darker blue: " + area);
	}

	@Test
	void aPieWithAnExplodedSliceKeepsTheBordersOfItsOtherSlices() throws Exception {
		// The middle slice is marked false in SERIE_TOGETHER_1; the magenta of PIE_BORDER is
		// counted to see the borders drawn.
		BufferedImage image = draw("SERIE_TYPE_1", "PIE", "SERIE_TOGETHER_1", "true|false|true", "PIE_STYLE_1", "BLUE", "PIE_STYLE_2", "RED",
				"PIE_STYLE_3", "GREEN", "PIE_BORDER", "1|MAGENTA|LINE");
		int border = pixels(image, 0xff00ff);
		assertTrue(border > 100, "slice borders drawn: " + border);
	}

	@Test
	void theAppletDrawsTheChartOfItsParametersThroughAnAppletStub() throws Exception {
		assumeDisplay();
		ChartApplet applet = new ChartApplet();
		// The stub answers parameters from PARAMETERS and has no document base, code base or
		// applet context.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return PARAMETERS.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		// The frame hosts the applet as a browser page would.
		Frame browser = new Frame();
		browser.add(applet);
		applet.init();
		applet.start();
		try {
			assertTrue(bluePixels(show(browser, applet)) > 3000);
			// The applet reports the parameter value its stub gave.
			assertEquals("Issues by status", applet.getChartParameter("TITLECHART"));
		} finally {
			applet.stop();
			browser.dispose();
		}
	}

	@Test
	void theAwtControlsPaintTheChart() throws Exception {
		assumeDisplay();
		ChartView view = new ChartView();
		// Each control gets a chart of its own from chart().
		view.setChart(chart());
		view.getChart().setSize(400, 280);
		ChartScrollPanel scrollPanel = new ChartScrollPanel();
		scrollPanel.setChart(chart());
		ZoomableChartPanel zoomPanel = new ZoomableChartPanel();
		zoomPanel.setChart(chart());
		// Each control is shown in a frame of its own, disposed before the next one.
		for (Component control : new Component[] { view, scrollPanel, zoomPanel }) {
			Frame frame = new Frame();
			frame.add(control);
			try {
				assertTrue(bluePixels(show(frame, control)) > 3000, control.getClass().getName());
			} finally {
				frame.dispose();
			}
		}
	}

	// shows the frame on the display and reads the control back from the screen once it is painted
	static BufferedImage show(Frame frame, Component control) throws Exception {
		// the screen is read through X11: AWT's own GTK reader would clash with SWT's GTK in this JVM
		System.setProperty("awt.robot.gtk", "false");
		// The frame is made a little larger than the 400 by 280 chart of the view.
		frame.setSize(420, 320);
		frame.setVisible(true);
		BufferedImage image = null;
		// Tries up to 50 times, 100 ms apart, and stops at the first capture with any blue pixel;
		// if none shows blue, the last capture is returned.
		for (int i = 0; i < 50 && (image == null || bluePixels(image) == 0); i++) {
			Thread.sleep(100);
			// Waiting on an empty task lets the events queued before it, the painting among them,
			// run first.
			EventQueue.invokeAndWait(() -> {});
			// The capture covers the control alone, at its place on the screen.
			Point at = control.getLocationOnScreen();
			image = new Robot().createScreenCapture(new Rectangle(at.x, at.y, control.getWidth(), control.getHeight()));
		}
		return image;
	}

	@Test
	void theSwtPanelDrawsOnARealDisplay() throws Exception {
		// Only DISPLAY is checked here, since SWT does not use AWT's headless setting.
		assumeTrue(System.getenv("DISPLAY") != null, "no display (CI starts Xvfb)");
		Display display = new Display();
		// The toolkit display and the MODE_SECONDARY mode are set before the panel is made and
		// reset in the finally block, so later tests see the default mode.
		SwtToolkit.setDisplay(display);
		ChartResources.setMode(ChartResources.MODE_SECONDARY);
		try {
			Shell shell = new Shell(display);
			shell.setLayout(new FillLayout());
			shell.setSize(400, 300);
			ChartPanel panel = new ChartPanel(shell, SWT.NONE);
			panel.setChart(chart());
			shell.open();
			// Runs the SWT event loop for two seconds, sleeping 10 ms whenever no event is
			// waiting, so the shell gets painted.
			long end = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < end)
				if (!display.readAndDispatch())
					Thread.sleep(10);
			// The panel's area is copied from the screen into an image of the panel's size to read
			// its pixels.
			org.eclipse.swt.graphics.Image shown = new org.eclipse.swt.graphics.Image(display, panel.getSize().x, panel.getSize().y);
			GC gc = new GC(panel);
			gc.copyArea(shown, 0, 0);
			gc.dispose();
			ImageData data = shown.getImageData();
			int blue = 0;
			for (int x = 0; x < data.width; x++)
				for (int y = 0; y < data.height; y++)
					if (data.palette.getRGB(data.getPixel(x, y)).equals(new RGB(0, 0, 255)))
						blue++;
			shown.dispose();
			assertTrue(blue > 3000, "bars drawn: " + blue);
		} finally {
			ChartResources.setMode(ChartResources.MODE_DEFAULT);
			SwtToolkit.setDisplay(null);
			display.dispose();
		}
	}
}
