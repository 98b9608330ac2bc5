/*
 * Sends HTTP GET and POST requests built from ICobolVar values and stores the reply for later
 * reads into such variables. Callers first set credentials, header properties and form parameters.
 * A doGet, doPost, doPostEx or doPostMultipart call then runs setConnection, which opens the
 * connection and applies auth and the stored headers, writes any body through sendPost, and lets
 * doRequest record the status, charset and whole body in fields. Response getters decode that
 * stored body as plain text, XML or JSON, or write it raw to a file. Form parameters are consumed
 * by the request that sends them, while headers and credentials stay on the instance.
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
	/**
	 * Connection of the most recent request; setConnection disconnects and replaces it, and the
	 * header, message and method getters read it afterwards, so they reflect the last response
	 * until the next request starts.
	 */
	private HttpURLConnection httpConn = null;
	/**
	 * Form parameters waiting for the next request; each sending method sets this back to null
	 * once they are encoded, so they apply to one request only.
	 */
	private HTTPData.Params parameters = null;
	/**
	 * Raw list of HTTPData.Pair entries copied onto every new connection; setHeaderProperty
	 * removes any case-insensitive match first, so each key appears at most once.
	 */
	private ArrayList headerProperties = null;
	/**
	 * With a password set this is the user name for Basic auth; with password null it is sent as a
	 * Bearer token.
	 */
	private String user = null;
	private String password = null;
	private int responseCode = 0;
	/**
	 * Body of the last response, or an empty array when the server gave no stream; null until a
	 * request completes.
	 */
	private byte[] response = null;
	/**
	 * Charset taken from the last response's Content-Type, defaulting to UTF-8; used to decode the
	 * stored body.
	 */
	private String encoding = null;
	/**
	 * Serialized body of the last structured doPostEx call; plain-text and MTOM posts leave it
	 * unchanged.
	 */
	private String lastRequest = null;
	/**
	 * Opens a fresh connection and applies auth and stored headers to it; since headers are copied
	 * only here, a header property must be stored before this runs to reach the request.
	 */
	private void setConnection(String strUrl) throws MalformedURLException, IOException {
		String lcu = strUrl.toLowerCase();
		if (lcu.startsWith("https://")) {
			// For HTTPS, a configured trust store becomes the JVM-wide trustStore system property
			// unless it is empty or "*"; the store password is set only together with a store.
			String prop = Config.getProperty(".net.ssl.trust_store", null);
			if (prop != null && prop.length() > 0 && !"*".equals(prop)) {
				System.setProperty("javax.net.ssl.trustStore", prop);
				prop = Config.getProperty(".net.ssl.trust_store_password", null);
				if (prop != null)
					System.setProperty("javax.net.ssl.trustStorePassword", prop);
			}
		} else if (! strUrl.toLowerCase().startsWith("http://")) {
			strUrl = "http://" + strUrl;
		}
		URL url = new URL(strUrl);
		// Drops the previous connection so the instance holds one open connection at a time.
		if (this.httpConn != null) {
			this.httpConn.disconnect();
			this.httpConn = null;
		}
		this.httpConn = (HttpURLConnection)url.openConnection();
		if (this.user != null) {
			String auth = null;
			if (this.password != null) {
				// Basic credentials are the Base64 of "user:password" taken in the platform
				// default charset.
				auth = "Basic " + new String(Base64.encode((this.user + ":" + this.password).getBytes()));
			} else {
				auth = "Bearer " + this.user;
			}
			httpConn.setRequestProperty("Authorization", auth);
		}
		if (this.headerProperties != null) {
			int num = headerProperties.size();
			for (int i = 0; i < num; i++) {
				HTTPData.Pair cp = (HTTPData.Pair)headerProperties.get(i);
				this.httpConn.setRequestProperty(cp.key, cp.value);
			}
		}
	}

	/**
	 * Writes a byte body to the connection; getOutputStream is what first contacts the server, so
	 * a TLS handshake failure surfaces here.
	 */
	private void sendPost(HTTPData.ByteBuilder outContent) {
		OutputStream out;
		try {
			out = this.httpConn.getOutputStream();
		} catch (SSLHandshakeException ex) {
			// try ignoring certificates
			if (! (this.httpConn instanceof HttpsURLConnection) || ! Config.getProperty("veltera.http.ignore_certificates", false)) {
				throw new VelteraRuntimeException(ex);
			}
			HttpsURLConnection httpsConn = (HttpsURLConnection)this.httpConn;
			// This trust manager performs no checks, so once it is installed the second
			// getOutputStream call accepts any server certificate.
			X509TrustManager easyTrustManager = new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}
				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
			};
			TrustManager[] trustAllCerts = new TrustManager[]{easyTrustManager};
			try {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustAllCerts, null);
				httpsConn.setSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				// If building the SSL context fails, the error is only printed, and the retry
				// below still runs with the connection's existing socket factory.
				e.printStackTrace();
			}
			try {
				out = this.httpConn.getOutputStream();
			} catch (Exception ex2) {
				throw new VelteraRuntimeException(ex2);
			}
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
		try {
			out.write(outContent.getBytes(), 0, outContent.length());
			out.flush();
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
	}

	/**
	 * Same as the byte version, but always encodes the text as UTF-8 whatever charset the stored
	 * Content-Type names, and has no certificate fallback.
	 */
	private void sendPost(String outContent) {
		OutputStream out;
		try {
			out = this.httpConn.getOutputStream();
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
		try {
			byte[] content = outContent.getBytes("UTF-8");
			out.write(content, 0, content.length);
			out.flush();
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
	}

	/**
	 * Prepares a POST connection; setDoOutput must be true before sendPost can obtain the output
	 * stream.
	 */
	private void connectPost(String strUrl) {
		try {
			setConnection(strUrl);
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
		try {
			this.httpConn.setRequestMethod("POST");
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
		this.httpConn.setDoOutput(true);
		this.httpConn.setDoInput(true);
	}

	/**
	 * Sends the request, since getResponseCode connects if no body was written, then reads the
	 * status, charset and whole body into fields.
	 */
	private void doRequest() {
		try {
			this.responseCode = this.httpConn.getResponseCode();
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
		// get encoding 
		this.encoding = "UTF-8";
		// Header indexes are scanned until getHeaderField returns null; a later Content-Type
		// header overrides an earlier one.
		for (int i = 0; ; i++) {
			String val = this.httpConn.getHeaderField(i);
			if (val == null)
				break;
			String key = this.httpConn.getHeaderFieldKey(i);
			if ("Content-Type".equalsIgnoreCase(key)) {
				// The charset runs from after "charset=" up to a space or semicolon, e.g.
				// "text/xml; charset=ISO-8859-1; x=y" yields "ISO-8859-1"; without "charset=" the
				// UTF-8 default stays.
				int idx = val.indexOf("charset=");
				if (idx >= 0) {
					this.encoding = "";
					for (int j = idx + 8; j < val.length(); j++) {
						char c = val.charAt(j);
						if (c == ' ' || c == ';')
							break;
						this.encoding += c;
					}
				}
			}
		}
		InputStream isr;
		try {
			this.response = null;
			// Status 400 and above is read from the error stream, so error bodies are kept instead
			// of getInputStream throwing.
			if (responseCode >= 400) {
				isr = this.httpConn.getErrorStream();
			} else {
				isr = this.httpConn.getInputStream();
			}
			byte[] newb;
			int rc;
			byte[] buffer = new byte[8192]; 
			if (isr != null) {
				for (; ; ) {
					// A first read that fills the buffer keeps that array itself and allocates a
					// fresh buffer; later reads grow the response by copying, e.g. reads of 8192
					// then 100 bytes give an 8292-byte array.
					rc = isr.read(buffer, 0, buffer.length);
					if (rc < 0)
						break;
					if (this.response == null) {
						if (rc == buffer.length) {
							this.response = buffer;
							buffer = new byte[buffer.length];
						} else {
							newb = new byte[rc];
							System.arraycopy(buffer, 0, newb, 0, rc);
							this.response = newb;
						}
					} else {
						newb = new byte[this.response.length + rc];
						System.arraycopy(this.response, 0, newb, 0, this.response.length);
						System.arraycopy(buffer, 0, newb, this.response.length, rc);
						this.response = newb;
					}
				}
			} else {
				// A null stream leaves an empty, not null, response, so the plain getter returns
				// an empty string rather than a space.
				this.response = new byte[0]; 
			}
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
	}

	public void setAuth(ICobolVar usr, ICobolVar pwd) {
		// The fields' trailing padding is no part of the credentials.
		this.user = usr.toString().trim();
		this.password = pwd.toString().trim();
	}
	
	/**
	 * Token form: clearing the password makes setConnection send "Bearer" plus the token, which,
	 * unlike the two-argument form, is not trimmed.
	 */
	public void setAuth(ICobolVar tok) {
		this.user = tok.toString();
		this.password = null;
	}
	
	/**
	 * Replaces any header with the same name, compared case-insensitively, and appends the new
	 * pair at the end of the list.
	 */
	private void setHeaderProperty(String key, String value) {
		if (this.headerProperties == null) {
			this.headerProperties = new ArrayList();
		}
		removeHeaderProperty(key);
		this.headerProperties.add(new HTTPData.Pair(key, value));
	}

	private void removeHeaderProperty(String key) {
		if (this.headerProperties != null) {
			// Iterates backwards so that removals do not shift the indexes still to visit.
			for (int i = this.headerProperties.size() - 1; i >= 0; i--) {
				if (((HTTPData.Pair)this.headerProperties.get(i)).key.equalsIgnoreCase(key))
					this.headerProperties.remove(i);
			}
		}
	}

	public void setHeaderProperty(ICobolVar key, ICobolVar value) {
		setHeaderProperty(key.toString().trim(), value.toString().trim());
	}

	/**
	 * Copies a header of the last response into value, or blank when it is absent; with no
	 * connection yet, value is left untouched.
	 */
	public void getHeaderProperty(ICobolVar key, ICobolVar value) {
		if (this.httpConn != null) {
			String prop = this.httpConn.getHeaderField(key.toString().trim());
			if (prop != null) {
				value.set(this.httpConn.getHeaderField(key.toString().trim()));
			} else {
				value.set("");
			}
		}
	}

	/**
	 * Parameters accumulate across calls until a request consumes them.
	 */
	public void setParameter(ICobolVar name, ICobolVar value) {
		if (this.parameters == null) {
			this.parameters = new HTTPData.Params();
		}
		this.parameters.add(name, value);
	}

	/**
	 * The content type comes from .rest.default_stream: "xml" in any case gives application/xml,
	 * and anything else gives application/json.
	 */
	public void doPostEx(ICobolVar strUrl, ICobolVar content) {
		ICobolVar type;
		if (Config.getProperty(".rest.default_stream", "json").equalsIgnoreCase("xml")) {
			type = Factory.getStrLiteral("application/xml");
		} else {
			type = Factory.getStrLiteral("application/json");
		}
		doPostEx(strUrl, type, content);
	}
	
	/**
	 * Variables without XML attributes are posted as trimmed text; the others are serialized as
	 * JSON when the type contains "/json", otherwise as XML.
	 */
	public void doPostEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		String contentType = type.toString().trim();
		XMLStream stream;

		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectPost(strUrl.toString().trim());
			sendPost(content.toString().trim());
		} else {
			if (contentType.contains("/json")) {
				stream = new JSONStream(content);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			// JSON output never takes the MTOM route; XML takes it only when serialization
			// collected MTOM attachments.
			if (stream instanceof JSONStream || mtomItems.isEmpty()) {
				setHeaderProperty("Content-Type", contentType);
				connectPost(strUrl.toString().trim());
				sendPost(sb.toString());
				lastRequest = sb.toString();
			} else {
				// handle MTOM
				HTTPData.Params p = new HTTPData.Params();
				// The envelope part carries the Content-ID that the start parameter set by
				// doPostMTOM points to; each attachment uses its map key as its name and, in angle
				// brackets, as its Content-ID.
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(), "<rootpart@mtom.example>", 0));
				for (String key : mtomItems.keySet()) {
					HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<"+key+">", 2);
					ICobolVar val = mtomItems.get(key);
					mpfile.contents = val.getBytes();
					p.list.add(mpfile);
				}
				// doPostMTOM runs doRequest itself, which is why the return skips the call below.
				doPostMTOM(strUrl.toString(), p);
				return;
			}
		}
		doRequest();
	}

	/**
	 * Same flow as the three-argument form, except that the JSON serializer also receives
	 * hasDummyRoot.
	 */
	public void doPostEx(ICobolVar strUrl, ICobolVar type, ICobolVar content, ICobolVar hasDummyRoot) {
		String contentType = type.toString().trim();
		XMLStream stream;

		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectPost(strUrl.toString().trim());
			sendPost(content.toString().trim());
		} else {
			if (contentType.contains("/json")) {
				stream = new JSONStream(content, hasDummyRoot);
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
				lastRequest = sb.toString();
			} else {
				// handle MTOM
				HTTPData.Params p = new HTTPData.Params();
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(), "<rootpart@mtom.example>", 0));
				for (String key : mtomItems.keySet()) {
					HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<"+key+">", 2);
					ICobolVar val = mtomItems.get(key);
					mpfile.contents = val.getBytes();
					p.list.add(mpfile);
				}
				doPostMTOM(strUrl.toString(), p);
				return;
			}
		}
		doRequest();
	}

	public void doPost(ICobolVar strUrl, HTTPData.Params p) {
		this.parameters = p;
		doPost(strUrl);
	}

	public void doPostMultipart(ICobolVar strUrl) {
		// The boundary includes the current time in milliseconds, so requests made in different
		// milliseconds get different boundaries.
		String boundary = "--------velteRa-FormBoundary-" + System.currentTimeMillis();
		setHeaderProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		doPostMultipart0(strUrl.toString(), boundary);
	}

	/**
	 * Posts a multipart/related body whose start part is the XML envelope; SOAPAction is removed
	 * in finally, so it stays off later requests even when the post throws.
	 */
	private void doPostMTOM(String strUrl, HTTPData.Params p) {
		String boundary = "--------velteRa-FormBoundary-" + System.currentTimeMillis();
		this.parameters = p;
		setHeaderProperty("SOAPAction", "soap");
		setHeaderProperty("Content-Type", "multipart/related; type=\"application/xop+xml\"; "
				+ "start=\"<rootpart@mtom.example>\"; start-info=\"text/xml\"; boundary=" + boundary);
		try {
			doPostMultipart0(strUrl, boundary);
		} finally {
			removeHeaderProperty("SOAPAction");
		}
	}
	
	/**
	 * Headers are copied during connectPost, so removing Content-Type afterwards still sends it
	 * now but keeps the boundary-specific value off later requests.
	 */
	private void doPostMultipart0(String strUrl, String boundary) {
		connectPost(strUrl);
		removeHeaderProperty("Content-Type");
		if (this.parameters != null) {
			// With no parameters nothing is written, and the request goes out when doRequest reads
			// the status.
			sendPost(this.parameters.getMultipartParameters(boundary));
			this.parameters = null;
		}
		doRequest();
	}

	public void doPostMultipart(ICobolVar strUrl, HTTPData.Params p) {
		this.parameters = p;
		doPostMultipart(strUrl);
	}

	/**
	 * Posts the pending parameters url-encoded; unlike doPostEx, this form does not trim the URL.
	 */
	public void doPost(ICobolVar strUrl) {
		connectPost(strUrl.toString());
		if (this.parameters != null) {
			StringBuffer outParms = new StringBuffer();
			this.parameters.getUrlencodedParameters(outParms);
			sendPost(outParms.toString());
			this.parameters = null;
		}
		doRequest();
	}

	public void doGet(String strUrl, HTTPData.Params p) {
		this.parameters = p;
		doGet(strUrl);
	}
	
	public void doGet(String strUrl) {
		if (this.parameters != null) {
			StringBuffer newUrl = new StringBuffer(strUrl);
			// Joins the encoded parameters to any existing query, e.g. "/a?x=1" gets "&" and "/a"
			// gets "?".
			newUrl.append(strUrl.indexOf('?') >= 0 ? "&" : "?");
			this.parameters.getUrlencodedParameters(newUrl);
			strUrl = newUrl.toString();
			this.parameters = null;
		}
		try {
		setConnection(strUrl);
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
		doRequest();
	}

	/**
	 * Reports 0 until the first request completes.
	 */
	public void getResponseCode(ICobolVar rc) {
		rc.set(this.responseCode);
	}
	
	public void getResponseMessage(ICobolVar message) {
		if (this.httpConn != null) {
			try {
				message.set(this.httpConn.getResponseMessage());
			} catch (Exception ex) {
				throw new VelteraRuntimeException(ex);
			}
		} else {
			// Without a connection the target gets a single space, the same filler the other
			// getters use when there is no data.
			message.set(new byte[]{' '});
		}
	}
	
	private String getResponseString() {
	    return getResponseString(this.response);
	}

	/**
	 * encoding is null only before any doRequest has run, in which case the platform default
	 * charset decodes.
	 */
	private String getResponseString(byte[] rsp) {
		if (rsp != null) {
		    if (this.encoding != null) {
		        try {
                    return new String(rsp, 0, rsp.length, this.encoding);
                } catch (UnsupportedEncodingException ex) {
                    throw new VelteraRuntimeException(ex);
                }
            } else {
                return new String(rsp, 0, rsp.length);
            }
		} else {
		    return "";
		}
	}
	
	public void getResponsePlain(ICobolVar res) {
		if (this.response != null) {
			res.set(getResponseString());
		} else {
			res.set(new byte[]{' '});
		}
	}
	
	public void getRequestPlain(ICobolVar res) {
		if (lastRequest != null) {
			res.set(lastRequest);
		} else {
			res.set(new byte[]{' '});
		}
	}

	public void getResponseEx(ICobolVar res) {
		getResponseEx(res, null);
	}
	
	/**
	 * For a multipart response, the part chosen by the start parameter becomes the body to parse;
	 * the body is then parsed as XML or JSON according to its Content-Type.
	 */
	public void getResponseEx(ICobolVar res, String encoding) {
		if (this.response != null) {
            
            String contentType = this.httpConn.getHeaderField("Content-Type");
            if (contentType == null)
                contentType = ""; // a response without a Content-Type is read as the default stream
            byte[] rsp = this.response;
            
            //MULTIPART TEST
            if (contentType.startsWith("multipart")) {
                // Extracts the start Content-ID and builds the opening marker "--boundary" plus
                // CRLF and the closing marker "--boundary--".
                String[] args = RtsUtil.parseArguments(contentType, ";");
                String start = null;
                byte[] boundaryStart = null;
                byte[] boundaryEnd = null;
                for (String arg : args) {
                    arg = arg.trim();
                    String arglc = arg.toLowerCase();
                    if (arglc.startsWith("start=")) {
                        start = arg.substring(6);
                    } else if (arglc.startsWith("boundary=")) {
                        // "--" + boundary CRLF
                        boundaryStart = ("--" + arg.substring(9) + "\r\n").getBytes();
                        boundaryEnd = ("--" + arg.substring(9) + "--").getBytes();
                    }
                }
                if (boundaryStart != null) {
                    byte[] crlf = new byte[] {'\r', '\n'};
                    int fromIdx = 0;
                    part_loop:
                    for (; ; ) {
                        // Each part spans from after an opening marker to the next opening marker
                        // or the closing marker, whichever comes first; fromIdx then moves to that
                        // end, so the next pass finds the following part.
                        int startIdx = RtsUtil.indexOf(this.response, boundaryStart, fromIdx);
                        if (startIdx < 0)
                            break;
                        int endIdx = RtsUtil.indexOf(this.response, boundaryEnd, startIdx + boundaryStart.length);
                        if (endIdx < 0)
                            break;
                        int nextIdx = RtsUtil.indexOf(this.response, boundaryStart, startIdx + boundaryStart.length);
                        if (nextIdx >= 0 && nextIdx < endIdx)
                            endIdx = nextIdx;
                        fromIdx = endIdx;
                        byte[] part = new byte[endIdx - startIdx - boundaryStart.length];
                        System.arraycopy(this.response, startIdx + boundaryStart.length, part, 0, part.length);
                        
                        String partContentID = null;
                        String partContentType = null;
                        byte[] partBody = null;

                        headers_loop:
                        for (int lineStartIdx = 0; ;) {
                            int lineEndIdx = RtsUtil.indexOf(part, crlf, lineStartIdx);
                            if (lineEndIdx < 0) {
                                break headers_loop;
                            }
                            if (lineEndIdx == lineStartIdx) {
                                lineEndIdx = part.length - crlf.length;
                                // A body of zero bytes leaves partBody null, so that part is
                                // skipped.
                                if (lineEndIdx <= lineStartIdx + crlf.length) {
                                    break headers_loop;
                                }
                                partBody = new byte[lineEndIdx - lineStartIdx - crlf.length];
                                System.arraycopy(part, lineStartIdx + crlf.length, partBody, 0, partBody.length);
                                break headers_loop;
                            } else {
                                String line = new String(part, lineStartIdx, lineEndIdx - lineStartIdx);
                                String linelc = line.toLowerCase();
                                // Header names match case-insensitively but must be followed by
                                // exactly one space; the value is kept as-is, so a Content-ID is
                                // compared with start including any angle brackets.
                                if (linelc.startsWith("content-id: ")) {
                                    partContentID = line.substring(12);
                                } else if (linelc.startsWith("content-type: ")) {
                                    partContentType = line.substring(14);
                                }
                            }
                            lineStartIdx = lineEndIdx + crlf.length;
                        }
                        if (partBody != null) {
                            // The first part with a body is taken when no start was given or the
                            // part has no Content-ID; otherwise only an exact Content-ID match is
                            // taken.
                            if (partContentID == null  
                                    || start == null
                                    || partContentID.equals(start)) {
                                // we found the wanted content ID: use it
                                rsp = partBody;
                                if (partContentType != null)
                                    contentType = partContentType;
                                break part_loop;
                            } 
                        } 
                    }
                } 
            }
            
            // XML is chosen when the part or response type mentions xml, or when the default
            // stream is configured as xml; anything else, including a missing type, is parsed as
            // JSON.
            if (contentType.contains("xml") || Config.getProperty(".rest.default_stream", "json").equalsIgnoreCase("xml"))
                getResponseXML(rsp, res, encoding);
            else
                getResponseJSON(rsp, res, encoding);
            
        } else {
			res.set(new byte[]{' '});
		}
	}
    
    public void getResponseXML(ICobolVar res) {
        getResponseXML(this.response, res, null);
    } 
    
    public void getResponseXML(ICobolVar res, String encoding) {
        getResponseXML(this.response, res, encoding);
    }
	
    /**
     * The bytes are decoded with the response charset first; an explicit encoding, when given, is
     * also passed on to the XML reader.
     */
    private void getResponseXML(byte[] rsp, ICobolVar res, String encoding) {
        if (rsp != null) {
            XMLStream xml = new XMLStream(res);
            String respStr = getResponseString(rsp);
            if (encoding != null) {
                xml.readFromString(respStr, encoding);
            } else {
                xml.readFromString(respStr);
            }
        } else {
            res.set(new byte[]{' '});
        }
    }

    public void getResponseJSON(ICobolVar res) {
        getResponseJSON(this.response, res, null);
    } 
    
    public void getResponseJSON(ICobolVar res, String encoding) {
        getResponseJSON(this.response, res, encoding);
    }
    
    /**
     * Mirrors the XML reader: the body is decoded with the response charset, and an explicit
     * encoding is passed to the JSON reader.
     */
    private void getResponseJSON(byte[] rsp, ICobolVar res, String encoding) {
        if (rsp != null) {
            JSONStream json = new JSONStream(res);
            String respStr = getResponseString(rsp);
            if (encoding != null) {
                json.readFromString(respStr, encoding);
            } else {
                json.readFromString(respStr);
            }
        } else {
            res.set(new byte[]{' '});
        }
    }

    /**
     * Writes the raw, undecoded bytes of the last response to the named file, with the name
     * trimmed.
     */
    public void saveResponseRaw(ICobolVar fileName) {
		try {
			FileOutputStream out = new FileOutputStream(File.get(fileName.toString().trim()));
			out.write(this.response, 0, this.response.length);
			out.close();
		} catch (IOException ex) {
			throw new VelteraRuntimeException(ex);
		}
	}	

	public String getMethod() {
		return httpConn.getRequestMethod();
	}

}
