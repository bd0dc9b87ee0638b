/*
 * Turns a SOAP request body into a Request and builds SOAP response text wrapped in an HTTP
 * header. parseRequest parses the XML with NanoXML, then walks the Body through processRoot and
 * processNode, which flatten element names and text into req.mCurrent. The walk follows href
 * references to id-bearing elements under Body and sends custom-field elements through
 * processFields and processCustomField, which store field<id> keys. It then applies context
 * settings (disable, client-address restriction, login) and picks a handler page from the URI.
 * Every failure path returns a Request whose SOAP entry holds a complete response from
 * buildHttpResponse. A WSDL file can also be produced from a template.
 */
package com.other;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;

/**
 * Handles all encoding and decoding for the SOAP api, as well as creation of the wsdl file.
 */
public class SoapHandler
{
    /*
    ** Parsing
    */
    private static void processRoot(IXMLElement rootNs, IXMLElement node, Request req)
    {
        // Starting with groupId null means top-level elements with an id attribute are skipped
        // here and handled only when an href reaches them.
        processNode(rootNs, node, req, null);  // initially, groupId=null
    }

    /**
     * groupId is null at the top and becomes the name of the referring element once an href is
     * followed. It decides whether id-bearing elements are processed and which key the children of
     * an Array are stored under.
     */
    private static void processNode(IXMLElement rootNs, IXMLElement node, Request req, String groupId)
    {
        String name = node.getName();
        String value = node.getContent();

        // An id-bearing element met outside an href walk is a reference target; skipping it here
        // keeps its content from being stored twice.
        if (node.getAttribute("id") != null && groupId == null)
        {
            // we process these forward referenced elements when the refs themselves come.
            return;
        }
        // Custom-field names are matched case-insensitively and handed off before href resolution,
        // so their href is resolved by the custom-field routines rather than by the generic walk
        // below.
        if (node.getName().toLowerCase().equals("customfields"))
        {
            processCustomFields(rootNs, node, req); // traverses down deeper
            return;
        }
        else if (node.getName().toLowerCase().equals("filtercustomfields"))
        {
            processFilterFields(rootNs, node, req); // traverses down deeper
            return;
        }
        else if (node.getName().toLowerCase().equals("customfield"))
        {
            processCustomField(rootNs, node, req, false); // traverses down deeper
            return;
        }
        else if (node.getName().toLowerCase().equals("filtercustomfield"))
        {
            processCustomField(rootNs, node, req, true); // traverses down deeper
            return;
        }
        // An element with an href contributes nothing itself; its target is walked with this
        // element's name as groupId. For example, <bugStructIn href="#id1"/> walks the element
        // with id id1 under the group bugStructIn.
        IXMLElement nodeFromRef = resolveHref(rootNs, node);
        if (nodeFromRef != null)
        {
            processNode(rootNs, nodeFromRef, req, name);
            return;
        }

        if (name != null)
        {
            // Every named element writes an entry, container elements included, with an empty
            // string when it has no text.
            if (value == null) value = "";  // don't want to get any nulls in there
            value = normalizeNewlines(value); // *** special hack for newlines
            // Direct children of an element named Array that was reached through a reference are
            // stored under the group name, so all array items collect under one key.
            if (groupId != null && node.getParent().getName().equals("Array"))
            {
                // array element: first child of soapenc:Array, set up by previous iteration
                name = groupId;
            }
            else if (name.toLowerCase().equals("item"))
            {
                // we need this for Array items
                name = node.getParent().getName();
            }

            // A repeated name keeps the latest value in mCurrent and also builds a list under
            // INTERNALV:<name> holding every value in arrival order. For example, values a then b
            // for tag give tag=b and INTERNALV:tag=[a, b]. The list is seeded with the earlier
            // value only when it is first created.
            if (req.mCurrent.get(name) != null)
            {
                // shadow table of vectors, in case we get more than one of same
                Vector old = (Vector) req.mCurrent.get("INTERNALV:" + name);
                if (old == null)
                {
                    old = new Vector();
                    old.addElement(req.mCurrent.get(name));
                }
                old.addElement(value);
                req.mCurrent.put("INTERNALV:" + name, old);
            }
            req.mCurrent.put(name, value);
        }

        // Children inherit the current groupId, so text nested under a referenced element is
        // stored under its own tag names.
        if (node.hasChildren())
        {
            Enumeration kids = node.enumerateChildren();
            while (kids.hasMoreElements())
            {
                processNode(rootNs, (IXMLElement) kids.nextElement(), req, groupId);
            }
        }
    }

    /**
     * Filter variant: besides field<id>, it stores the Value2, Op, Op2 and AndOr children under
     * suffixed keys.
     */
    public static void processFilterFields(IXMLElement rootNs, IXMLElement node, Request req)
    {
        processFields(rootNs, node, req, true);
    }

    public static void processCustomFields(IXMLElement rootNs, IXMLElement node, Request req)
    {
        processFields(rootNs, node, req, false);
    }

    /**
     * Follows the container's href if it has one; otherwise each direct child is treated as one
     * custom field. findById searches only the children of rootNs, so the target must sit directly
     * under the SOAP Body.
     */
    public static void processFields(IXMLElement rootNs, IXMLElement node, Request req, boolean isFilter)
    {
        IXMLElement destNode = resolveHref(rootNs, node);
        if (destNode != null)
        {
            processFields(rootNs, destNode, req, isFilter);
        }
        else if (node.hasChildren())
        {
            Enumeration kids = node.enumerateChildren();
            while (kids.hasMoreElements())
            {
                processCustomField(rootNs, (IXMLElement) kids.nextElement(), req, isFilter);
            }
        }
    }

    /**
     * Handles one custom field. An href is followed, an Array is expanded item by item through
     * processFields, and any other element is read as a record of named children.
     */
    public static void processCustomField(IXMLElement rootNs, IXMLElement node, Request req, boolean isFilter)
    {
        IXMLElement destNode = resolveHref(rootNs, node);
        if (destNode != null)
        {
            processCustomField(rootNs, destNode, req, isFilter);
        }
        else if ("Array".equals(node.getName()))
        {
            processFields(rootNs, node, req, isFilter); // soapenc:Array of custom fields: each item is one
        }
        else
        {
            String fid = null;
            String value1 = null;
            IXMLElement value1Node = null;
            String value2 = null;
            String op1 = null;
            String op2 = null;
            String andOr = null;
            if (node.hasChildren())
            {
                Enumeration kids = node.enumerateChildren();
                while (kids.hasMoreElements())
                {
                    IXMLElement kid = (IXMLElement) kids.nextElement();
                    IXMLElement kidDest = resolveHref(rootNs, kid);

                    // A child counts only when it is named and carries text or a resolvable href;
                    // a repeated child name overwrites the earlier one.
                    if (kid.getName() != null && (kid.getContent() != null || kidDest != null))
                    {
                        if (kid.getName().equals("Id"))
                        {
                            fid = kid.getContent();
                        }
                        if (kid.getName().equals("Value"))
                        {
                            // A plain Value is stored as text with normalized newlines. A Value
                            // that is an href is kept as a node so that a multi-valued Array can
                            // be walked below.
                            if (kidDest == null)
                            {
                                value1 = normalizeNewlines(kid.getContent());
                            }
                            else
                            {
                                value1Node = kidDest;
                            }
                        }
                        if (isFilter)
                        {
                            // Value2 is stored as given, without newline normalization.
                            if (kid.getName().equals("Value2")) value2 = kid.getContent();
                            if (kid.getName().equals("Op"))
                            {
                                op1 = kid.getContent();
                                // Operator text that parseOperator maps to a nonzero code is
                                // replaced by that code as a string; text mapped to zero passes
                                // through unchanged.
                                if (SoapGetBugList.parseOperator(op1) != 0) op1 = SoapGetBugList.parseOperator(op1) + "";   // must be string
                            }
                            if (kid.getName().equals("Op2"))
                            {
                                op2 = kid.getContent();
                                if (SoapGetBugList.parseOperator(op2) != 0) op2 = SoapGetBugList.parseOperator(op2) + "";   // must be string
                            }
                            if (kid.getName().equals("AndOr"))
                            {
                                andOr = kid.getContent();
                                // AndOr gets the same conversion through parseAndOr.
                                if (SoapGetBugList.parseAndOr(andOr) != 0) andOr = SoapGetBugList.parseAndOr(andOr) + "";   // must be string
                            }
                        }
                    }
                }
                // Without an Id child nothing is stored, even if Value or operators were given.
                if (fid != null)
                {
                    if (value1 == null && value1Node == null) value1 = "";  // don't want to get nulls in there
                    // Walking the referenced Array with groupId field<id> makes each of its items
                    // land under field<id>. When there are several items, the INTERNALV: list
                    // holds all of them.
                    if(value1Node != null)
                    {
                        // the child 'Value' field is a ref to an 'Array', so the field may get many items, not just one.
                        processNode(rootNs, value1Node, req, "field" + fid);
                    }
                    else
                    {
                        // For example, Id 5 with Value abc stores field5=abc.
                        req.mCurrent.put("field" + fid, value1);
                    }
                    if (isFilter)
                    {
                        // Filter extras go under suffixed keys of the same field, for example
                        // field5_2, field5_Op, field5_2Op and field5_AndOr. Children that are
                        // absent leave their key unset.
                        if (value2 != null) req.mCurrent.put("field" + fid + "_2", value2);
                        if (op1 != null) req.mCurrent.put("field" + fid + "_Op", op1);
                        if (op2 != null) req.mCurrent.put("field" + fid + "_2Op", op2);
                        if (andOr != null) req.mCurrent.put("field" + fid + "_AndOr", andOr);
                    }
                }
            }
        }
    }

    /*
    ** helpers
    */

    public static IXMLElement findById(IXMLElement rootNs, String id)
    {
        // Only direct children of rootNs are searched, and the first one with a matching id
        // attribute wins; no match yields null.
        Vector mKids = rootNs.getChildren();
        for (int i = 0; i < mKids.size(); i++)
        {
            IXMLElement kid = (IXMLElement) mKids.elementAt(i);
            if (id.equals(kid.getAttribute("id")))
            {
                return kid;
            }
        }
        return null;
    }

    public static IXMLElement resolveHref(IXMLElement rootNs, IXMLElement node)
    {
        // Returns null when the node has no href. One leading # is dropped, so both #id1 and id1
        // find the element whose id is id1.
        String hrefId = node.getAttribute("href");
        if (hrefId != null)
        {
            if (hrefId.charAt(0) == '#')
            {
                hrefId = hrefId.substring(1);
            }
            return findById(rootNs, hrefId);
        }
        return null;
    }

    /*
     * Parses the SOAP xml into a Request and selects the page that handles the requested command.
     */
    public static Request parseRequest(String URI, String body, ClientSession session)
    {
        final String REQUIREDCONTEXTID = "mContextId";
        Request req;
        String command = null;
        String response = null;
        String rawResponse = null;
        // Context 0 is used unless the body carries an integer mContextId.
        int contextId = 0; // default context
        String authFailMsg = "Authentication Failed.";
        String msg = "Invalid command.";
        req = new Request();
        try
        {
            net.n3.nanoxml.IXMLParser XP = net.n3.nanoxml.XMLParserFactory.createDefaultXMLParser();

            //parse the body
            int xmlIndex = body.toLowerCase().indexOf("<?xml");
            // Anything before the XML declaration, such as leading whitespace, is cut off; without
            // a declaration the whole body is parsed.
            if (xmlIndex == -1) xmlIndex = 0;   // this SHOULD never happen, but just in case
            XP.setReader(net.n3.nanoxml.StdXMLReader.stringReader(body.substring(xmlIndex))); // create reader
            IXMLElement root = (IXMLElement) XP.parse(); // parse xml 'down' to child node
            // Body is looked up as a direct child of the root element, in the root element's
            // namespace.
            IXMLElement bodyRoot = root.getFirstChildNamed("Body", root.getNamespace());

            // A missing or empty Body yields a fresh Request holding only the SOAP error, so none
            // of the parsed values reach the caller.
            if (bodyRoot == null || bodyRoot.isLeaf())
            {
                Request newReq = new Request();
                // return this error
                newReq.mCurrent.put("SOAP", errorResponse("No command."));
                return newReq;  // we have null, return immed.
            }
            else
            {
                // Body serves as both the walk root and the scope in which href targets are looked
                // up.
                processRoot(bodyRoot, bodyRoot, req);
                if (req.mCurrent.get(REQUIREDCONTEXTID) != null)
                {
                    try
                    {
                        // For example, <mContextId>3</mContextId> selects context 3, while text
                        // such as abc returns an error instead.
                        contextId = Integer.parseInt(req.mCurrent.get(REQUIREDCONTEXTID).toString());
                    }
                    catch (Exception xxx)
                    {
                        // return this error
                        Request newReq = new Request();
                        newReq.mCurrent.put("SOAP", errorResponse(REQUIREDCONTEXTID + " must be an integer."));
                        return newReq;  // we have null, return immed.
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Parse failures are passed to the exception handler and reported as a SOAP fault that
            // carries the exception message.
            ExceptionHandler.handleException(e);
            Request newReq = new Request();
            newReq.mCurrent.put("SOAP", faultResponse(e));
            return newReq;  // we have null, return immed.
        }
        // The settings checks below run only after a successful parse, because they need the
        // context id.
        Hashtable h = ContextManager.getGlobalProperties(contextId);
        req.mCurrent.put("CONTEXT", contextId + "");
        SoapLogger.logForContext("Received SOAP request:\n" + body, contextId);
        // disableSOAP only needs to be present; its value is not read.
        if (h.get("disableSOAP") != null)
        {
            // return this error
            Request newReq = new Request();
            newReq.mCurrent.put("SOAP", disabledFault());
            return newReq;  // we have null, return immed.
        }
        if (h.get("restrictSOAP") != null)
        {
            StringTokenizer tok = new StringTokenizer((String) h.get("restrictSOAP"), "\r\n ;,");
            String myIP = session.socket.getInetAddress().getHostAddress();
            boolean match = false;
            while (tok.hasMoreElements())
            {
                String addr = (String) tok.nextElement();
                if (myIP.equals(addr)) match = true;
            }
            if (!match)
            {
                // return this error
                Request newReq = new Request();
                newReq.mCurrent.put("SOAP", disabledFault());
                return newReq;  // we have null, return immed.
            }
        }
        try
        {
            // When restrictSOAPLogin is set, the loginid and password parsed from the body are
            // checked. On failure the parsed Request itself is returned with the error, with no
            // page and no VALIDSESSION.
            if (h.get("restrictSOAPLogin") != null)
            {
                // require login and password
                boolean loginValid = Login.callAuthenticate(req, (String) req.mCurrent.get("loginid"), (String) req.mCurrent.get("password"));
                if (!loginValid)
                {
                    req.mCurrent.put("SOAP", errorResponse(authFailMsg));
                    return req;
                }
            }
            req.mLongTerm.put("VALIDSESSION", "1");             // unconditionally log the system in once we start
            // The command is chosen by substring match on the URI in this order, so the first name
            // found anywhere in the URI wins. The page key holds the handler's class name.
            if (URI.indexOf("getId") >= 0)
            {
                req.mCurrent.put("page", "com.other.SoapGetId");
                req.mCurrent.put("command", "getId");
                return req; // later call the return of the real function
            }
            else if (URI.indexOf("getBugList") >= 0)
            {
                req.mCurrent.put("page", "com.other.SoapGetBugList");
                req.mCurrent.put("command", "getBugList");
                return req; // later call the return of the real function
            }
            else if (URI.indexOf("newBug") >= 0)
            {
                req.mCurrent.put("page", "com.other.SoapNewBug");
                req.mCurrent.put("command", "newBug");
                return req; // later call the return of the real function
            }
            else if (URI.indexOf("updateBug") >= 0)
            {
                req.mCurrent.put("page", "com.other.SoapUpdateBug");
                req.mCurrent.put("command", "updateBug");
                return req; // later call the return of the real function
            }
            // No known command was found in the URI, so the request is returned with the error
            // attached under SOAP.
            req.mCurrent.put("SOAP", errorResponse(msg));
            req.mLongTerm.put("VALIDSESSION", "1");             // unconditionally log the system in once we start
            return req;
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
            Request newReq = new Request();
            newReq.mCurrent.put("SOAP", faultResponse(e));
            return newReq;  // we have null, return immed.
        }
    }

    /*
    ** Envelope, HTTP header construction
     */

    public static String getCharset()
    {
        // The charset is read from context 0 whatever the request's context is, and it defaults to
        // utf-8 when unset or empty.
        String charset = ContextManager.getGlobalProperties(0).getProperty("soapcharset");
        if (charset == null || charset.length() == 0) charset = "utf-8"; // default
        return charset;
    }

    public static String buildHttpResponse(String innerBody)
    {
        // Content-Length is taken from the length of the finished envelope string. The same
        // charset appears in both the header and the XML declaration written by envelopeStart.
        String response = envelopeStart() + innerBody + envelopeEnd();
        int contentLength = response.length();
        String charset = getCharset();
        response =
            "HTTP/1.1 200 OK\r\n" +
            "Content-Type: text/xml; charset=" + charset + "\r\n" +
            "Content-Length: " + contentLength + "\r\n\r\n" +
            response;
        return response;
    }

    /**
     * Opens the envelope and the Body; the caller appends body content and then envelopeEnd, which
     * closes both.
     */
    public static String envelopeStart()
    {
        String charset = getCharset();
        return
            Export.buildXmlDeclaration(charset) +
            "<soap:Envelope " +
            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\" " +
            "xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\">\r\n" +
            "<soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n";
    }

    public static String envelopeEnd()
    {
        return
                "  </soap:Body>\r\n" +
                "</soap:Envelope>\r\n";
    }

    /**
     * Wraps content in a <ns1:NAMEResponse> element in namespace urn:FIT; for example, getId gives
     * <ns1:getIdResponse>. The result is a fragment, not an envelope.
     */
    public static String wrapResponse(String commandName, String innerText)
    {
        String text = "";
        text += "    <ns1:" + commandName + "Response " +
            "soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
            "xmlns:ns1=\"urn:FIT\" " +
            ">\r\n" + innerText +
            "    </ns1:" + commandName + "Response>\r\n";
        return text;
    }

    /**
     * Error results are complete HTTP responses rather than fragments, and the message is
     * XML-escaped.
     */
    public static String errorResponse(String msg)
    {
        String text = "";
        text += "      <errorMessage>" + Export.escapeXml(msg) + "</errorMessage>\r\n";
        return buildHttpResponse(text);
    }

    /**
     * Serves both the disableSOAP switch and a rejected client address.
     */
    public static String disabledFault()
    {
        String text = "";
        text += "      <soapenv:Fault xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n";
        text += "        <faultcode>Server</faultcode>\r\n";
        text += "        <faultstring>SOAP funtions have been disabled.</faultstring>\r\n";
        text += "      </soapenv:Fault>\r\n";
        return buildHttpResponse(text);
    }

    public static String faultResponse(Exception e)
    {
        String text = "";
        text += "      <soapenv:Fault xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n";
        text += "        <faultcode>Server</faultcode>\r\n";
        // The exception message is XML-escaped before it is embedded in the fault string.
        text += "        <faultstring>Sorry, your request could not be processed because of the following error:\n" + Export.escapeXml(e.getMessage()) + "\n";
        text += "Please email help@bugdesk.example for assistance.</faultstring>\r\n";
        text += "      </soapenv:Fault>\r\n";
        return buildHttpResponse(text);
    }

    // maps the xml tag name of each field in mCurrent to the field's form name, "field" + its id
    public static void mapFieldIds(Request req)
    {
        // Only names in the bug manager's field table are checked. A matching tag found in
        // mCurrent is copied: for a field with id 7 the value is also stored as field7, and the
        // tag entry stays.
        BugManager bm = ContextManager.getBugManager(req);
        Enumeration keys = bm.getFieldTable().keys();
        while (keys.hasMoreElements())
        {
            String s = (String) keys.nextElement();
            if (req.mCurrent.get(Export.toXmlTagName(s)) != null)
            {
                req.mCurrent.put("field" + bm.getField(s).mId, req.mCurrent.get(Export.toXmlTagName(s)));
            }
        }
    }

    /*
    ** WSDL creation
     */

    // returns a string to be displayed to the user which identifies the location of the .wsdl file
    public static String writeWsdlFile(String fileBase)
    {
        // The file is written relative to the working directory. A write failure only goes to the
        // exception handler, and the location is still returned.
        File f = new File(fileBase + ".wsdl");
        try
        {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(f)));
            pw.print(buildWsdl(fileBase));
            pw.close();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
        // The reported path joins the absolute parent directory with fileBase.wsdl.
        String absDir = f.getAbsoluteFile().getParent();
        String loc = absDir + "/" + fileBase + ".wsdl";
        return loc;
    }

    public static String buildWsdl(String nameSpaceBase)
    {
        // Fills in the FitWsdl template's SERVER_LOCATION and XML_HEADER values through
        // HttpHandler.subst, using a Request built only for this purpose.
        String serverLoc = MailManager.getHostUrl();
        String wsdl = HttpHandler.loadTemplate("com.other.FitWsdl");
        Request req = new Request();
        req.mCurrent.put("SERVER_LOCATION", serverLoc);
        req.mCurrent.put("XML_HEADER", Export.getXmlHeader());
        wsdl = HttpHandler.subst(wsdl, req, null);
        return wsdl;
    }

    /**
     * Two spaces per level, so indent(3) is six spaces; zero or a negative count gives an empty
     * string.
     */
    public static String indent(int num)
    {
        String spaces = "";
        for (int i = 0; i < num; i++)
        {
            spaces = spaces + "  ";
        }
        return spaces;
    }

    /**
     * Manual check that parses a sample newBug envelope whose custom field is reached through a
     * chain of hrefs. It then writes normalizeNewlines output for two strings to SoapHandler.out
     * in the working directory.
     */
    public static void testNormalizeNewlines(String[] args)
    {
        SoapHandler.parseRequest("newBug", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"http://devhost.example:10000/FastBugTrack.wsdl\" xmlns:types=\"http://devhost.example:10000/FastBugTrack.wsdl/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">    <tns:newBug>      <bugStructIn href=\"#id1\" />      <loginid xsi:type=\"xsd:string\">BugLogger</loginid>      <password xsi:type=\"xsd:string\">PASSWORD_PLACEHOLDER</password></tns:newBug>    <tns:BugStructIn id=\"id1\" xsi:type=\"tns:BugStructIn\">      <mSubject xsi:type=\"xsd:string\">a machine gun is here</mSubject>      <mStatus xsi:type=\"xsd:string\">Open</mStatus><mAssignedTo xsi:type=\"xsd:string\">BugLogger</mAssignedTo><mEnteredBy xsi:type=\"xsd:string\">Dana</mEnteredBy><mPriority xsi:type=\"xsd:string\">4</mPriority><mProject xsi:type=\"xsd:string\">Pending</mProject><mDescription xsi:type=\"xsd:string\">Testing newlines: One 0d0a:\r\nOne 0a:\nTwo 0an:\n\nTwo 0d0a:\r\n\r\nThree 0a:\n\n\nEndCurrent Map: weapon_testPosition: setpos -1492.18 -415.77 238.03; setang 40.45 193.35 0.00log file: l1016001.log - line: 82L 10/16/2006 - 14:59:52: \"PlayerOne&lt;2&gt;&lt;UNKNOWN&gt;&lt;Survivor&gt;&lt;NamVet&gt;&lt;ALIVE&gt;&lt;setpos -1492.18 -415.77 238.03; setang 40.45 193.35 0.00&gt;\" say \"bug: a machine gun is here\"</mDescription><mNotifyList xsi:type=\"xsd:string\">Dana;Sam;Robin;Casey</mNotifyList><mSuppress xsi:type=\"xsd:string\">1</mSuppress><customFields href=\"#id2\" /></tns:BugStructIn><tns:CustomFields id=\"id2\" xsi:type=\"tns:CustomFields\"><customField href=\"#id3\" /></tns:CustomFields><soapenc:Array id=\"id3\" soapenc:arrayType=\"tns:CustomField[1]\"><Item href=\"#id4\" /></soapenc:Array><tns:CustomField id=\"id4\" xsi:type=\"tns:CustomField\"><Id xsi:type=\"xsd:string\">1</Id><Value xsi:type=\"xsd:string\">weapon_test</Value></tns:CustomField></soap:Body></soap:Envelope>", null);
        try
        {
            System.err.println("Writing SoapHandler.out...");
            FileOutputStream out = new FileOutputStream("SoapHandler.out");
            PrintWriter pout = new PrintWriter(out);

            String test = "TEST Testing newlines: One 0d0a:\r\nOne 0a:\nTwo 0a:\n\nThree 0a:\n\n\nTwo 0d0a:\r\n\r\nEND";
            String test2 = "\ntest\n";
            pout.write("\nresult:\n" + normalizeNewlines(test));
            pout.write("\nresult2:\n" + normalizeNewlines(test2));

            pout.close();
        }
        catch (Exception e)
        {
            System.err.println("Problems writing ouput file:\n");
            e.printStackTrace();
        }
    }

    // converts bare \n newlines to \r\n, leaving existing \r\n pairs as they are
    public static String normalizeNewlines(String text)
    {
        // Copies the text up to each \n and inserts \r before it unless the copied output already
        // ends in \r. For example, "a\nb" becomes "a\r\nb" and "a\r\nb" stays the same. "\n\n"
        // becomes "\r\n\r\n", because after the first pair the output ends in \n, not \r. A lone
        // \r is kept as is, and callers pass non-null text.
        StringBuffer newText = new StringBuffer("");
        int indexCurr = 0;
        indexCurr = text.indexOf('\n');
        int moveIndex = 0;
        while (indexCurr != -1)
        {
            String part = text.substring(moveIndex, indexCurr);
            newText.append(part);
            // The empty-buffer test covers text that starts with \n, where there is no previous
            // character to inspect.
            if (newText.length() == 0 || newText.charAt(newText.length() - 1) != (char) 0x0D) newText.append("\r");
            newText.append("\n");
            moveIndex = indexCurr + 1;
            try
            {
                indexCurr = text.indexOf('\n', moveIndex);
            }
            catch (Exception e)
            {
                return newText.toString();
            }
        }
        // The tail after the last \n is copied unchanged, so text with no \n at all comes back as
        // it was.
        newText.append(text.substring(moveIndex));
        return newText.toString();
    }

}
