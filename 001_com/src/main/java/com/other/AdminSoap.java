/*
 * Configures the SOAP API settings stored in the global properties of the current context.
 * Non-admins get the error page. A submit or a WSDL request saves the form's flags and text
 * settings, persists them under ConfigInfo.SERVER and then calls setGlobalProperties on the
 * ContextManager instance. A WSDL request also puts a complete raw HTTP response into RAW. The
 * page is then filled from the stored properties. isSoapEnabled reports whether enableSOAP is
 * present.
 */
package com.other;

import java.util.Hashtable;

/**
 * AdminSoap:  an action class to provide configuration (and help) for the SOAP API
 */
public class AdminSoap implements Action {

    public void process( Request request ) {
        try {
            if (request.mLongTerm.get("ADMIN") == null) {
                request.mCurrent.put("page", "com.other.error");
                request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }
            AdminMenu.buildBreadcrumbs(request);

            Hashtable prop = ContextManager.getGlobalProperties(request);



            // Generating the WSDL also saves the form, so generating with a box unchecked removes
            // that flag.
            if ((request.mCurrent.get("generateWSDL") != null)
                    || (request.mCurrent.get("submit") != null)) {
                if (request.mCurrent.get("enableSOAP") != null) {
                    prop.put("enableSOAP", "1");
                } else {
                    prop.remove("enableSOAP");
                }

                if (request.mCurrent.get("soapSendRedundant") != null) {
                    prop.put("soapSendRedundant", "1");
                } else {
                    prop.remove("soapSendRedundant");
                }
                if (request.mCurrent.get("restrictSOAPLogin") != null) {
                    prop.put("restrictSOAPLogin", "1");
                } else {
                    prop.remove("restrictSOAPLogin");
                }
                String restrict = (String)request.mCurrent.get("restrictSOAP");
                // Absent or empty text removes the key, so an empty field never stores an empty
                // value.
                if ((restrict == null) || (restrict.length() <= 0)) {
                    prop.remove("restrictSOAP");
                } else {
                    prop.put("restrictSOAP", restrict);
                }
                String soapcharset = (String)request.mCurrent.get("soapcharset");
                if ((soapcharset == null) || (soapcharset.length() <= 0)) {
                    prop.remove("soapcharset");
                } else {
                    prop.put("soapcharset", soapcharset);
                }
                ConfigInfo configInfo = ContextManager.getConfigInfo(request);
                configInfo.updateHashtable(ConfigInfo.SERVER, prop);
                ContextManager.getInstance().setGlobalProperties();
            }

            String soapSend = "";
            if (request.mCurrent.get("generateWSDL") != null) {
                soapSend = SoapHandler.buildWsdl("FIT");
                // The raw value is the HTTP_OK status text, then the headers and a blank line,
                // then the WSDL body. Content-Disposition names the downloaded file.
                String result = HttpHandler.HTTP_OK +
                        "Content-Type: text/xml\r\n" +
                        "Content-Disposition: filename=FastBugTrack.wsdl\r\n" +
                        "Content-Length: " + soapSend.length() + "\r\n\r\n";

                request.mCurrent.put("RAW", result + soapSend);
            }

            // Flags are shown as CHECKED markers, and text settings are echoed back only when
            // stored.
            if (prop.get("enableSOAP") != null) {
                request.mCurrent.put("enableSOAPChecked", "CHECKED");
            }
            if (prop.get("soapSendRedundant") != null) {
                request.mCurrent.put("soapSendRedundantChecked", "CHECKED");
            }
            if (prop.get("restrictSOAPLogin") != null) {
                request.mCurrent.put("restrictSOAPLoginChecked", "CHECKED");
            }
            if (prop.get("restrictSOAP") != null) {
                request.mCurrent.put("restrictSOAP", prop.get("restrictSOAP"));
            }
            if (prop.get("soapcharset") != null) {
                request.mCurrent.put("soapcharset", prop.get("soapcharset"));
            }

        } catch (Exception exp) {
            ExceptionHandler.handleException(exp);
            request.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
        }

    }

    /**
     * Any value stored under enableSOAP counts as enabled.
     */
    public static boolean isSoapEnabled( Request request ) {
        Hashtable prop = ContextManager.getGlobalProperties(request);
        if (prop.get("enableSOAP") != null) {
            return true;
        }
        return false;
    }

}
