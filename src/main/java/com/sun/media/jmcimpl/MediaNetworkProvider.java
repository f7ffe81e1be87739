/*
 * Wraps a URL and its URLConnection so media code can set request headers, connect, read status
 * and headers, and open the content as an ImageInputStreamImpl. Either constructor ends in init,
 * which opens the connection and, for HTTP, sets the request method. Later methods branch on the
 * connection type: HTTP gets real status and headers, while file and other connections get fixed
 * defaults. getContentStream stores the stream in data, which isURLCached and getCacheFileURL read
 * for HTTP connections, so it must run before them. seekClone builds a new provider for the same
 * URL with a Range header so reading can resume at an offset.
 */
package com.sun.media.jmcimpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

import sun.net.www.protocol.file.FileURLConnection;

public class MediaNetworkProvider {

	public static void activate() {
		// Passes ImageInputStreamImpl's class object to the native onload.
		onload(ImageInputStreamImpl.class); 
	}
	protected static native void onload(Object ImageInputClassType);
	
	protected  void init(URL _url,String stRequestMethod) 
	            throws java.io.IOException {
		    // url and connection are replaced on each call; openConnection does not connect, so
		    // request headers can still be added before connect.
		    url = _url;
    		connection = url.openConnection();
    		if(connection instanceof HttpURLConnection)
    		 ((HttpURLConnection)connection).setRequestMethod(stRequestMethod);
	}
	
	public MediaNetworkProvider(URL _url,String stRequestMethod) 
			throws java.io.IOException {
		init(_url,stRequestMethod);
	}

	static String FilePrefix1 = "file:/";
	static String FilePrefix2 = "file://";
	static String FilePrefix3 = "file:///";
	static String FilePrefix4 = "file:////";

	public MediaNetworkProvider(String stURL, String stRequestMethod)
								throws java.net.MalformedURLException,
								java.io.IOException {
		// Decoding happens before parsing, so percent escapes such as an escaped '|' become
		// literal characters that the checks below see.
		String decURL = URLDecoder.decode(stURL, "UTF-8");

		// strip "file:///" before a drive letter and turn its '|' into ':'
		if ((!decURL.startsWith(FilePrefix4)) && decURL.startsWith(FilePrefix3)
				&& (decURL.startsWith("|", 9) || decURL.startsWith(":", 9))) {
			decURL = decURL.substring(8).replace("|", ":");
		}

		// a bare drive-letter path such as "C:/..." gets a file prefix
		String ALetterProtocolTest = decURL.substring(1);
		if (ALetterProtocolTest.startsWith(":/") || ALetterProtocolTest.startsWith(":\\"))
			decURL = FilePrefix1 + decURL;

		init(new URL(decURL),stRequestMethod);
	}

    public boolean isFileMoniker() {
		return "file".equals(url.getProtocol());
	}
	public boolean isHttpMoniker() {
		// ftp and jar count here as well, so they also take the cached-stream path in
		// getContentStream.
		return "http".equals(url.getProtocol()) || "https".equals(url.getProtocol())
				|| "ftp".equals(url.getProtocol()) || "jar".equals(url.getProtocol());
	}
	public boolean isSessionRequired() {
		return isHttpMoniker();
	}

	public URL url;
	public URLConnection connection;

	public String getRequestHeaders() {
		// Each request property becomes one "Name: v1, v2\r\n" line, so a non-empty result always
		// ends with CRLF; URLConnection throws IllegalStateException from getRequestProperties
		// once it is connected.
		String headers = "";
		if(null != connection) {
			Map<String, List<String>> map = connection.getRequestProperties();
			Iterator<String> k = map.keySet().iterator ();
			while(k.hasNext ()) {
				String key = k.next();
					headers = headers +  key + ": " + String.join(", ", map.get(key)) + "\r\n";
			}
		}
		return headers;
	}

	public void addRequestHeaders(String addHeaders) {
		if ((null != addHeaders) && connection instanceof HttpURLConnection) {
               // Lines without ": " are skipped, and only the text before any second ": " is kept
               // as the value; non-HTTP connections ignore every header.
               String[] lines = addHeaders.split("\r\n");
               for (String l: lines) {
				   String[] n2v = l.split(": ");
				   if (n2v.length < 2) {
					  continue;
				   }
				   if (n2v[0].startsWith("Range")) {
					  // Any header whose name starts with "Range" turns off caches for this
					  // connection.
					  connection.setUseCaches(false);
				   }
                   ((HttpURLConnection)connection).setRequestProperty(n2v[0], n2v[1]);
               }
		}
	}
	public void connect() throws java.io.IOException {
		if(connection instanceof HttpURLConnection)
		   ((HttpURLConnection)connection).connect();
	}
	public String getHostName(){
		return url.getHost();
	}
	public void disconnect(){
		if(connection instanceof HttpURLConnection)
			((HttpURLConnection)connection).disconnect();
	}
	public int getResponseCode() throws java.io.IOException {
			// Non-HTTP connections report 200, so callers treat them as success.
			return connection instanceof HttpURLConnection
					? ((HttpURLConnection)connection).getResponseCode()
					: 200;
	}
	
	public String getResponse() {
		String response = "";
		if(connection instanceof HttpURLConnection) {
			HttpURLConnection hc = ((HttpURLConnection)connection);
			// Index 0 of HttpURLConnection's header fields is the status line, which has no key,
			// so the key loop starts at 1 and stops at the first null key.
			response = hc.getHeaderField(0);
			for (int n = 1; true; n++) {
				String key = hc.getHeaderFieldKey(n);
				if (null == key)
					break;
				response = response + "\r\n" + key + ": " + hc.getHeaderField(n);
			}
		}
		return response;
	}
	
	public String getRedirectedURL() { 
		// After an HTTP connect that followed redirects, getURL gives the final address rather
		// than the one passed in.
		return null == connection ? url.toString() : connection.getURL().toExternalForm();
	}
	
	public String getContentType() {
		return null == connection ? "" :  connection.getContentType();
	}

    public boolean isURLCached() {
        // For HTTP the answer comes from the stream that getContentStream made, so that call must
        // come first; file connections count as cached and all others do not.
        return connection instanceof HttpURLConnection
               ? ((FileCacheImageInputStreamEx) data).isURLCached()
               : connection instanceof FileURLConnection;
    }

    public String getCacheFileURL() throws IllegalAccessException, URISyntaxException {
		// Returns the HTTP cache file path, the local path of a file URL, or "" for any other
		// connection.
		return connection instanceof HttpURLConnection?
		                ((FileCacheImageInputStreamEx) data).getCacheFile().getPath() :
						connection instanceof FileURLConnection ? (
						    (new File(url.toURI())).getAbsolutePath()
						 ) : "";
	}
	
	public long getContentSize() {
		
		if(null != connection) {
			// Returns -1 when there is no connection or no Content-Length header; a non-numeric
			// header makes parseLong throw NumberFormatException.
			String len = connection.getHeaderField("Content-Length");
			if(null != len)
				return Long.parseLong(len);
		}
		
		return -1;
	}
	ImageInputStreamImpl data;
	
	public ImageInputStreamImpl getContentStream() throws FileNotFoundException, IOException, URISyntaxException  {
		if (isSessionRequired()) {
			// PrivilegedAction.run cannot throw a checked exception, so the IOException is
			// returned out of the privileged block and rethrown here.
			final IOException e = AccessController.doPrivileged(new PrivilegedAction<IOException>() {
				public IOException run() {
					try {
						data = new FileCacheImageInputStreamEx(MediaNetworkProvider.this.connection);
						return null;
					} catch (IOException e) {
						return e;
					}
				}
			});
			if (e != null) {
				throw e;
			}
		} else {
			// Used for file URLs, which are read straight from disk without a cache stream.
			data = new FileImageInputStream(new File(url.toURI()));
		}
		return data;
	}

	/**
	 * Returns a new provider for the same URL that requests bytes from offset to the end. Only
	 * HTTP and JAR connections are supported.
	 */
	public Object seekClone(long offset) throws IOException {
		// JAR connections have no request method, so the copy uses "GET".
		String stRequestMethod = null;
		if(connection instanceof HttpURLConnection)
		 stRequestMethod = ((HttpURLConnection)connection).getRequestMethod();
		else if (connection instanceof JarURLConnection)
		 stRequestMethod = "GET";
		else {
			throw new java.lang.IllegalStateException(
					"connectino is neither HttpURLConnection nor JarURLConnection");
		}

		MediaNetworkProvider copy = new MediaNetworkProvider(url, stRequestMethod);

		String stHeader = getRequestHeaders();
		if(stHeader.length() != 0)
			stHeader = stHeader + "\r\n";

		// Example: offset 1000 gives "Range: bytes=1000-".
		copy.addRequestHeaders(stHeader +"Range: bytes=" + offset + "-");
		return copy;
	}

}
