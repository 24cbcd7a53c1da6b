// Stand-in for the repository server (ERS): request parsing and reply XML writing in the server's wire grammar.
package standin.ers;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** XML helpers: escaping, DRML conversion, the parsed request, and a small element writer. */
final class Xml {

	private Xml() {
	}

	static String attr(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				case '\n': b.append("&#xA;"); break;
				case '\r': b.append("&#xD;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	static String text(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Plain text to a DRML fragment (markup characters escaped). */
	static String drml(String plain) {
		return text(plain);
	}

	/** DRML fragment to plain text: tags dropped, the predefined entities resolved. */
	static String plain(String drml) {
		if (drml == null) {
			return "";
		}
		return drml.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	static Element parse(String xml) throws Exception {
		return builder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	static Element parse(File file) throws Exception {
		return builder().parse(file).getDocumentElement();
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder();
	}

	/** A request: transaction name, params, attachments, credentials. */
	static final class Request {
		String transaction;
		final Map<String, String> params = new LinkedHashMap<>();
		final List<String> attachments = new ArrayList<>();
		String authName;
		String authPassword;
		boolean hasAuth;

		static Request parse(String text) throws Exception {
			Request r = new Request();
			int colon = text.indexOf(':');
			r.transaction = (colon < 0 ? text : text.substring(0, colon)).trim();
			String body = colon < 0 ? "" : text.substring(colon + 1);
			if (!body.isBlank()) {
				for (Element e : Repo.kids(Xml.parse(body))) {
					switch (e.getTagName()) {
						case "AuthenticationInformation":
							r.hasAuth = true;
							for (Element p : Repo.kids(e)) {
								if ("name".equals(p.getAttribute("name"))) {
									r.authName = p.getAttribute("value");
								} else if ("password".equals(p.getAttribute("name"))) {
									r.authPassword = p.getAttribute("value");
								}
							}
							break;
						case "Param":
							if (e.hasAttribute("name")) {
								r.params.put(e.getAttribute("name"), e.getAttribute("value"));
							}
							break;
						case "Attachment":
							r.attachments.add(e.getAttribute("value"));
							break;
						default:
							break;
					}
				}
			}
			return r;
		}

		String param(String name) {
			return params.get(name);
		}

		String param(String name, String dflt) {
			String v = params.get(name);
			return v == null ? dflt : v;
		}

		boolean bool(String name) {
			return Boolean.parseBoolean(params.get(name));
		}

		/** The first attachment whose root element has the given tag, parsed. */
		Element attachment(String tag) throws Exception {
			for (String a : attachments) {
				String t = a.trim();
				if (t.startsWith("<" + tag)) {
					return Xml.parse(t);
				}
			}
			return null;
		}
	}

	/** A tiny element writer. */
	static final class Out {
		final StringBuilder b = new StringBuilder();

		Out open(String tag, String... attrs) {
			start(tag, attrs);
			b.append('>');
			return this;
		}

		Out empty(String tag, String... attrs) {
			start(tag, attrs);
			b.append("/>");
			return this;
		}

		Out element(String tag, String text, String... attrs) {
			start(tag, attrs);
			b.append('>').append(text(text)).append("</").append(tag).append('>');
			return this;
		}

		Out close(String tag) {
			b.append("</").append(tag).append('>');
			return this;
		}

		Out raw(String s) {
			b.append(s);
			return this;
		}

		private void start(String tag, String... attrs) {
			b.append('<').append(tag);
			for (int i = 0; i + 1 < attrs.length; i += 2) {
				if (attrs[i + 1] != null) {
					b.append(' ').append(attrs[i]).append("=\"").append(attr(attrs[i + 1])).append('"');
				}
			}
		}

		@Override
		public String toString() {
			return b.toString();
		}
	}
}
