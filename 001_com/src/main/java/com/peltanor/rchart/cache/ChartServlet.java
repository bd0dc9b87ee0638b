/*
 * Serves a chart as a GIF, PNG or JPEG image for both GET and POST. doGet first looks for a chart
 * in a ChartCache stored as a servlet context attribute, keyed by the CHARTID parameter. If none
 * is found, it builds one by passing the request parameters to a ChartLoader, which loads data
 * from a file in the working folder or a URL under this application. WIDTH and HEIGHT, when given,
 * replace the chart's own size before the image is written to the response stream. The
 * debugEnabled field is shared by all requests: once any request sends DEBUG=ON, no code here sets
 * it back to false.
 */
package com.peltanor.rchart.cache;

import com.peltanor.rchart.Chart;
import com.peltanor.rchart.ChartLoader;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that sends a chart as an image. The chart is taken from the cache
 * (see CHARTID parameter) or built from a datafile inside the working folder or
 * a page of this web application (see DATAFILE and ISURI parameters).
 * 
 * Additional parameters: USER PSW
 * 
 */
public class ChartServlet extends HttpServlet {

	private boolean debugEnabled = false;

	@Override
	public void init() throws ServletException {
	}

	/**
	 * Returns null when CHARTID is missing or empty, when the context holds no cache, or when the
	 * cache has no entry for that id, so the caller then builds a fresh chart.
	 */
	protected Chart findCachedChart(HttpServletRequest request) {

		// Check if CHARTID parameter is present
		String fid = request.getParameter("CHARTID");

		// A chart is being reloaded, find it in the cache
		if (fid != null && fid.length() > 0) {

			ChartCache cache = (ChartCache) this.getServletContext()
					.getAttribute("com.peltanor.rchart");

			if (cache != null) {
				CacheEntry entry = cache.find(fid);

				if (entry != null) {
					return entry.getChart();
				}
			}
		}

		return null;

	}

	protected Chart buildChartFromRequest(HttpServletRequest request) {

		if (debugEnabled)
			System.out.println("Headless Mode is: "+System.getProperty("java.awt.headless"));
		
		if (debugEnabled)
			System.out.println("Current directory is: "+(new File("dummy")).getAbsolutePath());
		
		if (debugEnabled)
			System.out.println("User directory: "+request.getContextPath()+" "+request.getServletPath()+" "+request.getPathInfo());
		
		// Create a chart loader for this operation
		ChartLoader loader = new ChartLoader();

		loader.paintDirect = true;

		String datafile = null;
		String enc = "";
		boolean uri = false;
		String user = "";
		String psw = "";
		String sep = null;
		String auth = "";

		if (request != null) {

			if (request.getParameter("DEBUG") != null
					&& request.getParameter("DEBUG").toUpperCase().compareTo(
							"ON") == 0) {
				debugEnabled = true;
			}

			// Parameters enumerated after ISURI are not handed to the loader but appended to the
			// URL as a query string; for example, ISURI=data.jsp followed by A=1 and B=2 gives
			// data.jsp?A=1&B=2.
			Enumeration enumer = request.getParameterNames();
			while (enumer.hasMoreElements()) {
				String param = (String) enumer.nextElement();

				if (!uri) {
					loader.setParameter(param, request.getParameter(param));
					if (param.compareTo("DATAFILE") == 0)
						datafile = request.getParameter(param);
					if (param.compareTo("PSW") == 0)
						psw = request.getParameter(param);
					if (param.compareTo("USER") == 0)
						user = request.getParameter(param);
					if (param.compareTo("FILEENCODING") == 0)
						enc = request.getParameter(param);
					if (param.compareTo("ISURI") == 0) {
						datafile = request.getParameter(param);
						uri = true;
						sep = "?";

					}
					if (debugEnabled)
						System.out.println("PARAM: " + param + "="
								+ (param.compareTo("PSW") == 0 ? "***" : request.getParameter(param)));
				}

				else {
					datafile = datafile+sep+param + "=" + request.getParameter(param);
					sep = "&";
				}

			}

			if (debugEnabled)
				System.out.println("DATAFILE: " + datafile);

		}

		// With USER set, auth becomes the Base64 text of "user:psw" (the HTTP Basic credential
		// form); with no USER, auth stays empty and is passed to loadFromFile as is.
		if (user.length() > 0) {
			String up = user +":"+psw;
			java.util.Base64.Encoder enc2 = java.util.Base64.getEncoder();
			
			auth = enc2.encodeToString(up.getBytes());

			if (debugEnabled)
				System.out.println("Aut. :***");
				
		}

		File file = new File("a.txt");
		if (debugEnabled)
			System.out.println(file.getAbsolutePath());
		
		// DATAFILE names a file inside the working folder, ISURI a page of this web application asked of this server
		try {
			if (datafile != null && !uri) {
				java.nio.file.Path folder = new File("").getAbsoluteFile().toPath();
				java.nio.file.Path path = folder.resolve(datafile.startsWith("file://") ? datafile.substring(7) : datafile).normalize();
				datafile = path.startsWith(folder) ? "file://" + path : null;
			}
			// ISURI is resolved against this server's local address, port and context path; an
			// absolute URL pointing elsewhere no longer starts with that base and is dropped.
			if (datafile != null && uri) {
				java.net.URL base = new java.net.URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), request.getContextPath() + "/");
				String url = new java.net.URL(base, datafile).toString();
				datafile = url.startsWith(base.toString()) ? url : null;
			}
		} catch (Exception e) {
			// A malformed path or URL also leaves datafile null, so the chart is built without
			// loading any data.
			datafile = null;
		}

		if (datafile != null) {
			
			if (debugEnabled)
				System.out.println("file encoding "+enc);
			
			loader.fileEncoding=enc;
			
			if (debugEnabled)
				System.out.println("loading file "+datafile);
			
			loader.loadFromFile(datafile,false,auth);

		}

		// We build the chart
		Chart chart = loader.build(false, false);

		if (debugEnabled)
			System.out.println("Chart Built");
			
		
		return chart;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Set response parameters
		String contentType = "jpeg";

		if (request != null) {

			if (request.getParameter("FORMAT") != null)
				contentType = request.getParameter("FORMAT").toLowerCase();

			// Any format other than gif or png falls back to jpeg, so the content type is always
			// image/gif, image/png or image/jpeg.
			if (contentType.toLowerCase().compareTo("gif") != 0
					&& contentType.toLowerCase().compareTo("png") != 0)
				contentType = "jpeg";
		}

		response.setContentType("image/" + contentType);
		ServletOutputStream sos = response.getOutputStream();

		// An Expires date of 0 marks the image as already stale, so clients request it again
		// rather than reuse a copy.
		response.setDateHeader("Expires", 0L);

		try {
			Chart chart = null;

			chart = this.findCachedChart(request);

			if (chart == null) {
				chart = this.buildChartFromRequest(request);
			}

			// A non-numeric WIDTH or HEIGHT throws NumberFormatException, which the catch below
			// only prints, so no image is written.
			int width = chart.getWidth();
			int height = chart.getHeight();

			if (request != null) {

				// a requested side is kept within 4096 pixels, more than a 4K screen shows
				if (request.getParameter("WIDTH") != null)
					width = Math.min(new Integer(request.getParameter("WIDTH"))
							.intValue(), 4096);
				if (request.getParameter("HEIGHT") != null)
					height = Math.min(new Integer(request.getParameter("HEIGHT"))
							.intValue(), 4096);
			}

			if (debugEnabled)
				System.out.println("Size: "+width+" "+height);
			
			chart.setSize(width, height);

			chart.doubleBuffering = false;
			
			if (debugEnabled)
				System.out.println("Double buf. "+chart.doubleBuffering);

			chart.saveToFile(sos, contentType);

			sos.close();

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		try {
			// POST is handled exactly like GET; any exception doGet throws, IOException included,
			// is only printed.
			doGet(request, response);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
