package com.peltanor.rchart.cache;

import com.peltanor.rchart.Chart;
import com.peltanor.rchart.ChartLoader;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.a.a.l;
import javax.a.a.n;
import javax.a.a.o;
import javax.a.h;
import javax.a.i;

import sun.misc.BASE64Encoder;

/**
 * Servlet that sends a chart as an image. The chart is taken from the cache
 * (see CHARTID parameter) or built from a datafile of the local file system or
 * a URL (see DATAFILE and ISURI parameters).
 * 
 * Additional parameters: USER PSW
 * 
 */
public class ChartServlet extends l {

	private boolean debugEnabled = false;

	@Override
	public void init() throws h {
	}

	protected Chart findCachedChart(n request) {

		// Check if CHARTID parameter is present
		String fid = request.new__2("CHARTID");

		// A chart is being reloaded, find it in the cache
		if (fid != null && fid.length() > 0) {

			ChartCache cache = (ChartCache) this.for_()
					.a("com.peltanor.rchart");

			if (cache != null) {
				CacheEntry entry = cache.find(fid);

				if (entry != null) {
					return entry.getChart();
				}
			}
		}

		return null;

	}

	protected Chart buildChartFromRequest(n request) {

		if (debugEnabled)
			System.out.println("Headless Mode is: "+System.getProperty("java.awt.headless"));
		
		if (debugEnabled)
			System.out.println("Current directory is: "+(new File("dummy")).getAbsolutePath());
		
		if (debugEnabled)
			System.out.println("User directory: "+request.l()+" "+request.r()+" "+request.z());
		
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

			if (request.new__2("DEBUG") != null
					&& request.new__2("DEBUG").toUpperCase().compareTo(
							"ON") == 0) {
				debugEnabled = true;
			}

			Enumeration enumer = request.d();
			while (enumer.hasMoreElements()) {
				String param = (String) enumer.nextElement();

				if (!uri) {
					loader.setParameter(param, request.new__2(param));
					if (param.compareTo("DATAFILE") == 0)
						datafile = request.new__2(param);
					if (param.compareTo("PSW") == 0)
						psw = request.new__2(param);
					if (param.compareTo("USER") == 0)
						user = request.new__2(param);
					if (param.compareTo("FILEENCODING") == 0)
						enc = request.new__2(param);
					if (param.compareTo("ISURI") == 0) {
						datafile = request.new__2(param);
						uri = true;
						sep = "?";

					}
					if (debugEnabled)
						System.out.println("PARAM: " + param + "="
								+ (param.compareTo("PSW") == 0 ? "***" : request.new__2(param)));
				}

				else {
					datafile = datafile+sep+param + "=" + request.new__2(param);
					sep = "&";
				}

			}

			if (debugEnabled)
				System.out.println("DATAFILE: " + datafile);

		}

		if (user.length() > 0) {
			String up = user +":"+psw;
			BASE64Encoder enc2 = new BASE64Encoder();
			
			auth = enc2.encode(up.getBytes());

			if (debugEnabled)
				System.out.println("Aut. :***");
				
		}

		File file = new File("a.txt");
		if (debugEnabled)
			System.out.println(file.getAbsolutePath());
		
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
	public void if__3(n request, o response)
			throws h, IOException {

		// Set response parameters
		String contentType = "jpeg";

		if (request != null) {

			if (request.new__2("FORMAT") != null)
				contentType = request.new__2("FORMAT").toLowerCase();

			if (contentType.toLowerCase().compareTo("gif") != 0
					&& contentType.toLowerCase().compareTo("png") != 0)
				contentType = "jpeg";
		}

		response.a("image/" + contentType);
		i sos = response.byte__2();

		response.if__7("Expires", 0L);

		try {
			Chart chart = null;

			chart = this.findCachedChart(request);

			if (chart == null) {
				chart = this.buildChartFromRequest(request);
			}

			int width = chart.getWidth();
			int height = chart.getHeight();

			if (request != null) {

				if (request.new__2("WIDTH") != null)
					width = new Integer(request.new__2("WIDTH"))
							.intValue();
				if (request.new__2("HEIGHT") != null)
					height = new Integer(request.new__2("HEIGHT"))
							.intValue();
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
	public void int__2(n request, o response)
			throws h {
		try {
			if__3(request, response);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
