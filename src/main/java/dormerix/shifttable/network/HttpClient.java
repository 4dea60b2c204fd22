package dormerix.shifttable.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A HTTP client for HttpUrlConnection.
 * 
 */
public class HttpClient {
	/**
	 * Reading the response message of request.
	 */
	private static String readStream(HttpURLConnection conn) {
		// Returns null on any exception, which callers treat as failure. The InputStream is closed
		// by try-with-resources.
		try (InputStream is = conn.getInputStream()) {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// read() returns -1 at end of stream; it cannot return 0 here because the buffer is
			// never empty.
			while((len = is.read(buffer)) > 0)
				bas.write(buffer, 0, len);
			// Decodes with the platform default charset, not one taken from the response headers.
			String rst = bas.toString();
			bas.close();
			return rst;
		}
		catch(Exception ex) {
			return null;
		}
	}
	/**
	 * Performing the GET method on URL.
	 * @param urlStr URL
	 * @return Instance of HttpResult
	 */
	public static HttpResult get(final String urlStr) {
		// Never returns null; on failure the result holds statusCode -1 and an empty body.
		HttpResult rst = new HttpResult();
		requestGet(rst, urlStr);
		return rst;
	}
	/**
	 * Performing the POST method on URL.
	 * @param urlStr URL.
	 * @param params Paramters that post to server.
	 * @return Instance of HttpResult.
	 */
	public static HttpResult post(final String urlStr, final String params) {
		HttpResult rst = new HttpResult();
		requestPost(rst, urlStr, params);
		return rst;
	}
	/**
	 * Performing GET HTTP request.
	 */
	private static void requestGet(HttpResult rst, String urlStr) {
		try {
			URL url = new URL(urlStr); 
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);//5 sec
			conn.setReadTimeout(10000);//10 sec
			conn.connect();
			int code = conn.getResponseCode();
			// Any non-200 code, including other 2xx codes, ends up as -1, so the actual status
			// code is not kept.
			if(code == HttpURLConnection.HTTP_OK) {
				String output = readStream(conn);
				if(output != null) {
					rst.statusCode = code;
					rst.body = output;
					return;
				}
			}
		}
		catch(Exception x) {}		
		rst.statusCode = -1;
		rst.body = "";
	}
	/**
	 * Performing POST HTTP request.
	 */
	private static void requestPost(HttpResult rst, String urlStr, String paramStr) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// Encoded with the platform default charset. Content-Length counts bytes, not chars:
			// in UTF-8 "é" is 1 char but 2 bytes. The caller must pass an already form-urlencoded
			// string. A null paramStr throws here and is reported as -1.
			byte[] data = paramStr.getBytes();
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", "" + data.length);
			conn.connect();
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			int code = conn.getResponseCode();
		    if(code == HttpURLConnection.HTTP_OK) {
		    	String rb = readStream(conn);
		    	if(rb != null) {
		    		rst.statusCode = code;
					rst.body = rb;
					return;
		    	}
		    }
		}
		catch(Exception e) {}
		finally {
			// Runs on the success return as well as on failure.
			if(conn != null)
				conn.disconnect();
		}
		rst.statusCode = -1;
		rst.body = "";
	}
}
