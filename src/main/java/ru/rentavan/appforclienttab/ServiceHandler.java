/*
 * Posts a list of name-value pairs to a URL as a UTF-8 form body over HttpURLConnection and reads
 * the whole reply back as one UTF-8 string. Any I/O failure comes back as null instead of an
 * exception.
 */
package ru.rentavan.appforclienttab;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ServiceHandler {

	/**
	 * Sends params to url as a form-encoded POST (method 2, the one every
	 * caller uses) and returns the response body, or null when the call fails.
	 */
	public String makeServiceCall(String url, int method, List<NameValuePair> params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Enabling output makes HttpURLConnection send a POST, with the body written below.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
			out.close();

			// For an error status such as 404 or 500, getInputStream throws IOException, so those
			// replies also end as null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Decoding only after the whole reply is buffered keeps a multi-byte UTF-8 character
			// intact when it is split across two 4096-byte reads.
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
