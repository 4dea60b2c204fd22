package dormerix.shifttable.network;

/**
 * 
 * HttpResult is the result of performing a HttpClient.post/HttpClient.get method.
 *
 */
public class HttpResult {
	/**
	 * HTTP response body.
	 */
	public String body;
	
	/**
	 * HTTP status code, or -1 on failure.
	 */
	public int statusCode;
}
