/*
 * Stand-in for the PACS server's own web pages, which are not rebuilt here: the management pages,
 * the dashboards and report pages that the viewer's embedded views open. Each path of web-pages
 * in standin.properties answers a plain HTML page that names it, so that the views load. The server
 * (StandInPacsServer) dispatches those paths here.
 */
package stubs.pacs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInWebPages {

    /** @return whether theTarget is one of the server's own web pages. */
    public static boolean isWebPage(String theTarget) throws IOException {
        return StandInData.values(StandInData.properties("standin.properties"), "webPages").contains(theTarget);
    }

    public static void page(String theTarget, HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        // what was asked, less a password that the request carries (the log-in page's)
        String aQuery = theRequest.getQueryString() == null ? "" : "?" + theRequest.getQueryString().replaceAll("(?i)&?\\bpassword=[^&]*", "");
        String aName = (theTarget + aQuery).replace("&", "&amp;").replace("<", "&lt;");
        String aPage = "<html><head><title>" + aName + "</title></head><body><h3>" + aName
            + "</h3><p>A page of the PACS server, which the stand-in server does not rebuild.</p></body></html>";
        theResponse.setContentType("text/html; charset=UTF-8");
        theResponse.getOutputStream().write(aPage.getBytes(StandardCharsets.UTF_8));
    }
}
