package com.lanbetra.xmlgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the gate inside embedded Jetty with real HTTP requests.
 * Config, sources and cache folder are written into a temporary folder, the web app root.
 */
public class XMLgateTest
{
    /** Sources of the test configs: one XML page and two stylesheets, none cached. */
    private static final String SOURCES = "<xmlsource name=\"page\" cache=\"0\">page.xml</xmlsource>"
        + "<xslsource name=\"a\" cache=\"0\">a.xsl</xslsource>"
        + "<xslsource name=\"b\" cache=\"0\">b.xsl</xslsource>";

    /** The default rule of the test configs. */
    private static final String DEFAULT = "<default xml=\"page\" xsl=\"a\" type=\"text/plain\"/>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    /** A folder outside the web app root. */
    @Rule
    public TemporaryFolder outside = new TemporaryFolder ();

    /** The running container. */
    private Server server;

    /** Content type of the last response. */
    private String contentType;

    /**
     * Stops the container.
     */
    @After
    public void stop () throws Exception
    {
        if (server != null) server.stop ();
    }

    /**
     * Writes a file into the web app root.
     *
     * @return The file's absolute path.
     */
    private String write (String name, String content) throws IOException
    {
        File file = new File (folder.getRoot (), name);
        OutputStream out = new FileOutputStream (file);
        out.write (content.getBytes ("UTF-8"));
        out.close ();
        return file.getAbsolutePath ();
    }

    /**
     * Wraps config entries in the root element, after the cache folder.
     */
    private static String config (String entries)
    {
        return "<xmlgate><cache>cache</cache>" + entries + "</xmlgate>";
    }

    /**
     * A stylesheet that prints its label and the text of the XML page.
     */
    private static String style (String label)
    {
        return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:template match=\"/\">" + label + ":<xsl:value-of select=\".\"/>"
            + "</xsl:template></xsl:stylesheet>";
    }

    /**
     * Writes the sources and the cache folder, then starts the gate at /gate.
     *
     * @param config The init config, or null for none.
     */
    private void start (String config) throws Exception
    {
        new File (folder.getRoot (), "cache").mkdir ();
        write ("page.xml", "<p>one</p>");
        write ("a.xsl", style ("a"));
        write ("b.xsl", style ("b"));

        ServletContextHandler context = new ServletContextHandler ();
        context.setResourceBase (folder.getRoot ().getAbsolutePath ());
        ServletHolder holder = context.addServlet (XMLgate.class, "/gate");
        if (config != null) holder.setInitParameter ("config", write ("gate.xml", config));
        run (context);
    }

    /**
     * Starts the container on a free port with the given context.
     */
    private void run (Handler context) throws Exception
    {
        server = new Server (0);
        server.setHandler (context);
        server.start ();
    }

    /**
     * Sends a request to the gate.
     *
     * @param post Whether to POST rather than GET.
     * @param query The query string with its '?', or "".
     * @param header A request header to set, or null.
     * @param value The header's value.
     *
     * @return The response body.
     */
    private String request (boolean post, String query, String header, String value) throws IOException
    {
        int port = ((ServerConnector) server.getConnectors ()[0]).getLocalPort ();
        HttpURLConnection connection = (HttpURLConnection) new URL ("http://localhost:" + port + "/gate" + query).openConnection ();
        if (header != null) connection.setRequestProperty (header, value);
        if (post)
        {
            connection.setDoOutput (true);
            connection.getOutputStream ().write ("a=b".getBytes ("UTF-8"));
        }
        Scanner scanner = new Scanner (connection.getInputStream (), "UTF-8").useDelimiter ("\\A");
        contentType = connection.getContentType ();
        return scanner.hasNext () ? scanner.next () : "";
    }

    /**
     * GETs the gate with no header set.
     */
    private String get (String query) throws IOException
    {
        return request (false, query, null, null);
    }

    /**
     * The container loads the gate from web.xml with the sample config; init empties the cache folder.
     */
    @Test
    public void startsFromWebXmlAndEmptiesCache () throws Exception
    {
        File stale = new File ("target/xmlgate-cache/stale");
        stale.createNewFile ();

        run (new WebAppContext ("src/main/webapp", "/"));

        assertFalse (stale.exists ());
        assertTrue (get ("").contains ("<h1>XMLgate sample</h1>"));
    }

    /**
     * GET and POST give the default rule's transformation and content type.
     */
    @Test
    public void defaultRuleForGetAndPost () throws Exception
    {
        start (config (SOURCES + DEFAULT));

        assertEquals ("a:one", get (""));
        assertTrue (contentType.startsWith ("text/plain"));
        assertEquals ("a:one", request (true, "", null, null));
        assertTrue (contentType.startsWith ("text/plain"));
    }

    /**
     * A rule is chosen by text within the User-Agent header.
     */
    @Test
    public void ruleByAgent () throws Exception
    {
        start (config (SOURCES + "<rule agent=\"Lynx\" xml=\"page\" xsl=\"b\" type=\"text/html\"/>" + DEFAULT));

        assertEquals ("b:one", request (false, "", "User-Agent", "Lynx/2.9"));
        assertTrue (contentType.startsWith ("text/html"));
        assertEquals ("a:one", request (false, "", "Accept", "Lynx"));
    }

    /**
     * A rule is chosen by text within the Accept header.
     */
    @Test
    public void ruleByAccept () throws Exception
    {
        start (config (SOURCES + "<rule accept=\"application/json\" xml=\"page\" xsl=\"b\" type=\"text/html\"/>" + DEFAULT));

        assertEquals ("b:one", request (false, "", "Accept", "text/plain, application/json"));
        assertTrue (contentType.startsWith ("text/html"));
        assertEquals ("a:one", request (false, "", "User-Agent", "application/json"));
    }

    /**
     * Cache 0 transforms every time, -1 once for good, 1 second until the second has passed,
     * also when paired with -1; a replaced cache file is deleted and no cache file is left open.
     */
    @Test
    public void cacheTimes () throws Exception
    {
        String entries = "";
        String[][] times = {{"zero", "0"}, {"forever", "-1"}, {"timed", "1"}};
        for (int k = 0; k < times.length; k++)
        {
            entries += "<xmlsource name=\"" + times[k][0] + "\" cache=\"" + times[k][1] + "\">page.xml</xmlsource>"
                + "<xslsource name=\"" + times[k][0] + "\" cache=\"" + times[k][1] + "\">a.xsl</xslsource>"
                + "<rule agent=\"" + times[k][0] + "\" xml=\"" + times[k][0] + "\" xsl=\"" + times[k][0] + "\" type=\"text/plain\"/>";
        }
        start (config (SOURCES + entries + "<rule agent=\"mixed\" xml=\"forever\" xsl=\"timed\" type=\"text/plain\"/>" + DEFAULT));

        assertEquals ("a:one", request (false, "", "User-Agent", "forever"));
        assertEquals ("a:one", request (false, "", "User-Agent", "zero"));
        assertEquals ("a:one", request (false, "", "User-Agent", "timed"));
        assertEquals ("a:one", request (false, "", "User-Agent", "mixed"));
        write ("page.xml", "<p>two</p>");
        assertEquals ("a:one", request (false, "", "User-Agent", "timed"));
        assertEquals ("a:one", request (false, "", "User-Agent", "mixed"));
        assertEquals ("a:one", request (false, "", "User-Agent", "forever"));
        assertEquals ("a:two", request (false, "", "User-Agent", "zero"));

        Thread.sleep (1100);
        assertEquals ("a:two", request (false, "", "User-Agent", "timed"));
        assertEquals ("a:two", request (false, "", "User-Agent", "mixed"));
        assertEquals ("a:one", request (false, "", "User-Agent", "forever"));

        File cache = new File (folder.getRoot (), "cache");
        assertEquals (3, cache.list ().length);
        for (File open : new File ("/proc/self/fd").listFiles ()) assertFalse (open.getCanonicalPath ().startsWith (cache.getCanonicalPath ()));
    }

    /**
     * A source given as a URL rather than a file.
     */
    @Test
    public void sourceFromUrl () throws Exception
    {
        String url = folder.getRoot ().toURI () + "b.xsl";
        start (config ("<xmlsource name=\"page\" cache=\"0\">page.xml</xmlsource>"
            + "<xslsource name=\"a\" cache=\"0\">" + url + "</xslsource>" + DEFAULT));

        assertEquals ("b:one", get (""));
    }

    /**
     * ?config= names a config in the web app for that one request; reused source names keep their own cached
     * results, and a config outside the web app is refused.
     */
    @Test
    public void configPerRequest () throws Exception
    {
        String kept = "<xmlsource name=\"kept\" cache=\"-1\">page.xml</xmlsource><default xml=\"kept\" xsl=\"kept\" type=\"text/xml\"/>";
        start (config ("<xslsource name=\"kept\" cache=\"-1\">a.xsl</xslsource>" + kept));
        String other = config ("<xslsource name=\"kept\" cache=\"-1\">b.xsl</xslsource>" + kept);

        assertEquals ("a:one", get (""));
        assertEquals ("b:one", get ("?config=" + write ("other.xml", other)));
        assertTrue (contentType.startsWith ("text/xml"));
        assertEquals ("a:one", get (""));

        Path away = Files.write (outside.newFile ("other.xml").toPath (), other.getBytes ("UTF-8"));
        assertTrue (get ("?config=" + away).contains ("<p>Config file is not within the web application: "));
    }

    /**
     * A failed ?config= request leaves plain requests to the init config.
     */
    @Test
    public void failedConfigPerRequestStaysWithThatRequest () throws Exception
    {
        start (config (SOURCES + DEFAULT));

        assertTrue (get ("?config=" + folder.getRoot () + "/none.xml").contains ("IO Error"));
        assertEquals ("a:one", get (""));
    }

    /**
     * Config faults, and a request with no config at all, give the gate's HTML error page.
     */
    @Test
    public void configFaultsGiveErrorPage () throws Exception
    {
        start (null);

        assertTrue (get ("").contains ("<p>No config file for processing this request</p>"));
        assertTrue (contentType.startsWith ("text/html"));

        String bad = write ("bad.xml", config (SOURCES + "<rule agent=\"x\" xml=\"page\" xsl=\"nope\" type=\"text/plain\"/>" + DEFAULT));
        String page = get ("?config=" + bad);
        assertTrue (page.contains ("<title>XMLgate error</title>"));
        assertTrue (page.contains ("<p>Could not get xsl source nope</p>"));
        assertTrue (get ("?config=" + write ("open.xml", "<xmlgate><a></xmlgate>")).contains ("end-tag \"&lt;/a&gt;\""));
    }

    /**
     * An empty cache or source element gives the gate's message, not a NullPointerException.
     */
    @Test
    public void emptyElementsGiveTheirMessages () throws Exception
    {
        start (null);

        String cache = write ("cache.xml", "<xmlgate><cache></cache>" + SOURCES + DEFAULT + "</xmlgate>");
        assertTrue (get ("?config=" + cache).contains ("Coult not get cache directory</p>"));

        String source = write ("source.xml", config ("<xslsource name=\"s\" cache=\"0\"></xslsource>" + SOURCES + DEFAULT));
        assertTrue (get ("?config=" + source).contains ("Coult not get URI for XSL source</p>"));
    }

    /**
     * A stylesheet that fails to compile gives the transformer's exception text.
     */
    @Test
    public void transformationFaultGivesExceptionText () throws Exception
    {
        start (config (SOURCES + "<default xml=\"page\" xsl=\"b\" type=\"text/plain\"/>"));
        write ("b.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:bogus/></xsl:stylesheet>");

        assertTrue (get ("").startsWith ("javax.xml.transform.TransformerConfigurationException"));
    }
}
