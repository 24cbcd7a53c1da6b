// Stand-in for the repository server (ERS): its in-memory repository, type system and seed loading.
package standin.ers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The repository: containers (database, projects, folders, modules), objects, links, baselines, users, locks. */
final class Repo {

	final String db;
	final String repositoryId;
	String databaseName = "Stand-in Database";

	/** Attribute types by id, definitions by id, kinds by id (global type system). */
	final Map<Integer, AttrType> types = new LinkedHashMap<>();
	final Map<Integer, AttrDef> defs = new LinkedHashMap<>();
	final Map<Integer, Kind> kinds = new LinkedHashMap<>();

	final Map<Integer, Container> containers = new TreeMap<>();
	final Container root;
	final Map<String, User> users = new LinkedHashMap<>();
	/** OAuth consumers known to the repository: consumer key to shared secret (seeded, and AddOSLCConsumer). */
	final Map<String, String> oauthConsumers = new LinkedHashMap<>();
	final List<Link> links = new ArrayList<>();
	/** Seeded friends (partner servers) as written in the seed; GetOSLCConfiguration lists them. */
	final List<Element> friends = new ArrayList<>();
	/** Seeded global configuration servers (title, configuration picker URL); GetOSLCConfiguration lists them. */
	final Map<String, String> gcServers = new LinkedHashMap<>();
	/** Seeded DXL services (name, description); GetOSLCConfiguration lists them, RunDXLOSLCService runs them. */
	final Map<String, String> dxlServices = new LinkedHashMap<>();
	final Map<String, Lock> locks = new LinkedHashMap<>();
	/** Attachment content (pictures, OLE objects) by object key and source name: "objKey src". */
	final Map<String, byte[]> attachments = new LinkedHashMap<>();
	/** Each attachment's MIME type (seed {@code type}), by the same key. */
	final Map<String, String> attachmentTypes = new LinkedHashMap<>();
	int linkModuleId = 9;
	String linkModuleName = "DOORS Links";
	int nextContainerId = 1;
	int lockCounter = 0;
	long sequence = 0x20;
	long changeCounter = 0;

	// fixed attribute type / definition / kind ids
	static final int T_TEXT = 1, T_STRING = 2, T_INTEGER = 3, T_DATE = 4, T_USER = 5, T_BOOLEAN = 6, T_REAL = 7;
	static final int D_HEADING = 1, D_TEXT = 2, D_PARA = 3, D_NAME = 4, D_MOD_ON = 5, D_MOD_BY = 6, D_CRE_ON = 7,
			D_CRE_BY = 8, D_DESC = 9, D_MOD_TIME = 10;
	/** A module's identifier prefix (read for the app's identifier column); an id apart from the seed's attributes (11 on). */
	static final int D_PREFIX = 0x80;
	/** An object's absolute number (read for the app's identifier and short title); written from the object, never set. */
	static final int D_ABS = 0x81;
	static final int K_DATABASE = 1, K_FOLDER = 2, K_PROJECT = 3, K_DOCUMENT = 4, K_BASELINE = 5, K_OBJECT = 6,
			K_LINK = 7;

	Repo(String db) {
		this.db = db;
		this.repositoryId = "ers-" + db;
		types.put(T_TEXT, new AttrType(T_TEXT, "Text", "TEXT"));
		types.put(T_STRING, new AttrType(T_STRING, "String", "STRING"));
		types.put(T_INTEGER, new AttrType(T_INTEGER, "Integer", "NUMBER"));
		types.put(T_DATE, new AttrType(T_DATE, "Date", "DATE-TIME"));
		types.put(T_USER, new AttrType(T_USER, "User", "USERNAME"));
		types.put(T_BOOLEAN, new AttrType(T_BOOLEAN, "Boolean", "BOOLEAN"));
		types.put(T_REAL, new AttrType(T_REAL, "Real", "DECIMAL"));
		def(D_HEADING, "_HeadingText", T_TEXT, false);
		def(D_TEXT, "_RequirementText", T_TEXT, false);
		def(D_PARA, "_Paragraph Number", T_STRING, true);
		def(D_NAME, "Name", T_STRING, false);
		def(D_MOD_ON, "_Modified On", T_DATE, true);
		def(D_MOD_BY, "_Modified By", T_USER, true);
		def(D_CRE_ON, "_Created On", T_DATE, true);
		def(D_CRE_BY, "_Created By", T_USER, true);
		def(D_DESC, "Description", T_TEXT, false);
		def(D_MOD_TIME, "Last Modified Time", T_DATE, true);
		def(D_PREFIX, "Prefix", T_STRING, false);
		def(D_ABS, "Absolute Number", T_INTEGER, true);
		kind(K_DATABASE, "Database", "_Database", D_NAME, D_NAME, D_DESC);
		kind(K_FOLDER, "Folder", "_Folder", D_NAME, D_NAME, D_DESC);
		kind(K_PROJECT, "Project", "_Project", D_NAME, D_NAME, D_DESC);
		kind(K_DOCUMENT, "Document", "_Document", D_NAME, D_NAME, D_DESC, D_CRE_BY, D_CRE_ON, D_MOD_BY, D_MOD_ON, D_MOD_TIME,
				D_PREFIX);
		kind(K_BASELINE, "Baseline", "Baseline", D_NAME, D_NAME, D_DESC, D_MOD_TIME, D_PREFIX);
		kind(K_OBJECT, "Object", "Object", D_HEADING, D_HEADING, D_TEXT, D_PARA, D_CRE_BY, D_CRE_ON, D_MOD_BY, D_MOD_ON,
				D_MOD_TIME, D_ABS);
		kind(K_LINK, "Link", "_Link", D_NAME, D_NAME);
		root = new Container(0, "database", databaseName, null);
	}

	private void def(int id, String name, int type, boolean systemMaintained) {
		defs.put(id, new AttrDef(id, name, type, systemMaintained));
	}

	private void kind(int id, String name, String tag, int primary, int... defIds) {
		Kind k = new Kind(id, name, tag, primary);
		for (int d : defIds) {
			k.defs.add(d);
		}
		kinds.put(id, k);
	}

	// ---------------------------------------------------------------- identifiers

	static String hex8(long v) {
		return String.format("%08x", v);
	}

	/*
	 * GUIDs go out versioned (":ff" + 8 hex digits), as the app's parsers expect: they read the version of every
	 * GUID they are told about. Objects and containers carry the number of their last change; the rest is 0.
	 */
	static String v(String guid, long version) {
		return guid + ":ff" + hex8(version);
	}

	String dbGuid() {
		return v("AB:" + db + ":01:0100000000", root.version);
	}

	String typeGuid(int id) {
		return v("AB:" + db + ":1b:1b" + hex8(id), 0);
	}

	String defGuid(int id) {
		return v("AB:" + db + ":19:19" + hex8(id), 0);
	}

	String kindGuid(int id) {
		return v("AB:" + db + ":1c:1c" + hex8(id), 0);
	}

	String containerGuid(Container c) {
		if (c.type.equals("database")) {
			return dbGuid();
		}
		return v("AB:" + db + (c.isModule() ? ":21:21" : ":1f:1f") + hex8(c.id) + ":28ffffffff", c.version);
	}

	/** An object's GUID without version: the key of its lock. */
	String objKey(Container m, int abs) {
		return "AB:" + db + ":23:21" + hex8(m.id) + ":28" + hex8(abs);
	}

	String objGuid(Container m, int abs, Baseline b) {
		Obj o = (b == null ? m.objects : b.objects).get(abs);
		return v(objKey(m, abs) + (b == null ? "" : ":2a" + hex8(b.index)), o == null || b != null ? 0 : o.version);
	}

	String viewGuid(Container m, int viewId) {
		return v("AB:" + db + ":1a:1a" + hex8(viewId) + ":21" + hex8(m.id), 0);
	}

	String baselineGuid(Container m, Baseline b) {
		return v("AB:" + db + ":2a:21" + hex8(m.id) + ":2a" + hex8(b.index), 0);
	}

	String linkModuleGuid() {
		return v("AB:" + db + ":22:22" + hex8(linkModuleId), 0);
	}

	/** Marks a change: the next change number goes into the versions of the objects and containers given. */
	void changed(Object... nodes) {
		long n = ++changeCounter;
		for (Object x : nodes) {
			if (x instanceof Obj) {
				((Obj) x).version = n;
			} else if (x instanceof Container) {
				((Container) x).version = n;
			}
		}
	}

	/** The object part of a resource URN, in the app's URN layout (ErsUrn): "1-db-TYPE-fields". */
	String urnObjectId(Container c, Obj o, Baseline b) {
		String p = "1-" + db + "-";
		if (o != null) {
			return b == null ? p + "O-" + o.abs + "-" + hex8(c.id) : p + "V-" + o.abs + "-" + hex8(c.id) + "-" + hex8(b.index);
		}
		if (b != null) {
			return p + "B-" + hex8(c.id) + "-" + hex8(b.index);
		}
		switch (c.type) {
			case "database": return p + "A";
			case "project": return p + "P-" + hex8(c.id);
			case "folder": return p + "F-" + hex8(c.id);
			default: return p + "M-" + hex8(c.id);
		}
	}

	String urn(Container c, Obj o, Baseline b) {
		return "urn:rational:" + repositoryId + ":" + urnObjectId(c, o, b);
	}

	/** Parsed GUID: type and fields (version dropped, fields sorted). */
	static final class Guid {
		String db;
		String type;
		final TreeMap<String, String> fields = new TreeMap<>();

		static Guid parse(String s) {
			if (s == null) {
				return null;
			}
			String[] parts = s.trim().split(":");
			if (parts.length < 3 || !"AB".equals(parts[0])) {
				return null;
			}
			Guid g = new Guid();
			g.db = parts[1];
			g.type = parts[2];
			for (int i = 3; i < parts.length; i++) {
				String p = parts[i].trim();
				if (p.length() < 2 || p.startsWith("ff")) {
					continue;
				}
				g.fields.put(p.substring(0, 2), p.substring(2));
			}
			return g;
		}

		int num(String field) {
			String v = fields.get(field);
			if (v == null || v.isEmpty()) {
				return -1;
			}
			try {
				return (int) Long.parseLong(v, 16);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	// ---------------------------------------------------------------- lookups

	/** What a GUID names, resolved against the repository. */
	static final class Target {
		Container container; // database, project, folder or module
		Obj obj; // object (live or in baseline)
		Baseline baseline; // baseline document or object in baseline
		View view;
		Link link;
	}

	Target resolve(String guidText) {
		Guid g = Guid.parse(guidText);
		if (g == null || !db.equalsIgnoreCase(g.db)) {
			return null;
		}
		Target t = new Target();
		switch (g.type) {
			case "01":
				t.container = root;
				return t;
			case "1f":
			case "21":
			case "40": {
				int id = g.num(g.type);
				if (g.type.equals("21") && g.num("21") < 0) {
					return null;
				}
				Container c = containers.get(id);
				if (c == null || (g.type.equals("1f") && c.isModule()) || (g.type.equals("21") && !c.isModule())) {
					return null;
				}
				t.container = c;
				return t;
			}
			case "23": {
				Container m = containers.get(g.num("21"));
				if (m == null || !m.isModule()) {
					return null;
				}
				t.container = m;
				Map<Integer, Obj> objs = m.objects;
				if (g.fields.containsKey("2a")) {
					t.baseline = m.baseline(g.num("2a"));
					if (t.baseline == null) {
						return null;
					}
					objs = t.baseline.objects;
				}
				t.obj = objs.get(g.num("28"));
				return t.obj == null ? null : t;
			}
			case "2a": {
				Container m = containers.get(g.num("21"));
				if (m == null || !m.isModule()) {
					return null;
				}
				t.container = m;
				t.baseline = m.baseline(g.num("2a"));
				return t.baseline == null ? null : t;
			}
			case "1a": {
				Container m = containers.get(g.num("21"));
				if (m == null || !m.isModule()) {
					return null;
				}
				t.container = m;
				t.view = m.view(g.num("1a"));
				return t.view == null ? null : t;
			}
			case "c0":
				for (Link l : links) {
					if (l.srcMod == g.num("c1") && l.srcAbs == g.num("c2") && l.tgtMod == g.num("c3")
							&& l.tgtAbs == g.num("c4")) {
						t.link = l;
						t.container = containers.get(l.srcMod);
						t.obj = t.container.objects.get(l.srcAbs);
						return t;
					}
				}
				return null;
			default:
				return null;
		}
	}

	/** Resolves a resource URI/URN of the form produced by {@link #urn}. */
	Target resolveUri(String uri) {
		if (uri == null) {
			return null;
		}
		int i = uri.indexOf("1-" + db + "-");
		if (i < 0) {
			return null;
		}
		String[] p = uri.substring(i).split("[-/?#]");
		Target t = new Target();
		try {
			switch (p.length >= 3 ? p[2] : "") {
				case "A":
					t.container = root;
					break;
				case "M":
				case "F":
				case "P":
				case "B":
					t.container = p.length >= 4 ? containers.get((int) Long.parseLong(p[3], 16)) : null;
					if (t.container != null && p[2].equals("B")) {
						t.baseline = p.length >= 5 ? t.container.baseline((int) Long.parseLong(p[4], 16)) : null;
						if (t.baseline == null) {
							return null;
						}
					}
					break;
				case "O":
				case "V":
					t.container = p.length >= 5 ? containers.get((int) Long.parseLong(p[4], 16)) : null;
					if (t.container != null) {
						Map<Integer, Obj> objs = t.container.objects;
						if (p[2].equals("V")) {
							t.baseline = p.length >= 6 ? t.container.baseline((int) Long.parseLong(p[5], 16)) : null;
							if (t.baseline == null) {
								return null;
							}
							objs = t.baseline.objects;
						}
						t.obj = objs.get(Integer.parseInt(p[3]));
						if (t.obj == null) {
							return null;
						}
					}
					break;
				default:
					return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return t.container == null ? null : t;
	}

	User user(String name) {
		return name == null ? null : users.get(name);
	}

	/** The user whose certificate subject is dn (compared without case and without blanks after commas). */
	User userByDn(String dn) {
		String wanted = dn.replaceAll(",\\s+", ",");
		for (User u : users.values()) {
			if (!u.dn.isEmpty() && u.dn.replaceAll(",\\s+", ",").equalsIgnoreCase(wanted)) {
				return u;
			}
		}
		return null;
	}

	String nextSequence() {
		return Long.toHexString(++sequence);
	}

	static String now() {
		return date(new Date());
	}

	static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	AttrDef defByName(String name) {
		for (AttrDef d : defs.values()) {
			if (d.name.equals(name) || d.displayName().equals(name)) {
				return d;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- model classes

	static final class AttrType {
		final int id;
		final String name;
		final String fundamental;
		/** An enumeration's values, by index. */
		final List<String> values = new ArrayList<>();

		AttrType(int id, String name, String fundamental) {
			this.id = id;
			this.name = name;
			this.fundamental = fundamental;
		}
	}

	static final class AttrDef {
		final int id;
		final String name;
		final int type;
		final boolean systemMaintained;
		/** Several values of the (enumeration) type at once. */
		boolean multi;

		AttrDef(int id, String name, int type, boolean systemMaintained) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.systemMaintained = systemMaintained;
		}

		/** The name the app shows (it renames the server's underscore names the same way). */
		String displayName() {
			switch (name) {
				case "_HeadingText": return "Object Heading";
				case "_RequirementText": return "Object Text";
				case "_Paragraph Number": return "Object Number";
				case "_Created By": return "Created By";
				case "_Created On": return "Created On";
				case "_Modified By": return "Last Modified By";
				case "_Modified On": return "Last Modified On";
				default: return name;
			}
		}
	}

	static final class Kind {
		final int id;
		final String name;
		final String tag;
		final int primary;
		final List<Integer> defs = new ArrayList<>();

		Kind(int id, String name, String tag, int primary) {
			this.id = id;
			this.name = name;
			this.tag = tag;
			this.primary = primary;
		}
	}

	static final class User {
		String id;
		String name;
		String password;
		String fullName;
		String email;
		String role;
		/** subject of the user's client certificate (VerifyUser with "dn"); may be empty */
		String dn = "";
		String settings = "";

		String permissions() {
			switch (role) {
				case "admin": return "RMCDA";
				case "editor": return "RMCD";
				default: return "R";
			}
		}
	}

	static final class Container {
		final int id;
		final String type; // database, project, folder, module
		String name;
		String description = "";
		Container parent;
		final List<Container> children = new ArrayList<>();
		// modules only
		final Map<Integer, Obj> objects = new TreeMap<>();
		final List<Obj> top = new ArrayList<>();
		final List<View> views = new ArrayList<>();
		final List<Baseline> baselines = new ArrayList<>();
		int nextAbs = 1;
		long version;
		String createdBy = "admin";
		String createdOn = now();
		String modifiedBy = "admin";
		String modifiedOn = createdOn;

		Container(int id, String type, String name, Container parent) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.parent = parent;
			if (parent != null) {
				parent.children.add(this);
			}
		}

		boolean isModule() {
			return type.equals("module");
		}

		Baseline baseline(int index) {
			for (Baseline b : baselines) {
				if (b.index == index) {
					return b;
				}
			}
			return null;
		}

		View view(int viewId) {
			for (View v : views) {
				if (v.id == viewId) {
					return v;
				}
			}
			return null;
		}

		String path() {
			return parent == null ? "" : parent.path() + "/" + name;
		}

		List<Obj> siblings(Obj o) {
			return o.parent == null ? top : o.parent.children;
		}
	}

	static final class Obj {
		int abs;
		Obj parent;
		final List<Obj> children = new ArrayList<>();
		/** attribute values as DRML text, by definition id */
		final Map<Integer, String> attrs = new TreeMap<>();
		boolean deleted;
		long version;
		final List<ExtLink> external = new ArrayList<>();
		/** explicit access rights on this object by user name (seed element access); others inherit */
		final Map<String, String> access = new HashMap<>();

		Obj copyTree(Map<Integer, Obj> into, Obj newParent) {
			Obj c = new Obj();
			c.abs = abs;
			c.parent = newParent;
			c.attrs.putAll(attrs);
			c.deleted = deleted;
			c.external.addAll(external);
			c.access.putAll(access);
			into.put(c.abs, c);
			for (Obj ch : children) {
				c.children.add(ch.copyTree(into, c));
			}
			return c;
		}

		boolean isWithin(Obj ancestor) {
			for (Obj p = this; p != null; p = p.parent) {
				if (p == ancestor) {
					return true;
				}
			}
			return false;
		}
	}

	static final class ExtLink {
		String name, description, linkPath, direction, type, isURL;
	}

	static final class View {
		int id;
		String name;
		String description = "";
		final List<Integer> columns = new ArrayList<>();
		Integer filterDef;
		String filterValue;
	}

	static final class Baseline {
		int index;
		String name;
		String description = "";
		String createdBy;
		String createdOn;
		boolean signable = true;
		final Map<Integer, Obj> objects = new TreeMap<>();
		final List<Obj> top = new ArrayList<>();
		final List<String[]> signatures = new ArrayList<>(); // signatory, signedon, label, details, comments
		/** The labels a signature may carry (the baseline's label type, an enumeration); empty: none. */
		final List<String> labels = new ArrayList<>();
	}

	static final class Link {
		int srcMod, srcAbs, tgtMod, tgtAbs;
	}

	static final class Lock {
		String lockId, user, sessionId, instanceId, at;
	}

	// ---------------------------------------------------------------- seed

	/** Loads the seed file: users, attribute definitions, projects/folders/modules with objects, views, baselines, links. */
	void load(File seed) throws Exception {
		Element top = Xml.parse(seed);
		if (top.hasAttribute("databaseName")) {
			databaseName = top.getAttribute("databaseName");
			root.name = databaseName;
		}
		int userCount = 0;
		int nextDef = D_MOD_TIME + 1;
		for (Element e : kids(top)) {
			switch (e.getTagName()) {
				case "user": {
					User u = new User();
					u.id = "u" + (++userCount);
					u.name = e.getAttribute("name");
					u.password = e.getAttribute("password");
					u.fullName = e.hasAttribute("fullName") ? e.getAttribute("fullName") : u.name;
					u.email = e.getAttribute("email");
					u.role = e.hasAttribute("role") ? e.getAttribute("role") : "reader";
					u.dn = e.getAttribute("dn");
					users.put(u.name, u);
					break;
				}
				case "attribute": {
					int type;
					if (e.getAttribute("type").equalsIgnoreCase("Enumeration")) {
						// an enumeration type of its own: values="a|b|c", stored on objects by index ("0", or "0, 2" if multi)
						AttrType t = new AttrType(types.size() + 1, e.getAttribute("name") + " values", "ENUMERATION");
						t.values.addAll(Arrays.asList(e.getAttribute("values").split("\\|")));
						types.put(t.id, t);
						type = t.id;
					} else {
						type = typeByName(e.getAttribute("type"));
					}
					AttrDef d = new AttrDef(nextDef++, e.getAttribute("name"), type, false);
					d.multi = Boolean.parseBoolean(e.getAttribute("multi"));
					defs.put(d.id, d);
					kinds.get(K_OBJECT).defs.add(d.id);
					break;
				}
				case "oauthConsumer":
					oauthConsumers.put(e.getAttribute("key"), e.getAttribute("secret"));
					break;
				case "friend":
					friends.add(e);
					break;
				case "dxlService":
					dxlServices.put(e.getAttribute("name"), e.getAttribute("description"));
					break;
				case "gcServer":
					gcServers.put(e.getAttribute("title"), e.getAttribute("configurationPickerURL"));
					break;
				case "linkModule":
					linkModuleId = Integer.parseInt(e.getAttribute("id"));
					linkModuleName = e.getAttribute("name");
					break;
				case "project":
				case "folder":
				case "module":
					loadContainer(e, root);
					break;
				case "link": {
					Link l = new Link();
					String[] from = e.getAttribute("from").split("/");
					String[] to = e.getAttribute("to").split("/");
					l.srcMod = Integer.parseInt(from[0]);
					l.srcAbs = Integer.parseInt(from[1]);
					l.tgtMod = Integer.parseInt(to[0]);
					l.tgtAbs = Integer.parseInt(to[1]);
					links.add(l);
					break;
				}
				default:
					break;
			}
		}
		// baselines are frozen after links are known so that they carry the seeded state
		for (Element e : descendants(top, "baseline")) {
			Container m = containers.get(Integer.parseInt(((Element) e.getParentNode()).getAttribute("id")));
			Baseline b = new Baseline();
			b.index = Integer.parseInt(e.getAttribute("index"));
			b.name = e.getAttribute("name");
			b.description = e.getAttribute("description");
			b.createdBy = e.hasAttribute("createdBy") ? e.getAttribute("createdBy") : "admin";
			b.createdOn = e.hasAttribute("createdOn") ? e.getAttribute("createdOn") : now();
			if (!e.getAttribute("signatureLabels").isEmpty()) {
				b.labels.addAll(Arrays.asList(e.getAttribute("signatureLabels").split(",")));
			}
			freeze(m, b);
			m.baselines.add(b);
		}
	}

	void freeze(Container m, Baseline b) {
		for (Obj o : m.top) {
			b.top.add(o.copyTree(b.objects, null));
		}
	}

	private int typeByName(String name) {
		for (AttrType t : types.values()) {
			if (t.name.equalsIgnoreCase(name)) {
				return t.id;
			}
		}
		throw new IllegalArgumentException("seed: unknown attribute type " + name);
	}

	private void loadContainer(Element e, Container parent) {
		int id = Integer.parseInt(e.getAttribute("id"));
		Container c = new Container(id, e.getTagName(), e.getAttribute("name"), parent);
		c.description = e.getAttribute("description");
		if (e.hasAttribute("createdBy")) {
			c.createdBy = c.modifiedBy = e.getAttribute("createdBy");
		}
		if (e.hasAttribute("createdOn")) {
			c.createdOn = c.modifiedOn = e.getAttribute("createdOn");
		}
		containers.put(id, c);
		nextContainerId = Math.max(nextContainerId, id + 1);
		if (id == linkModuleId) {
			throw new IllegalArgumentException("seed: container id " + id + " is the link module's id");
		}
		int viewCount = 0;
		for (Element k : kids(e)) {
			switch (k.getTagName()) {
				case "project":
				case "folder":
				case "module":
					loadContainer(k, c);
					break;
				case "object":
					c.top.add(loadObject(k, c, null));
					break;
				case "view": {
					View v = new View();
					v.id = ++viewCount;
					v.name = k.getAttribute("name");
					v.description = k.getAttribute("description");
					for (String col : k.getAttribute("columns").split(",")) {
						AttrDef d = defByName(col.trim());
						if (d != null) {
							v.columns.add(d.id);
						}
					}
					if (k.hasAttribute("filter")) {
						String[] fv = k.getAttribute("filter").split("=", 2);
						AttrDef d = defByName(fv[0].trim());
						if (d != null) {
							v.filterDef = d.id;
							v.filterValue = fv[1].trim();
						}
					}
					c.views.add(v);
					break;
				}
				default:
					break;
			}
		}
	}

	private Obj loadObject(Element e, Container m, Obj parent) {
		Obj o = new Obj();
		o.abs = m.nextAbs++;
		o.parent = parent;
		m.objects.put(o.abs, o);
		o.attrs.put(D_HEADING, Xml.drml(e.getAttribute("heading")));
		o.attrs.put(D_CRE_BY, m.createdBy);
		o.attrs.put(D_CRE_ON, m.createdOn);
		o.attrs.put(D_MOD_BY, m.createdBy);
		o.attrs.put(D_MOD_ON, m.createdOn);
		o.attrs.put(D_MOD_TIME, m.createdOn);
		String text = "";
		for (Element k : kids(e)) {
			switch (k.getTagName()) {
				case "text":
					text = Xml.drml(k.getTextContent().trim());
					break;
				case "access":
					o.access.put(k.getAttribute("user"), k.getAttribute("rights"));
					break;
				case "attr": {
					AttrDef d = defByName(k.getAttribute("name"));
					if (d == null) {
						throw new IllegalArgumentException("seed: unknown attribute " + k.getAttribute("name"));
					}
					o.attrs.put(d.id, Xml.drml(k.getTextContent().trim()));
					break;
				}
				case "object":
					o.children.add(loadObject(k, m, o));
					break;
				case "attachment": {
					String key = objKey(m, o.abs) + " " + k.getAttribute("src");
					attachments.put(key, java.util.Base64.getMimeDecoder().decode(k.getTextContent().trim()));
					attachmentTypes.put(key, k.getAttribute("type"));
					break;
				}
				default:
					break;
			}
		}
		o.attrs.put(D_TEXT, text);
		return o;
	}

	static List<Element> kids(Element e) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				out.add((Element) n);
			}
		}
		return out;
	}

	private static List<Element> descendants(Element e, String tag) {
		List<Element> out = new ArrayList<>();
		org.w3c.dom.NodeList nl = e.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			out.add((Element) nl.item(i));
		}
		return out;
	}
}
