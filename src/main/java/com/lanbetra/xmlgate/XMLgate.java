package com.lanbetra.xmlgate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLgate extends HttpServlet
{
    /** The servlet version. */
    private static final String VERSION = "ver. 1.5";

    /** Contact information. */
    private static final String CPR = "(c) Example Vendor. mailto:info@vendor.example";

    /** The context attribute key for the configuration table.*/
    private static final String XMLGATE_CONFIG = "xmlgtcnfgcj2004";

    /** The key for cached content.*/
    private static final String XMLGATE_CACHED = "xmlgtcchdcj2004";

    /** The session id lock for generation of unique cache files name*/
    private static Object SessionIdLock = new Object ();

    /** The system dependent file separator */
    private static String separator = "/";

    /** The buffer size for input and output data. */
    private static final int BUFFER_SIZE = 4096;

    /** The number of random digits to be added for generation of unique cache files name. */
    private static final int HOW_LONG = 6;

    /** The random number generator. */
    private static Random rand = new Random ();

    /** Initialization parameter and query parameter: path to config file.  */
    private static final String CONFIG = "config";

    /** Config element: the directory for cached files. */
    private static final String CACHE = "cache";

    /** Config element: source of xml document. */
    private static final String XMLSOURCE = "xmlsource";

    /** Config element: source of xsl document. */
    private static final String XSLSOURCE = "xslsource";

    /** Config element: condition for transformation. */
    private static final String RULE = "rule";

    /** Config element: default condition for transformation. */
    private static final String DEFAULT = "default";

    /** Config element: name of Agent. */
    private static final String AGENT = "agent";

    /** Config element: condition on the Accept header. */
    private static final String ACCEPT = "accept";

    /** Name of XML source.  */
    private static final String XML = "xml";

    /** Name of XSL source. */
    private static final String XSL = "xsl";

    /** Types for transformed document (also used as type of content) */
    private static final String TYPE = "type";

    /** Attribute holding the name of a source.  */
    private static final String NAME = "name";

    /** Cache time for XML and XSL: document must be reloaded before use. */
    private static final String NO_CACHE = "0";

    /** Cache time for XML and XSL: transformed document is cached permanently. */
    private static final String STATIC_CACHE = "-1";

    /** Prefix for saved XML sources. */
    private static final String XMLPREFIX = "xml_";

    /** Prefix for saved XSL sources. */
    private static final String XSLPREFIX = "xsl_";

    /** Config file given as init parameter */
    private static String cnfFile = null;

    /** Error messages for various stages of initialization and execution. */
    private static String cnfError = null;

    // class's variables
    /** The config file in Hashtable */
    private Hashtable cnf;

    /** Name of cached files. */
    private Hashtable cached;

    /** The servlet context. */
    private ServletContext context;


    /**
     * Inits the servlet:
     * reads global cnfigurations file if this servlet has such a file.
     *
     * @param config Contains initialization parameters and context.
     *
     * @throws ServletException If some kind of servlet exception happened during init.
     */
    public void init (ServletConfig config) throws ServletException
    {
        super.init (config);
        context = config.getServletContext ();

        // read config
        // must be in ATTRIBUTE of application scope
        if ((cnf = (Hashtable) context.getAttribute (XMLGATE_CONFIG)) == null)
        {
            cnf = new Hashtable ();
            context.setAttribute (XMLGATE_CONFIG, cnf);
        }

        // name of cached files - shared by grace of shared application scope
        if ((cached = (Hashtable) context.getAttribute (XMLGATE_CACHED)) == null)
        {
            cached = new Hashtable ();
            context.setAttribute (XMLGATE_CACHED, cached);
        }

        System.out.println ("XMLgate " + CPR + " " + VERSION);

        cnfFile = getInitParameter (CONFIG);

        if (cnfFile != null) cnfError = readConfig (cnfFile, cnf, true);

        if (cnfError != null && cnfError.length () > 0) System.out.println (cnfError);

        // find out file separator
        separator = System.getProperty ("file.separator");
    }

    /**
     * Processes the HTTP POST.
     * This method calls <code>doGet ()</code> when it processes HTTP POST.
     *
     * @see #doGet (HttpServletRequest, HttpServletResponse)
     *
     * @param request The HTTP request.
     * @param response The HTTP response.
     *
     * @throws ServletException .
     * @throws IOException .
     */
    public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doGet (request, response);
    }


    /**
     * Processes the HTTP GET.
     *
     * @param request The HTTP request.
     * @param response The HTTP response.
     *
     * @throws ServletException .
     * @throws IOException .
     */
    public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // check query string
        String runtimeCnf = getFromQuery (request.getQueryString (), CONFIG + "=");

        // if no init parameter we can not work
        Hashtable cnfPointer = null;

        // the init config's result, unless this request names its own config
        String error = cnfError;

        if (getInitParameter (CONFIG) != null || runtimeCnf.length () != 0)
        {
            // use either config from init parameter or new one from runtime query
            if (runtimeCnf.length () != 0)
            {
                cnfPointer = new Hashtable ();

                // a config for one request must be a file within the web application
                File runtimeFile = new File (runtimeCnf).getCanonicalFile ();
                if (runtimeFile.getPath ().startsWith (lookupFile ("").getCanonicalPath () + separator)) error = readConfig (runtimeFile.getPath (), cnfPointer, false);
                else error = "Config file is not within the web application: " + runtimeCnf;
            }
            else cnfPointer = cnf;
        }
        else error = "No config file for processing this request";

        if (error.length () > 0)
        {
            // basic output engine

            response.setContentType ("text/html");

            PrintWriter out = response.getWriter ();

            out.println ("<html>");
            out.println ("<head>");
            out.println ("<title>XMLgate error</title>");
            out.println ("</head>");
            out.println ("<body>");

            out.println ("<p>" + error.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;") + "</p>");

            out.println ("</body>");
            out.println ("</html>");
            out.flush ();
            out.close ();
        }
        else processRequest (request, response, cnfPointer);
    }


    /**
     * Reads config file into the given Hashtable.
     *
     * @return String with an error description or empty string in case of success.
     */
    private String readConfig (String file, Hashtable table, boolean clean)
    {
        String res = "";

        Document doc = null;

        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();

            // no external entities or DTDs
            factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            DocumentBuilder builder = factory.newDocumentBuilder ();

            doc = builder.parse (file);
        }
        catch (SAXParseException e)
        {
            res += "Parse Error.  ";
            res += "Line: " + e.getLineNumber ();
            res += ",URI: " + e.getSystemId ();
            res += ",Message: " + e.getMessage ();
            return res;
        }
        catch (SAXException e)
        {
            res += ("SAXException: " + e.getMessage ());
            return res;
        }
        catch (Exception e)
        {
            res += ("IO Error: " + e.getMessage ());
            return res;
        }

        return checkDocument (doc, table, clean);
    }


    /**
     * Retrieves all Nodes from document and passes each to checkNode () .
     * If some Node is invalid (according to its checkNode () ) - stop the whole thing and return error
     *
     * @return String with an error description or empty string in case of success.
     */
    private String checkDocument (Document doc, Hashtable table, boolean clean)
    {
        // creates node list from xml document
        NodeList nodelist = doc.getDocumentElement ().getChildNodes ();
        int length, i;

        Vector rules = new Vector ();

        if ((length = nodelist.getLength ()) < 4) return "Wrong configuration file";

        for (i = 0; i < length; i++)
        {
            Node node = nodelist.item (i);

            if (node.getNodeType () == Node.ELEMENT_NODE)
            {
                if (node == null) return "Could not get node " + i + " from XML document";

                String res;

                if ((res = checkNode (node, rules, table)).length () != 0) return "Node number:" + i + ". " + res;
            }
        }

        // it the cache must be set
        // we must prepare the cache beforehand
        // get dir, clean it and check/fill cnfHashtable for individual static entries

        String dir;

        if ((dir = (String) table.get (CACHE)) == null) return "Could not get cache directory";

        File file = lookupFile (dir);

        if (file == null) return "Could not read cache directory";

        if (!file.isDirectory () || !file.canRead () || !file.canWrite ()) return "Could not read/write cache directory";

        if (clean) clearDirectory (dir);

        String[] s_tmp = null;

        if ((s_tmp = (String[]) table.get (DEFAULT)) == null) return "Could not get default rule";

        // is the default XML rule given and it is the name of valid source?
        if (table.get (XMLPREFIX + s_tmp[0]) == null) return "Could not get xml source " + s_tmp[0];

        // is the default XSL rule given and it is the name of valid source?
        if (table.get (XSLPREFIX + s_tmp[1]) == null) return "Could not get xsl source " + s_tmp[1];

        // now check all rules for validity of source names pair
        for (int k = 0; k < rules.size (); k++)
        {
            s_tmp = (String[]) rules.elementAt (k);

            // 0 - name of xml
            // 1 - name of xsl

            if (table.get (XMLPREFIX + s_tmp[0]) == null) return "Could not get xml source " + s_tmp[0];

            if (table.get (XSLPREFIX + s_tmp[1]) == null) return "Could not get xsl source " + s_tmp[1];
        }

        // add list of rules finally
        table.put (RULE, rules);

        // success
        return "";
    }


    /**
     * Clear cache directory from all files.
     */
    private void clearDirectory (String dir)
    {
        try
        {
            String[] list = lookupFile (dir).list ();
            if (list != null)
            {
                for (int k = 0; k < list.length; k++) lookupFile (dir + list[k]).delete ();
            }
        }
        catch (Exception ignored) { }
    }


    /**
     * Checks validity of the entries from config file.
     * Sources are added to config Hashtable.
     * Rules are collected in "vector" Vector.
     *
     * @return String Descriptiom of an error or empty string in case of success.
     */
    private String checkNode (Node node, Vector vector, Hashtable table)
    {
        String name = node.getNodeName ();

        if (name.equals (CACHE))
        {
            // cache

            String dir;

            // get the directory from the node

            if ((dir = node.getTextContent ()) == null) return "Coult not get cache directory";

            if (dir.length () == 0) return "Coult not get cache directory";

            // for working with directories
            // we must guarantee that the name of directory ends with slash or backslash
            // system dependant

            if (!dir.endsWith (separator)) dir += separator;

            table.put (CACHE, dir);

            return "";
        }

        NamedNodeMap attr = node.getAttributes ();

        if (attr == null) return "Could not get attributes";

        if (attr.getLength () == 0) return "Could not get attributes";

        // cnf table for next passes
        // pair is:
        //
        // key
        // {name(string[0]),cache(string[1]),uri(string[2])}

        Node nameNode;

        if (name.equals (XMLSOURCE))
        {
            // xml source

            if ((nameNode = attr.getNamedItem (NAME)) == null) return "Could not get XML source name";

            Node cache;
            if ((cache = attr.getNamedItem (CACHE)) == null) return "Could not get XML source cache";

            // get the data
            String uri = node.getTextContent ();
            String name_val = nameNode.getNodeValue ();
            String cache_val = cache.getNodeValue ();

            // make the test

            if (uri == null) return "Coult not get URI for XML source";

            if (name_val == null) return "Could not get XML source name";

            if (name_val.length () == 0) return "Could not get XML source name";

            if (cache_val == null) return "Could not get XML source cache";

            if (cache_val.length () == 0) return "Could not get XML source cache";

            if (uri.length () == 0) return "Coult not get URI for XML source";

            // at this point we have all values and all of them are good

            // conversion of cache value to integer normal form

            cache_val = getInteger (cache_val);

            // now we make an entry in config Hashtable

            String[] s_tmp = {name_val, cache_val, uri};

            table.put (XMLPREFIX + name_val, s_tmp);
        }
        else if (name.equals (XSLSOURCE))
        {
            // xsl source

            if ((nameNode = attr.getNamedItem (NAME)) == null) return "Could not get XSL source name";

            Node cache;
            if ((cache = attr.getNamedItem (CACHE)) == null) return "Could not get XSL source cache";

            // get the data
            String uri = node.getTextContent ();
            String name_val = nameNode.getNodeValue ();
            String cache_val = cache.getNodeValue ();

            // make the test

            if (uri == null) return "Coult not get URI for XSL source";

            if (name_val == null) return "Could not get XSL source name";

            if (name_val.length () == 0) return "Could not get XSL source name";

            if (cache_val == null) return "Could not get XSL source cache";

            if (cache_val.length () == 0) return "Could not get XSL source cache";

            if (uri.length () == 0) return "Coult not get URI for XSL source";

            cache_val = getInteger (cache_val);

            // now we make an entry in config Hashtable

            String[] s_tmp = {name_val, cache_val, uri};

            table.put (XSLPREFIX + name_val, s_tmp);
        }
        else if (name.equals (RULE))
        {
            Node xml;
            if ((xml = attr.getNamedItem (XML)) == null) return "Could not get XML source name for rule";

            Node xsl;
            if ((xsl = attr.getNamedItem (XSL)) == null) return "Could not get XSL source name for rule";

            Node type;
            if ((type = attr.getNamedItem (TYPE)) == null) return "Could not get type for rule";

            Node condition;
            if ((condition = attr.getNamedItem (ACCEPT)) == null)
            {
                if ((condition = attr.getNamedItem (AGENT)) == null) return "Could not get condition for rule";
            }

            // get the data

            String condition_val = condition.getNodeValue ();
            if (condition_val == null) return "Could not get condition for rule";
            if (condition_val.length () == 0) return "Could not get condition for rule";

            String xml_val = xml.getNodeValue ();
            if (xml_val == null) return "Could not get XML source name for rule";
            if (xml_val.length () == 0) return "Could not get XML source name for rule";

            String xsl_val = xsl.getNodeValue ();
            if (xsl_val == null) return "Could not get XSL source name for rule";
            if (xsl_val.length () == 0) return "Could not get XSL source name for rule";

            String type_val = type.getNodeValue ();
            if (type_val == null) return "Could not get type for rule";
            if (type_val.length () == 0) return "Could not get type for rule";

            // now we make an entry in rules vector

            String[] s_tmp = {xml_val, xsl_val, type_val, condition.getNodeName (), condition_val};

            vector.addElement (s_tmp);
         }
         else if (name.equals (DEFAULT))
         {
            // default rule

            Node xml;
            if ((xml = attr.getNamedItem (XML)) == null) return "Could not get XML source name for default rule";

            Node xsl;
            if ((xsl = attr.getNamedItem (XSL)) == null) return "Could not get XSL source name for default rule";

            Node type;
            if ((type = attr.getNamedItem (TYPE)) == null) return "Could not get type for default rule";

            // get the data

            String xml_val = xml.getNodeValue ();
            if (xml_val == null) return "Could not get XML source name for default rule";
            if (xml_val.length () == 0) return "Could not get XML source name for default rule";

            String xsl_val = xsl.getNodeValue ();
            if (xsl_val == null) return "Could not get XSL source name for default rule";
            if (xsl_val.length () == 0) return "Could not get XSL source name for default rule";

            String type_val = type.getNodeValue ();
            if (type_val == null) return "Could not get type for default rule";
            if (type_val.length () == 0) return "Could not get type for default rule";

            // now we make an entry in config Hashtable

            String[] s_tmp = {xml_val, xsl_val, type_val};

            table.put (DEFAULT, s_tmp);
        }
        else return "Invalid node";

        return "";
    }


    /**
     * Converts the string to neutral integer representation.
     *
     * @return String Descriptiom of an error or normal representation of iteger.
     */
    private String getInteger (String str)
    {
        int seconds;
        try
        {
            seconds = Integer.parseInt (str);
        }
        catch (Exception e)
        {
            return NO_CACHE;
        }

        if (seconds < 0) return STATIC_CACHE;

        return seconds + "";
    }


    /**
     * Decides which rule matches the request.
     * If no rule matches then the default rule is used.
     */
    private void processRequest (HttpServletRequest request, HttpServletResponse response, Hashtable table) throws IOException
    {
        // check out if there are some special rules defined

        Vector vector = (Vector) table.get (RULE);

        String[] s_tmp;

        int k;
        for (k = 0; k < vector.size (); k++)
        {
            // process individual rule
            s_tmp = (String[]) vector.elementAt (k);

            String xmlname = s_tmp[0];
            String xslname = s_tmp[1];
            String type = s_tmp[2];
            String name = s_tmp[3];
            String value = s_tmp[4];

            String header;

            if (name.equals (AGENT)) header = request.getHeader ("User-Agent");
            else header = request.getHeader ("Accept");

            if (header != null && header.indexOf (value) >= 0)
            {
                // at this point we know which rule to use
                // call content type engine

                doXSLT (xmlname, xslname, type, request, response, table);

                // finish processing
                return;
            }
        }

        // processing of default rule
        // default rule is not checked as others
        // it must work!

        s_tmp = (String[]) table.get (DEFAULT);

        // get the default names

        String defaultXML = s_tmp[0];
        String defaultXSL = s_tmp[1];


        String defaultType = s_tmp[2];

        doXSLT (defaultXML, defaultXSL, defaultType, request, response, table);
    }


    /**
     * Returns error in case of error during transformation or transformed document in case of success.
     */
    private void doXSLT (String xmlname, String xslname, String type, HttpServletRequest request, HttpServletResponse response, Hashtable table) throws IOException
    {
        Transformer transformer = null;
        Source xml = null;
        Source xsl = null;

        // search for names of sources with cache parameter in sources Hashtable

        // get names of xml and xsl

        String[] xml_tmp = (String[]) table.get (XMLPREFIX + xmlname);
        String[] xsl_tmp = (String[]) table.get (XSLPREFIX + xslname);

        // 0 - name of source
        // 1 - time for cache (0 - no caching;
        // -1 - cached permanently,
        // otherwise some postive integer of seconds)
        // 2 - URI to get source

        // pick the cache time
        // if either XSL or XML must not be cached ("0") - no cache is used
        // in all other cases outer cache may do its job

        String xml_cache = xml_tmp[1];
        String xsl_cache = xsl_tmp[1];

        // the cached file of a pair: by its names, cache directory and sources, as configs may reuse the names
        String key = xmlname + "|" + xslname + "|" + table.get (CACHE) + "|" + xml_tmp[2] + "|" + xsl_tmp[2];

        if (xml_cache.equals (NO_CACHE) || xsl_cache.equals (NO_CACHE))
        {
            // don't use any cache even stored transformation table

            response.setContentType (type);

            PrintWriter out = response.getWriter ();

            try
            {
                xml = getSource (xml_tmp[2]);
                xsl = getSource (xsl_tmp[2]);

                // create transformer engine
                transformer = TransformerFactory.newInstance ().newTransformer (xsl);

                transformer.transform (xml, new StreamResult (out));
            }
            catch (Exception e)
            {
                out.println (e.toString ());
            }
        }
        else if (xml_cache.equals (STATIC_CACHE) && xsl_cache.equals (STATIC_CACHE))
        {
            // use permanent cache

            // name of cached file
            String cacheFile;

            if ((cacheFile = (String) cached.get (key)) == null)
            {
                // create name of cached file and make the transformation

                cacheFile = getId ();

                try
                {
                    // create source and transforming engine

                    xml = getSource (xml_tmp[2]);
                    xsl = getSource (xsl_tmp[2]);

                    // create transformer engine
                    transformer = TransformerFactory.newInstance ().newTransformer (xsl);

                    try (OutputStream cacheOut = new FileOutputStream (lookupFile (table.get (CACHE) + cacheFile)))
                    {
                        transformer.transform (xml, new StreamResult (cacheOut));
                    }
                }
                catch (Exception e)
                {
                    response.setContentType (type);
                    response.getWriter ().println (e.toString ());
                    return;
                }

                // register cache file name

                cached.put (key, cacheFile);

            }

            response.setContentType (type);

            OutputStream out = response.getOutputStream ();

            dumpFile (table.get (CACHE) + cacheFile, out);

            out.flush ();
            out.close ();
        }
        else
        {
            // use caching for given time
            boolean make_transform = false;

            String cacheFile = (String) cached.get (key);

            if (cacheFile == null) make_transform = true;
            else
            {
                // check the time lapse
                // convert from string to long

                String stamp = cacheFile.substring (0, cacheFile.length () - HOW_LONG);

                long current = System.currentTimeMillis ();

                // timestamp is encoded in the name
                long timestamp = Long.parseLong (stamp);

                // convert to milliseconds Integer.parseInt(xml_cache) * 1000; a permanent source never expires

                if (!xml_cache.equals (STATIC_CACHE) && timestamp + 1000L * Integer.parseInt (xml_cache) < current ||
                    !xsl_cache.equals (STATIC_CACHE) && timestamp + 1000L * Integer.parseInt (xsl_cache) < current) make_transform = true;
            }

            if (make_transform)
            {
                // create name of cached file and make the transformation

                cacheFile = getId ();

                try
                {
                    // create source and transforming engine

                    xml = getSource (xml_tmp[2]);
                    xsl = getSource (xsl_tmp[2]);

                    // create transformer engine
                    transformer = TransformerFactory.newInstance ().newTransformer (xsl);

                    try (OutputStream cacheOut = new FileOutputStream (lookupFile (table.get (CACHE) + cacheFile)))
                    {
                        transformer.transform (xml, new StreamResult (cacheOut));
                    }
                }
                catch (Exception e)
                {
                    response.setContentType (type);
                    response.getWriter ().println (e.toString ());
                    return;
                }

                // register cache file name and delete the one it replaces

                String replaced = (String) cached.put (key, cacheFile);

                if (replaced != null) lookupFile (table.get (CACHE) + replaced).delete ();
            }

            response.setContentType (type);

            OutputStream out = response.getOutputStream ();

            dumpFile (table.get (CACHE) + cacheFile, out);

            out.flush ();
            out.close ();
        }
    }


    /**
     * Pumps the data from cache to stream.
     *
     * @return 'true' is the operation was successfull or
     * 'false' in case of problems.
     */
    private boolean dumpFile (String file, OutputStream out)
    {
        byte data[] = new byte[BUFFER_SIZE];
        boolean res = true;
        int count;

        try (FileInputStream fis = new FileInputStream (lookupFile (file)))
        {
            while ((count = fis.read (data)) != -1) out.write (data, 0, count);
        }
        catch (Exception e)
        {
            res = false;
        }

        return res;
    }


    /**
     * Generates the name for the file to hold the transformed data.
     * Add the id to java stamp: current milliseconds concatenate with random number.
     *
     * @return The constructed name.
     */
    private String getId ()
    {
        String id;

        // allow single entry / unique id

        synchronized (SessionIdLock)
        {
            id = String.valueOf (System.currentTimeMillis ());
            for (int k = 1; k <= HOW_LONG; k++) id += (int) (1 + 6 * rand.nextDouble ());
        }

        return id;
    }


    /**
     * Gets the correct source: a readable file or otherwise a URL.
     */
    private Source getSource (String file) throws MalformedURLException, IOException
    {
        // start with argument name and test if it is present with that name

        File source;

        if ((source = isFile (file)) != null) return new StreamSource (source);

        else return new StreamSource (new URL (file).openStream ());
    }


    /**
     * Checks if the given name is present as a file.
     *
     * @return File if the given name is present or 'null' if it is not.
     */
    private File isFile (String file)
    {
        File res;

        // find the file through virtual transformation

        if ((res = lookupFile (file)) == null) return null;

        if (!res.isFile ()) return null;

        if (!res.canRead ()) return null;

        return res;
    }


    /**
     * Gets the value of the given query string parameter.
     * Checks for possible trailing parameters and ignores them.
     */
    private String getFromQuery (String query, String what)
    {
        if (query == null) return "";

        int index;
        if ((index = query.indexOf (what)) < 0) return "";

        String value = query.substring (index + what.length ());

        if ((index = value.indexOf ("&")) < 0) return value;

        return value.substring (0, index);
    }


    /**
     * Make virtual path transformation: relative paths are resolved against the context root.
     */
    private File lookupFile (String path)
    {
        File file = new File (path);

        if (file.isAbsolute ()) return file;
        else
        {
            return new File (context.getRealPath ("/"), path);
        }
    }
}
