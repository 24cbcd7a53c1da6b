package com.torlavex.festival.generalservices.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.web.util.UriUtils;

/**
 * URI encoding helpers with the signatures of the older Spring UriUtils (encodeUri was removed
 * from Spring), implemented on the current Spring web utilities. An unknown encoding is reported
 * as {@link UnsupportedEncodingException}.
 */
public class SpringUriUtils {

	/** Splits a URI into scheme (2), authority (4), path (5), query (7) and fragment (9), as RFC 3986 appendix B. */
	private static final Pattern URI_PATTERN = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

	private SpringUriUtils() {
	}

	/**
	 * Encodes each component of the given URI (scheme, authority, path, query and fragment) with
	 * the characters that component allows; a URI without scheme or authority is encoded as a
	 * path, e.g. "urn:a b" gives "urn:a%20b".
	 */
	public static String encodeUri(String uri, String encoding) throws UnsupportedEncodingException {
		Charset charset = toCharset(encoding);
		Matcher matcher = URI_PATTERN.matcher(uri);
		// every part of the pattern is optional, so any string matches
		matcher.matches();
		StringBuilder encoded = new StringBuilder();
		// Group 2 holds the scheme without its colon, and the colon is added back.
		String scheme = matcher.group(2);
		if (null != scheme) {
			encoded.append(UriUtils.encodeScheme(scheme, charset)).append(':');
		}
		String authority = matcher.group(4);
		if (null != authority) {
			encoded.append("//").append(UriUtils.encodeAuthority(authority, charset));
		}
		// Group 5 always takes part in the match, so the path is never null, though it may be
		// empty.
		encoded.append(UriUtils.encodePath(matcher.group(5), charset));
		String query = matcher.group(7);
		// "a?" gives an empty query that is not null, so the "?" is kept.
		if (null != query) {
			encoded.append('?').append(UriUtils.encodeQuery(query, charset));
		}
		String fragment = matcher.group(9);
		if (null != fragment) {
			encoded.append('#').append(UriUtils.encodeFragment(fragment, charset));
		}
		return encoded.toString();
	}

	/**
	 * Encodes the characters that are not allowed in the query part of a URI.
	 */
	public static String encodeQuery(String query, String encoding) throws UnsupportedEncodingException {
		return UriUtils.encodeQuery(query, toCharset(encoding));
	}

	/**
	 * Decodes %xx sequences.
	 *
	 * @throws IllegalArgumentException if a %xx sequence is malformed
	 */
	public static String decode(String source, String encoding) throws UnsupportedEncodingException {
		return UriUtils.decode(source, toCharset(encoding));
	}

	private static Charset toCharset(String encoding) throws UnsupportedEncodingException {
		try {
			// A null encoding is not mapped, because Charset.forName throws
			// IllegalArgumentException for null.
			return Charset.forName(encoding);
		} catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
			// This keeps the checked exception of the old signatures, which callers already
			// handle.
			throw new UnsupportedEncodingException(encoding);
		}
	}
}
