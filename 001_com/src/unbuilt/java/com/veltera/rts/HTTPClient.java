/*
 * Performs HTTP GET and POST requests for values passed as ICobolVar and exposes the response
 * status, headers and body. Each request takes the same path: an optional body or query built from
 * a one-shot HTTPData.Params, then setConnection opening a new connection with the stored
 * authorization and header list, an optional body write through sendPost, then doRequest, which
 * stores the status code, charset and raw body in fields. The getResponse methods read those
 * fields, so they reflect only the latest request. Parameters are cleared once used, while headers
 * and credentials persist across requests on the same instance.
 */
package com.veltera.rts;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HTTPClient {

   private HttpURLConnection         httpConn;

   private HTTPData.Params       parameters;

   /**
    * Pair entries applied in order to every connection opened; the Content-Type and SOAPAction
    * entries added for multipart and MTOM posts are removed again after use.
    */
   private ArrayList             headerProperties;

   /**
    * Holds either a user name for Basic auth or a token for Bearer auth, depending on whether
    * password is null.
    */
   private String                user;

   private String                password;

   private int                   responseCode;

   /**
    * Null before any request and also when the body stream yields no bytes; a null stream gives an
    * empty array instead.
    */
   private byte[]                response;

   private String                encoding;

   private void setConnection(String strUrl) throws MalformedURLException,
         IOException {
      String lcu = strUrl.toLowerCase();
      if (lcu.startsWith("https://")) {
         String prop = Config.getProperty(".net.ssl.trust_store", null);
         if (prop != null && prop.length() > 0 && !"*".equals(prop)) {
            System.setProperty("javax.net.ssl.trustStore", prop);
            prop = Config.getProperty(".net.ssl.trust_store_password", null);
            if (prop != null) {
               System.setProperty("javax.net.ssl.trustStorePassword", prop);
            }
         }
      } else if (!strUrl.toLowerCase().startsWith("http://")) {
         strUrl = "http://" + strUrl;
      }
      URL url = new URL(strUrl);
      if (httpConn != null) {
         httpConn.disconnect();
         httpConn = null;
      }
      httpConn = (HttpURLConnection) url.openConnection();
      // A non-null password selects Basic with base64 of user:password; a null password sends the
      // user value as a Bearer token.
      if (user != null) {
         String auth;
         if (password != null) {
            auth = "Basic " + new String(Base64.encode((user + ":" + password)
                  .getBytes()));
         } else {
            auth = "Bearer " + user;
         }
         httpConn.setRequestProperty("Authorization", auth);
      }
      if (headerProperties != null) {
         int num = headerProperties.size();
         for (int i = 0; i < num; i++) {
            HTTPData.Pair cp = (HTTPData.Pair) headerProperties.get(i);
            httpConn.setRequestProperty(cp.key, cp.value);
         }
      }
   }

   /**
    * Retries once with certificate checks disabled on this connection when the handshake fails and
    * the ignore_certificates setting is on; any other failure, including a failed retry, is
    * rethrown wrapped.
    */
   private void sendPost(HTTPData.ByteBuilder outContent) {
      OutputStream out;
      try {
         out = httpConn.getOutputStream();
      } catch (SSLHandshakeException sslEx) {
         if (httpConn instanceof HttpsURLConnection
               && Config.getProperty("veltera.http.ignore_certificates", false)) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) httpConn;
            TrustManager[] trustAllCerts;
            trustAllCerts = new TrustManager[] { new X509TrustManager() {
               @Override
               public X509Certificate[] getAcceptedIssuers() {
                  return null;
               }

               @Override
               public void checkClientTrusted(
                     X509Certificate[] certs, String authType) {
               }

               @Override
               public void checkServerTrusted(
                     X509Certificate[] certs, String authType) {
               }
            } };
            try {
               SSLContext sc = SSLContext.getInstance("SSL");
               sc.init(null, trustAllCerts, null);
               httpsConn.setSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
               e.printStackTrace();
            }
            try {
               out = httpConn.getOutputStream();
            } catch (Exception ex) {
               throw new VelteraRuntimeException(ex);
            }
         } else {
            throw new VelteraRuntimeException(sslEx);
         }
      } catch (Exception ex) {
         throw new VelteraRuntimeException(ex);
      }
      try {
         // Only length() bytes are written, since the builder's array carries spare capacity.
         out.write(outContent.getBytes(), 0, outContent.length());
         out.flush();
      } catch (Exception ex) {
         throw new VelteraRuntimeException(ex);
      }
   }

   private void sendPost(String outContent) {
      OutputStream out;
      try {
         out = httpConn.getOutputStream();
      } catch (Exception ex) {
         throw new VelteraRuntimeException(ex);
      }
      try {
         // String bodies are always encoded as UTF-8.
         byte[] content = outContent.getBytes("UTF-8");
         out.write(content, 0, content.length);
         out.flush();
      } catch (Exception ex) {
         throw new VelteraRuntimeException(ex);
      }
   }

   /**
    * Opens the connection and sets it up for a POST with a request body and a readable response;
    * any failure is rethrown wrapped.
    */
   private void connectPost(String strUrl) {
      try {
         setConnection(strUrl);
      } catch (Exception ex) {
         throw new VelteraRuntimeException(ex);
      }
      try {
         httpConn.setRequestMethod("POST");
      } catch (Exception ex) {
         throw new VelteraRuntimeException(ex);
      }
      httpConn.setDoOutput(true);
      httpConn.setDoInput(true);
   }

   private void doRequest() {
      try {
         // Reading the status code sends the request if it has not been sent yet, so this must
         // come after any body write.
         responseCode = httpConn.getResponseCode();
      } catch (Exception ex) {
         throw new VelteraRuntimeException(ex);
      }
      encoding = "UTF-8";
      // Header fields are read by index until the first null; a Content-Type charset replaces the
      // UTF-8 default. Example: "text/html; charset=ISO-8859-1" gives ISO-8859-1, the value ending
      // at a space, ';' or the end of the string.
      for (int i = 0;; i++) {
         String val = httpConn.getHeaderField(i);
         if (val == null) {
            break;
         }
         String key = httpConn.getHeaderFieldKey(i);
         if ("Content-Type".equalsIgnoreCase(key)) {
            int idx = val.indexOf("charset=");
            if (idx >= 0) {
               char c;
               encoding = "";
               for (int j = idx + 8; j < val.length(); j++) {
                  c = val.charAt(j);
                  if (c == ' ' || c == ';') {
                     break;
                  }
                  encoding += c;
               }
            }
         }
      }
      try {
         InputStream isr;
         response = null;
         // Status 400 and above read the error stream, so error bodies are still captured.
         if (responseCode >= 400) {
            isr = httpConn.getErrorStream();
         } else {
            isr = httpConn.getInputStream();
         }
         byte[] buffer = new byte[8192];
         if (isr != null) {
            for (;;) {
               int rc = isr.read(buffer, 0, buffer.length);
               if (rc < 0) {
                  break;
               }
               // The first read keeps the buffer itself when full, or a trimmed copy otherwise;
               // each later read allocates a new array of the combined size. Example: reads of
               // 8192 then 100 bytes give an 8192-byte array, then an 8292-byte one.
               if (response == null) {
                  if (rc == buffer.length) {
                     response = buffer;
                     buffer = new byte[buffer.length];
                  } else {
                     response = new byte[rc];
                     System.arraycopy(buffer, 0, response, 0, rc);
                  }
               } else {
                  byte[] newb = new byte[response.length + rc];
                  System.arraycopy(response, 0, newb, 0, response.length);
                  System.arraycopy(buffer, 0, newb, response.length, rc);
                  response = newb;
               }
            }
         } else {
            response = new byte[0];
         }
      } catch (Exception ex) {
         throw new VelteraRuntimeException(ex);
      }
   }

   /**
    * Credentials take effect on the next connection opened; with a password stored, Basic auth is
    * used.
    */
   public void setAuth(ICobolVar usr, ICobolVar pwd) {
      user = usr.toString();
      password = pwd.toString();
   }

   // Set token for bearer authentication
   public void setAuth(ICobolVar tok) {
      user = tok.toString();
      password = null;
   }

   private void setHeaderProperty(String key, String value) {
      if (headerProperties == null) {
         headerProperties = new ArrayList();
      }
      headerProperties.add(new HTTPData.Pair(key, value));
   }

   /**
    * Removes only the most recently added entry with this exact key, so earlier entries with the
    * same key stay.
    */
   private void removeLastHeaderProperty(String key) {
      if (headerProperties != null) {
         for (int i = headerProperties.size() - 1; i >= 0; i--) {
            if (key.equals(((HTTPData.Pair) headerProperties.get(i)).key)) {
               headerProperties.remove(i);
               return;
            }
         }
      }
   }

   public void setHeaderProperty(ICobolVar key, ICobolVar value) {
      setHeaderProperty(key.toString().trim(), value.toString().trim());
   }

   /**
    * Leaves value untouched when no connection exists yet; a missing header sets it to an empty
    * string.
    */
   public void getHeaderProperty(ICobolVar key, ICobolVar value) {
      if (httpConn != null) {
         String prop = httpConn.getHeaderField(key.toString().trim());
         if (prop != null) {
            value.set(httpConn.getHeaderField(key.toString().trim()));
         } else {
            value.set("");
         }
      }
   }

   public void setParameter(ICobolVar name, ICobolVar value) {
      if (parameters == null) {
         parameters = new HTTPData.Params();
      }
      parameters.add(name, value);
   }

   /**
    * The .rest.default_stream setting picks the type: xml selects application/xml, anything else
    * application/json.
    */
   public void doPostEx(ICobolVar strUrl, ICobolVar content) {
      ICobolVar type;
      if (Config.getProperty(".rest.default_stream", "json")
         .equalsIgnoreCase("xml")) {
         type = Factory.getStrLiteral("application/xml");
      } else {
         type = Factory.getStrLiteral("application/json");
      }
      doPostEx(strUrl, type, content);
   }

   /**
    * Content for which getIXMLAttributes returns null is posted as trimmed text. Otherwise it is
    * serialized as JSON when the type contains /json and as XML otherwise; JSON, or XML with no
    * MTOM items, is posted as text, while XML with MTOM items goes out as a multipart/related
    * message.
    */
   public void doPostEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
      String contentType = type.toString().trim();
      if (content.getIXMLAttributes() == null) {
         setHeaderProperty("Content-Type", contentType);
         connectPost(strUrl.toString().trim());
         sendPost(content.toString().trim());
      } else {
         XMLStream stream;
         if (contentType.contains("/json")) {
            stream = new JSONStream(content);
         } else {
            stream = new XMLStream(content);
         }
         StringBuffer sb = new StringBuffer();
         stream.writeToStringBuffer(sb);
         Map<String, ICobolVar> mtomItems = stream.getMtomItems();
         if (stream instanceof JSONStream || mtomItems.isEmpty()) {
            setHeaderProperty("Content-Type", contentType);
            connectPost(strUrl.toString().trim());
            sendPost(sb.toString());
         } else {
            // The envelope is the root part with disp 0, so it has only a Content-ID; each MTOM
            // item becomes an attachment part whose Content-ID is its key in angle brackets and
            // whose body is the item's bytes.
            HTTPData.Params p = new HTTPData.Params();
            p.list.add(new HTTPData.Pair("myenvelope", sb.toString(),
               "<rootpart@veryant.com>", 0));
            for (String key : mtomItems.keySet()) {
               HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<" + key + ">", 2);
               mpfile.contents = mtomItems.get(key).getBytes();
               p.list.add(mpfile);
            }
            // doPostMultipart0 already runs doRequest on this path, hence the early return.
            doPostMTOM(strUrl.toString(), p);
            return;
         }
      }
      doRequest();
   }

   public void doPost(ICobolVar strUrl, HTTPData.Params p) {
      parameters = p;
      doPost(strUrl);
   }

   public void doPostMultipart(ICobolVar strUrl) {
      // The current time in milliseconds is appended to a fixed prefix, and the same boundary goes
      // to both the header and the body encoder so they match.
      String boundary = "--------velteRa-FormBoundary-"
            + System.currentTimeMillis();
      setHeaderProperty("Content-Type", "multipart/form-data; boundary="
            + boundary);
      doPostMultipart0(strUrl.toString(), boundary);
   }

   private void doPostMTOM(String strUrl, HTTPData.Params p) {
      String boundary = "--------velteRa-FormBoundary-"
            + System.currentTimeMillis();
      parameters = p;
      setHeaderProperty("SOAPAction", "soap");
      setHeaderProperty("Content-Type",
         "multipart/related; type=\"application/xop+xml\"; "
               + "start=\"<rootpart@veryant.com>\"; start-info=\"text/xml\"; "
               + "boundary=" + boundary);
      try {
         doPostMultipart0(strUrl, boundary);
      } finally {
         // The finally clause drops SOAPAction even when the post fails, so later requests on this
         // client do not send it.
         removeLastHeaderProperty("SOAPAction");
      }
   }

   private void doPostMultipart0(String strUrl, String boundary) {
      try {
         connectPost(strUrl.toString());
      } finally {
         removeLastHeaderProperty("Content-Type");
      }
      if (parameters != null) {
         sendPost(parameters.getMultipartParameters(boundary));
         parameters = null;
      }
      doRequest();
   }

   public void doPostMultipart(ICobolVar strUrl, HTTPData.Params p) {
      parameters = p;
      doPostMultipart(strUrl);
   }

   public void doPost(ICobolVar strUrl) {
      connectPost(strUrl.toString());
      if (parameters != null) {
         StringBuffer outParms = new StringBuffer();
         parameters.getUrlencodedParameters(outParms);
         sendPost(outParms.toString());
         parameters = null;
      }
      doRequest();
   }

   public void doGet(String strUrl, HTTPData.Params p) {
      parameters = p;
      doGet(strUrl);
   }

   public void doGet(String strUrl) {
      if (parameters != null) {
         StringBuffer newUrl = new StringBuffer(strUrl);
         // Adds '&' if the URL already has a query, '?' otherwise. Example: "/s?q=1" with (p, "2")
         // becomes "/s?q=1&p=2".
         newUrl.append(strUrl.indexOf('?') >= 0 ? "&" : "?");
         parameters.getUrlencodedParameters(newUrl);
         strUrl = newUrl.toString();
         parameters = null;
      }
      try {
         setConnection(strUrl);
      } catch (Exception ex) {
         throw new VelteraRuntimeException(ex);
      }
      doRequest();
   }

   public void getResponseCode(ICobolVar rc) {
      rc.set(responseCode);
   }

   public void getResponseMessage(ICobolVar rc) {
      if (httpConn != null) {
         try {
            rc.set(httpConn.getResponseMessage());
         } catch (Exception ex) {
            throw new VelteraRuntimeException(ex);
         }
      } else {
         rc.set(new byte[] { ' ' });
      }
   }

   /**
    * Decodes with the charset found by doRequest; with no response it returns an empty string.
    */
   private String getResponseString() {
      if (response != null) {
         if (encoding != null) {
            try {
               return new String(response, 0, response.length, encoding);
            } catch (UnsupportedEncodingException ex) {
               throw new VelteraRuntimeException(ex);
            }
         } else {
            return new String(response, 0, response.length);
         }
      } else {
         return "";
      }
   }

   public void getResponsePlain(ICobolVar res) {
      if (response != null) {
         res.set(getResponseString());
      } else {
         // A one-space byte array stands for an empty result when no response exists.
         res.set(new byte[] { ' ' });
      }
   }

   /**
    * Parses as XML when the response Content-Type contains xml or the default stream setting is
    * xml, otherwise as JSON.
    */
   public void getResponseEx(ICobolVar res) {
      if (response != null) {
         String contentType = httpConn.getHeaderField("Content-Type");
         if ((contentType != null && contentType.contains("xml"))
               || Config.getProperty(".rest.default_stream", "json")
                  .equalsIgnoreCase("xml")) {
            getResponseXML(res);
         } else {
            getResponseJSON(res);
         }
      } else {
         res.set(new byte[] { ' ' });
      }
   }

   /**
    * The encoding argument is passed on only on the XML path.
    */
   public void getResponseEx(ICobolVar res, String encoding) {
      if (response != null) {
         String contentType = httpConn.getHeaderField("Content-Type");
         if ((contentType != null && contentType.contains("xml"))
               || Config.getProperty(".rest.default_stream", "json")
                  .equalsIgnoreCase("xml")) {
            getResponseXML(res, encoding);
         } else {
            getResponseJSON(res);
         }
      } else {
         res.set(new byte[] { ' ' });
      }
   }

   public void getResponseXML(ICobolVar res) {
      if (response != null) {
         XMLStream xml = new XMLStream(res);
         xml.readFromString(getResponseString());
      } else {
         res.set(new byte[] { ' ' });
      }
   }

   public void getResponseXML(ICobolVar res, String encoding) {
      if (response != null) {
         XMLStream xml = new XMLStream(res);
         xml.readFromString(getResponseString(), encoding);
      } else {
         res.set(new byte[] { ' ' });
      }
   }

   public void getResponseJSON(ICobolVar res) {
      if (response != null) {
         JSONStream json = new JSONStream(res);
         json.readFromString(getResponseString());
      } else {
         res.set(new byte[] { ' ' });
      }
   }

   public void getResponseJSON(ICobolVar res, String encoding) {
      if (response != null) {
         JSONStream json = new JSONStream(res);
         json.readFromString(getResponseString(), encoding);
      } else {
         res.set(new byte[] { ' ' });
      }
   }

   /**
    * Writes the last response's raw, undecoded bytes to the file named by the trimmed value.
    */
   public void saveResponseRaw(ICobolVar fileName) {
      FileOutputStream out;
      try {
         out = new FileOutputStream(File.get(fileName.toString().trim()));
         out.write(response, 0, response.length);
         out.close();
      } catch (IOException ex) {
         throw new VelteraRuntimeException(ex);
      }
   }

   /**
    * Reports the method set on the latest connection, so a connection must have been opened first.
    */
   public String getMethod() {
      return httpConn.getRequestMethod();
   }

}
