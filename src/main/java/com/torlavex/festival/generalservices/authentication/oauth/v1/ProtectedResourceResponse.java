package com.torlavex.festival.generalservices.authentication.oauth.v1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores the HTTP response data, including the response code and header
 * fields.
 */
public class ProtectedResourceResponse {
	protected static final Logger logger = LogManager
	.getLogger(ProtectedResourceResponse.class);

	private Map<String, List<String>> headerFields;
	private String contentBody = "";
	private int responseCode;
	private String responseMessage;

	/**
	 * Reads the whole body and closes the stream here, so the caller's stream is used up once this
	 * returns.
	 */
	public ProtectedResourceResponse(Header[] headers, InputStream inputStream, int responseCode, String responseMessage) {

		try {
			contentBody = convertStreamToString(inputStream);
		} catch (IOException e) {
			// A read failure is only printed; the body stays the empty string and construction
			// still succeeds.
			e.printStackTrace();
		}

		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.headerFields = addHeaderValues(headers);
	}

	public ProtectedResourceResponse(
			Map<String, List<String>> responseHeaderFields,
			InputStream inputStream, int responseCode, String responseMessage) {

		try {
			contentBody = convertStreamToString(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.headerFields = addHeaderValues(responseHeaderFields);
	}

	/**
	 * Collects the header values and adds the HTTP status code as a
	 * "Status-Code" entry.
	 */
	private Map<String, List<String>> addHeaderValues(Header[] headers) {
		Map<String, List<String>> headerFields = new HashMap<String, List<String>>();
		// A null headers array throws NullPointerException. A repeated header name adds its
		// values to the earlier ones, so every occurrence is kept.
		for(Header header : headers) {
			List<String> values = headerFields.get(header.getName());
			if(values == null) {
				values = new ArrayList<String>();
			}
			HeaderElement[] elements = header.getElements();
			for(HeaderElement element : elements) {
				String value = element.toString();
				if(header.getName().equalsIgnoreCase("content-type")) {
					// Removes the space after semicolons so that callers can compare content types
					// exactly, e.g. "text/html; charset=UTF-8" becomes "text/html;charset=UTF-8".
					value = value.replaceAll("; ", ";"); // normalise the content-type separator
				}
				values.add(value);
			}
			headerFields.put(header.getName(), values);
		}
		List<String> values = new ArrayList<String>();
		values.add(responseCode + "");
		// Added last, so it overwrites any real header that happens to be named "Status-Code".
		headerFields.put("Status-Code", values);
		return headerFields;
	}

	/**
	 * @return the headerFields
	 */
	public Map<String, List<String>> getHeaderFields() {
		return headerFields;
	}

	/**
	 * @return the header fields as text, one per line
	 */
	public String getHeaderValues() {
		StringBuilder buf = new StringBuilder();

		Iterator iterator = headerFields.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();

			buf.append(key + ": ");

			List<String> values = headerFields.get(key);
			for (int i = 0; i < values.size(); i++) {
				if (i>0) {
					buf.append(", ");
				}

				Object obj = values.get(i);

				buf.append(obj);
			}

			buf.append("\n");
		}

		String headers = buf.toString();
		// Relabels a null-keyed status line. A "Status-Code" key is already added, and null keys
		// are dropped from map-based headers, so this rarely matches.
		headers = headers.replaceFirst("null: HTTP", "Status-Code: HTTP");
		return headers;
	}


	private Map<String, List<String>> addHeaderValues(
			Map<String, List<String>> responseHeaderFields)
	{
		Map<String, List<String>> fields = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> headerValuesEntry : responseHeaderFields.entrySet()) {
			String key = headerValuesEntry.getKey();
			// HttpURLConnection-style maps put the status line under a null key; that entry is
			// skipped and replaced by "Status-Code".
			if(key != null) {
				List<String> values = headerValuesEntry.getValue();
				if(key.equalsIgnoreCase("content-type") && values!=null) {
					List<String> modifiedValues = new ArrayList<String>();
					for(String value : values) {
						// Null values are dropped only from content-type lists; other headers keep
						// their lists unchanged, nulls included.
						if(value!=null) {
							value = value.replaceAll("; ", ";"); // normalise the content-type separator
							modifiedValues.add(value);
						}
					}
					values = modifiedValues;
				}
				fields.put(key, values);
			}
		}

		List<String> values = new ArrayList<String>();
		values.add(responseCode + "");
		fields.put("Status-Code", values);
		return fields;
	}

	public String getHeaderValue(String key)
	{
		StringBuilder buf = new StringBuilder();

		// Keys are matched case-sensitively; an unknown key makes values null and throws
		// NullPointerException.
		List<String> values = headerFields.get(key);
		for (String keyValue : values) {

			if (buf.length() > 0) {
				buf.append(", ");
			}

			buf.append(keyValue);
		}

		return buf.toString();
	}

	public String getContentBody() {
		return this.contentBody;
	}

	/**
	 * Read the entire stream looking for the value to return to the caller.
	 * @param is The stream to read in the value as a string.
	 * @return The stream value as a string.
	 * @throws IOException If the stream cannot be read.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine strips the line terminators, so every line, including the last,
					// ends with "\n"; CRLF bodies come back with "\n" only.
					sb.append(line).append("\n"); // add in the new line
				}
			} finally {
				// close the stream
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public String getResponseMessage() {
		return this.responseMessage;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		buf.append("Response Code [");
		buf.append(getToStringValue(responseCode));
		buf.append("]");
		buf.append(", Response Message [");
		buf.append(getToStringValue(responseMessage));
		buf.append("]");

		// add in the content body
		buf.append(", Content [");
		if(contentBody != null && contentBody.length() > 0) {
			buf.append("\n" + contentBody);
		}
		buf.append("]");

		return buf.toString();
	}

	private String getToStringValue(Object text) {
		String value = text == null ? "" : text.toString();
		return value;
	}
}
