/*
 * pageFor puts an optional user agent and page into a fresh Request, runs
 * MobileController.processStartHookup on it and returns the page it leaves. For handheld agents,
 * the main menu, view, modify, new-issue and default pages, and a request with no page, go to
 * their selroria.mobile variants, while other pages stay. Desktop agents and a missing agent keep
 * the page, and so does a handheld agent written in lower case, so the agent match is
 * case-sensitive.
 */
package selroria.mobile;

import static org.junit.jupiter.api.Assertions.*;

import com.other.Request;
import org.junit.jupiter.api.Test;

/** A handheld's user agent sends the desktop pages to their mobile variants. */
class MobileSwitchTest {
	static String pageFor(String userAgent, String page) {
		Request r = new Request();
		if (userAgent != null)
			r.mCurrent.put("UserAgent", userAgent);
		if (page != null)
			r.mCurrent.put("page", page);
		MobileController.processStartHookup(r, null);
		return r.getAttribute("page");
	}

	@Test
	void handheldsGetTheMobilePages() {
		assertEquals("selroria.mobile.MobileMainMenu", pageFor("BlackBerry9700/5.0.0.351 Profile/MIDP-2.1", "com.other.MainMenu"));
		assertEquals("selroria.mobile.MobileViewBug", pageFor("Opera/9.80 (J2ME/MIDP; Opera Mini/5.1)", "com.other.ViewBug"));
		assertEquals("selroria.mobile.MobileModifyBug", pageFor("Mozilla/4.0 (compatible; MSIE 6.0; Windows CE; IEMobile 7.11)", "com.other.ModifyBug"));
		assertEquals("selroria.mobile.MobileNewBug", pageFor("Mozilla/4.76 [en] (PalmOS; U; WebPro/3.0; PalmSource/Palm-D050)", "com.other.NewBug"));
		assertEquals("selroria.mobile.Default", pageFor("BlackBerry8320", null));
		assertEquals("selroria.mobile.Default", pageFor("BlackBerry8320", "com.other.Default"));
	}

	@Test
	void otherPagesAndOtherBrowsersStayAsTheyAre() {
		assertEquals("com.other.Filter", pageFor("BlackBerry8320", "com.other.Filter"));
		assertEquals("com.other.MainMenu", pageFor("Mozilla/5.0 (X11; Linux x86_64) Firefox/128.0", "com.other.MainMenu"));
		assertEquals("com.other.MainMenu", pageFor("blackberry8320", "com.other.MainMenu"));
		assertEquals("com.other.MainMenu", pageFor(null, "com.other.MainMenu"));
	}
}
