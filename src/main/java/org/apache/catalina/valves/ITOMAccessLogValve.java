/*
 * Access-log valve that writes each line through MEAccessLogValve as usual and then pushes it to
 * every enabled syslog forwarder configured for access logs, followed by the SIEM relay in
 * ITOMValveAccessUtil. It also changes how pattern tokens are parsed. A "cs" token may select the
 * method, the full URI, the URI stem, a fixed placeholder in place of the query string, or a
 * request-header element that writes nothing. A bare "time" token logs with milliseconds.
 */
package org.apache.catalina.valves;

import com.calvodex.ads.fw.onpremise.logging.logforwarder.SyslogForwardFileConfigHandler;
import com.calvodex.itom.webserver.util.ITOMValveAccessUtil;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class ITOMAccessLogValve extends MEAccessLogValve
{

    static
    {
        // Runs once at class load, adding this header name to the inherited exclusion set before
        // any valve instance is used.
        EXCLUDE_HEADERS.add("opmcurrentroute");
    }

    @Override
    public void log(CharArrayWriter message)
    {
        // The line is written locally first, so forwarding only happens after normal logging.
        super.log(message);
        SyslogForwardFileConfigHandler instance = SyslogForwardFileConfigHandler.getInstance();
        // Each entry is a map of one forwarder's settings; a null list skips forwarding, but the
        // SIEM relay below still runs.
        ArrayList arr = instance.getForwarderMap();
        if (arr != null) {
          for (Iterator iterator = arr.iterator(); iterator.hasNext();) { Object forwarder = iterator.next();
            HashMap map = (HashMap)forwarder;
            // Both flags are compared as exact strings, so only the value "true" enables
            // forwarding; "TRUE" or "yes" do not.
            if ((map.get("IS_ENABLED").equals("true")) && 
              (map.get("ACCESS_LOGS").equals("true"))) {
              // A fresh map is built for each matching forwarder, so no two forwarding calls share
              // one message map.
              HashMap<String, String> msgMap = new HashMap();
              msgMap.put("MESSAGE", message.toString());
              instance.initiateForwarding((String)map.get("FORWARDER_NAME"), msgMap, map);
            }
          }
        }
        ITOMValveAccessUtil.getInstance().logToSIEMLogger(message);

    }

    protected static class RequestHeaderElement implements AbstractAccessLogValve.AccessLogElement {
        private final String header;

        public RequestHeaderElement(String header) {
            this.header = header;
        }

        @Override
        public void addElement(CharArrayWriter buf, Date date, Request request, Response response, long time) {

        }
    }

    /**
     * Maps "cs" tokens to elements: "cs-method" gives the method, "cs-uri" gives the URI without a
     * query string, "cs-uri-stem" gives the stem, "cs-uri-query" gives '-', and "cs(Referer)"
     * gives a header element. Any other sub-token falls through to the decode error.
     */
    protected AbstractAccessLogValve.AccessLogElement getClientToServerElement(ExtendedAccessLogValve.PatternTokenizer tokenizer) throws IOException {

        if (tokenizer.hasSubToken()) {
            String token = tokenizer.getToken();
            if ("method".equals(token)) {
                return new AbstractAccessLogValve.MethodElement();
            } else if ("uri".equals(token)) {
                if (!tokenizer.hasSubToken()) {
                    return new AbstractAccessLogValve.AccessLogElement() {
                        @Override
                        public void addElement(CharArrayWriter buf, Date date,
                                               Request request, Response response, long time) {
                            buf.append(request.getRequestURI());
                        }
                    };
                }
                token = tokenizer.getToken();
                if ("stem".equals(token)) {
                    return new AbstractAccessLogValve.RequestURIElement();
                } else if ("query".equals(token)) {
                    // The query string is never written; a placeholder is logged instead
                    return new AbstractAccessLogValve.AccessLogElement() {
                        @Override
                        public void addElement(CharArrayWriter buf, Date date,
                                               Request request, Response response, long time) {
                            buf.append('-');
                        }
                    };
                }
            }

        } else if (tokenizer.hasParameter()) {
            String parameter = tokenizer.getParameter();
            // A null parameter means the closing parenthesis was missing from the pattern.
            if (parameter == null) {
                logData(sm.getString("extendedAccessLogValve.noClosing"));
                return null;
            }
            return new RequestHeaderElement(parameter);
        }

        logData(sm.getString("extendedAccessLogValve.decodeError", tokenizer.getRemains()));
        return null;
    }

    @Override
    protected AbstractAccessLogValve.AccessLogElement getLogElement(final String token, final ExtendedAccessLogValve.PatternTokenizer tokenizer)
            throws IOException {

        // Only a bare "time" token is replaced here, so a request at 14:03:07.250 logs as
        // "14:03:07.250"; "time-taken" and every other token go to the parent.
        if ("time".equals(token) && !tokenizer.hasSubToken()) {
            return new DateAndTimeElement("HH:mm:ss.SSS");
        }
        return super.getLogElement(token,tokenizer);
    }
}
