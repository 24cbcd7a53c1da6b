// Stand-in for the repository server (ERS): answers each transaction by computing from the request and the in-memory repository.
package standin.ers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import standin.ers.Repo.AttrDef;
import standin.ers.Repo.AttrType;
import standin.ers.Repo.Baseline;
import standin.ers.Repo.Container;
import standin.ers.Repo.ExtLink;
import standin.ers.Repo.Kind;
import standin.ers.Repo.Link;
import standin.ers.Repo.Lock;
import standin.ers.Repo.Obj;
import standin.ers.Repo.Target;
import standin.ers.Repo.User;
import standin.ers.Repo.View;
import standin.ers.Xml.Out;
import standin.ers.Xml.Request;

/** Transaction handlers. Every handler returns the content of the reply's ResultSet (or a whole raw reply). */
final class Handlers {

	/** A reply: either ResultSet content, or (raw) the full text of the message; plus DCNs to publish. */
	static final class Reply {
		String resultSet;
		String raw;
		final List<String> dcns = new ArrayList<>();
		/** Content sent as a multi-part reply (totalMessages/messageNum from 1) instead of raw. */
		final List<byte[]> parts = new ArrayList<>();
		/** The parts' MIME type (property contentType), if any. */
		String contentType;
	}

	/** A failure reply with a status id. */
	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String statID;

		Failure(String statID, String msg) {
			super(msg);
			this.statID = statID;
		}
	}

	interface Handler {
		void handle(Request r, Reply out) throws Exception;
	}

	private final Repo repo;
	private final Settings settings;
	private final Map<String, Handler> handlers = new HashMap<>();
	private final Map<String, String> oauthConsumers;
	private final Discussions discussions;
	/** The user of the request being handled (null: a background request without credentials). */
	private User current;
	/** Whether the seeded projects' creation has been announced (with the first login). */
	private boolean projectsAnnounced;

	Handlers(Repo repo, Settings settings) {
		this.repo = repo;
		this.settings = settings;
		this.discussions = new Discussions(repo);
		this.oauthConsumers = repo.oauthConsumers;
		handlers.put("GetDatabaseConfiguration", this::getDatabaseConfiguration);
		handlers.put("GetVocabularies", this::getVocabularies);
		handlers.put("VerifyUser", this::verifyUser);
		handlers.put("ChangePassword", this::changePassword);
		handlers.put("GetDatabaseRootNodes", (r, o) -> o.resultSet = new Out().empty("DatabaseRootNodes", "home", repo.dbGuid()).toString());
		handlers.put("GetHomeDatabaseBaseInformation", this::getHomeDatabaseBaseInformation);
		handlers.put("GetOSLCConfiguration", this::getOslcConfiguration);
		handlers.put("RegisterActiveSessions", this::registerActiveSessions);
		handlers.put("GetRepositoryId", (r, o) -> o.resultSet = "<DataSet>" + new Out().empty("DatabaseProperties", "repositoryId", repo.repositoryId) + "</DataSet>");
		handlers.put("RunDXL", this::runDxl);
		handlers.put("GetUserSettings", this::getUserSettings);
		handlers.put("SetUserSettings", this::setUserSettings);
		handlers.put("GetLinkDiscoveryUserSettings", (r, o) -> o.resultSet = "<DataSet/>");
		handlers.put("GetNodes", this::getNodes);
		handlers.put("GetDocument", this::getDocument);
		handlers.put("GetProjects", this::getProjects);
		handlers.put("GetTypedGuid", this::getTypedGuid);
		handlers.put("GetView", this::getView);
		handlers.put("GetViewContent", this::getViewContent);
		handlers.put("Find", this::find);
		handlers.put("GetUserRecord", this::getUserRecord);
		handlers.put("GetUserResource", this::getUserResource);
		handlers.put("RequestLock", this::requestLock);
		handlers.put("EditObjectAttribute", this::editObjectAttribute);
		handlers.put("ReleaseLock", this::releaseLock);
		handlers.put("CreateObject", this::createObject);
		handlers.put("DeleteObject", (r, o) -> softDelete(r, o, true));
		handlers.put("UndeleteObject", (r, o) -> softDelete(r, o, false));
		handlers.put("MoveObject", this::moveObject);
		handlers.put("CopyPasteObject", this::copyObject);
		handlers.put("CreateLink", this::createLink);
		handlers.put("DeleteLink", this::deleteLink);
		handlers.put("CreateExternalLink", (r, o) -> externalLink(r, o, true));
		handlers.put("DeleteExternalLink", (r, o) -> externalLink(r, o, false));
		handlers.put("SignBaseline", this::signBaseline);
		handlers.put("CheckAccess", this::checkAccess);
		handlers.put("GetAllRequirements", this::getAllRequirements);
		handlers.put("GetAclInheritingResources", this::getAclInheritingResources);
		handlers.put("GetAttributeInheritingRequirements", this::getAttributeInheritingRequirements);
		handlers.put("GetLinks", this::getLinks);
		handlers.put("RequirementCompositeEdit", this::requirementCompositeEdit);
		handlers.put("RequirementCollectionCompositeEdit", this::requirementCollectionCompositeEdit);
		handlers.put("RequirementCreateAndInitialise", this::requirementCreateAndInitialise);
		handlers.put("RunDXLOSLCService", this::runDxlOslcService);
		handlers.put("GetSecret", this::getSecret);
		handlers.put("AddOSLCConsumer", this::addOslcConsumer);
		handlers.put("ExecuteCommand", (r, o) -> o.raw = container(discussions.execute(r, current)));
		handlers.put("PingException", (r, o) -> {
			throw new Failure("1110-005", "PingException");
		});
		handlers.put("Ping", (r, o) -> o.resultSet = "<Status status=\"Success\"/>");
		handlers.put("GetAttachment", this::getAttachment);
		// In this stub every schema change (kinds, attribute definitions, attribute types) always
		// fails with 1650-001 and changes nothing, whereas the repository server carries these
		// transactions out.
		for (String tx : new String[] { "CreateKinds", "CreateImplicitKind", "ModifyKinds",
				"ModifyImplicitKind", "HardDeleteKinds", "CreateAttributeDefinitions",
				"CreateImplicitAttributeDefinition", "ModifyAttributeDefinitions", "HardDeleteAttributeDefinitions",
				"CreateAttributeTypes", "ModifyAttributeTypes", "HardDeleteAttributeTypes" }) {
			handlers.put(tx, (r, o) -> {
				throw new Failure("1650-001", r.transaction + " is not supported by the stand-in");
			});
		}
	}

	/** Handles one request text and returns the full reply text plus DCNs. */
	Reply handle(String text) {
		Reply out = new Reply();
		String tx = "?";
		try {
			Request r = Request.parse(text);
			tx = r.transaction;
			Handler h = handlers.get(tx);
			if (h == null) {
				throw new Failure("1110-005", "Unknown command " + tx);
			}
			current = null;
			if (r.hasAuth) {
				User u = repo.user(r.authName);
				if (u == null || !u.password.equals(r.authPassword)) {
					throw new Failure("1800-004", "Login failed");
				}
				current = u;
			}
			h.handle(r, out);
		} catch (Failure f) {
			out.resultSet = status(f.statID, f.getMessage());
			out.raw = null;
			out.dcns.clear();
		} catch (Exception e) {
			out.resultSet = status("1110-002", tx + ": " + e);
			out.raw = null;
			out.dcns.clear();
		}
		if (out.raw == null) {
			out.raw = container("<DRX><ResultSet>" + out.resultSet + "</ResultSet></DRX>");
		}
		return out;
	}

	String container(String inner) {
		return "<Container doorsVersion=\"" + Xml.attr(settings.interopVersion) + "\" hostName=\"standin\">" + inner
				+ "</Container>";
	}

	static String status(String statID, String msg) {
		return new Out().empty("Status", "status", "Failure", "statID", statID, "statMsg", msg).toString();
	}

	// ================================================================ session and bootstrap

	private void getDatabaseConfiguration(Request r, Reply o) {
		Out x = new Out().open("DataSet").open("DatabaseConfiguration", "repositoryId", repo.repositoryId,
				"dwaProtocol", settings.dwaProtocol, "dwaHost", settings.dwaHost, "dwaPort", settings.dwaPort,
				"tdsEnabled", "false", "supportLinkDiscoveryViaOSLCQueries", "false", "minimumClientVersion",
				settings.interopVersion);
		x.open("PredicateMapping", "guid", Repo.v("AB:" + repo.db + ":1e:1e00000001", 0), "uri",
				settings.dwaRoot() + "/rm/predicate-mapping", "publishedDate", Repo.now());
		typeSets(x, "AttributeTypeSet", "AttributeDefinitionSet", null);
		x.close("PredicateMapping");
		x.open("DWASettings").close("DWASettings");
		x.open("Authentication").empty("UsernamePassword", "usePasswords", "true", "minPasswordLength", "0",
				"requireAlphaInPassword", "false").close("Authentication");
		o.resultSet = x.close("DatabaseConfiguration").close("DataSet").toString();
	}

	private void typeSets(Out x, String typeSet, String defSet, String kindSet) {
		x.open(typeSet);
		for (AttrType t : repo.types.values()) {
			if (t.values.isEmpty()) {
				x.empty("AttributeType", "guid", repo.typeGuid(t.id), "displayName", t.name, "fundamentalType",
						t.fundamental);
				continue;
			}
			x.open("AttributeType", "guid", repo.typeGuid(t.id), "displayName", t.name, "fundamentalType", t.fundamental)
					.open("AttributeTypeConstructor", "description", t.name)
					.open("Enumeration", "baseType", "Text", "nextIndex", String.valueOf(t.values.size()));
			for (int i = 0; i < t.values.size(); i++) {
				x.empty("EnumerationValue", "value", t.values.get(i), "index", String.valueOf(i), "sortOrder",
						String.valueOf(i), "colour", "");
			}
			x.close("Enumeration").close("AttributeTypeConstructor").close("AttributeType");
		}
		x.close(typeSet).open(defSet);
		for (AttrDef d : repo.defs.values()) {
			boolean system = d.name.startsWith("_") || d.id <= Repo.D_MOD_TIME || d.id >= Repo.D_PREFIX;
			x.empty("AttributeDefinition", "guid", repo.defGuid(d.id), "displayName", d.name, "attributeTypeID",
					repo.typeGuid(d.type), "system", String.valueOf(system), "isSystemMaintained",
					String.valueOf(d.systemMaintained), "private", "false", "history", String.valueOf(!d.systemMaintained),
					"inherits", "false", "multi", String.valueOf(d.multi), "userPermissions", d.systemMaintained ? "R" : "RMCD",
					// the definition's index in the repository: the app builds its OSLC predicate (attrDef-<index>) from it
					"index", String.valueOf(d.id),
					// the repository's predicate mapping: a posted dcterms:title edits the heading
					"predicateUri", d.id == Repo.D_HEADING ? "http://purl.org/dc/terms/title" : null);
		}
		x.close(defSet);
		if (kindSet != null) {
			x.open(kindSet);
			for (Kind k : repo.kinds.values()) {
				String g = repo.kindGuid(k.id);
				x.open("Kind", "guid", g, "parentKindID", g, "baseKindID", g, "displayName", k.name, "xmlTagName",
						k.tag, "system", "true", "private", "false", "primaryAttributeGuid", repo.defGuid(k.primary));
				x.open("AttributeDefinitionIDSet");
				for (int d : k.defs) {
					x.empty("AttributeDefinitionID", "guid", repo.defGuid(d), "isRemovable", "false");
				}
				x.close("AttributeDefinitionIDSet").close("Kind");
			}
			x.close(kindSet);
		}
	}

	private void getHomeDatabaseBaseInformation(Request r, Reply o) {
		Out x = new Out().open("DataSet");
		typeSets(x, "ServerAttributeTypeSet", "ServerAttributeDefinitionSet", "ServerKindSet");
		x.empty("Server", "modifiedOnDefn", repo.defGuid(Repo.D_MOD_ON), "modifiedTimeDefn",
				repo.defGuid(Repo.D_MOD_TIME), "modifiedByDefn", repo.defGuid(Repo.D_MOD_BY));
		writeContainer(x, repo.root);
		o.resultSet = x.close("DataSet").toString();
	}

	private void verifyUser(Request r, Reply o) {
		// a client-certificate login names the certificate subject ("dn"), and the user name only if one was typed
		String dn = r.param("dn");
		User u = dn != null ? repo.userByDn(dn) : repo.user(r.param("name"));
		boolean known = u != null && (dn != null ? r.param("name") == null || u.name.equals(r.param("name"))
				: u.password.equals(r.param("password")));
		if (!known) {
			throw new Failure("1800-004", "Login failed");
		}
		o.resultSet = "<DataSet>" + userInformation(u) + "</DataSet>";
		// the seeded projects were created before any client listened (a topic keeps nothing for absent
		// listeners): their creation is announced once, with the first login
		if (!projectsAnnounced) {
			projectsAnnounced = true;
			for (Container c : repo.containers.values()) {
				if (c.type.equals("project")) {
					o.dcns.add(dcn(c, "Cp"));
				}
			}
		}
	}

	private void changePassword(Request r, Reply o) {
		User u = repo.user(r.param("name"));
		if (u == null || !u.password.equals(r.param("oldPassword"))) {
			throw new Failure("1800-004", "Login failed");
		}
		u.password = r.param("newPassword", "");
		o.resultSet = "<DataSet>" + userInformation(u) + "</DataSet>";
	}

	private String userInformation(User u) {
		String[] names = u.fullName.split(" ", 2);
		return new Out().empty("UserInformation", "userId", u.id, "userName", u.name, "userFullName", u.fullName,
				"tdForename", names[0], "tdSurname", names.length > 1 ? names[1] : "", "email", u.email, "uri",
				settings.dwaRoot() + "/rm/users/"
				+ java.net.URLEncoder.encode(u.name, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20")).toString();
	}

	private void registerActiveSessions(Request r, Reply o) throws Exception {
		String instance = r.param("instanceId");
		Set<String> live = new HashSet<>();
		Element cx = r.attachment("commandXml");
		if (cx != null) {
			for (Element s : Repo.kids(cx)) {
				live.add(s.getAttribute("id"));
			}
		}
		repo.locks.values().removeIf(l -> instance != null && instance.equals(l.instanceId) && !live.contains(l.sessionId));
		o.resultSet = "<DataSet/>";
	}

	/** An attachment of an object (live or in a baseline), named by its source, in parts of at most 4096 bytes. */
	private void getAttachment(Request r, Reply o) {
		requireUser();
		Target t = repo.resolve(r.param("obj"));
		if (t == null || t.obj == null) {
			throw new Failure("1661-001", "No such object: " + r.param("obj"));
		}
		String key = repo.objKey(t.container, t.obj.abs) + " " + r.param("src");
		byte[] content = repo.attachments.get(key);
		if (content == null) {
			throw new Failure("1661-014", "No attachment " + r.param("src") + " on " + r.param("obj"));
		}
		for (int i = 0; i == 0 || i < content.length; i += 4096) {
			o.parts.add(java.util.Arrays.copyOfRange(content, i, Math.min(content.length, i + 4096)));
		}
		o.contentType = repo.attachmentTypes.get(key);
		o.raw = "";
	}

	private void runDxl(Request r, Reply o) {
		String script = r.param("dxlfragment", "");
		// This stub runs no DXL: a fragment that calls getRepositoryId() gets the repository id,
		// and any other script gets empty text, whereas the repository server runs the script it
		// is sent.
		String result = script.contains("getRepositoryId()") ? repo.repositoryId : "";
		o.raw = container(Xml.text(result));
	}

	private User requireUser() {
		if (current == null) {
			throw new Failure("1800-004", "No credentials");
		}
		return current;
	}

	private void getUserSettings(Request r, Reply o) {
		User u = requireUser();
		o.resultSet = u.settings.isEmpty() ? "<DataSet/>"
				: "<DataSet>" + new Out().empty("Attachment", "value", u.settings) + "</DataSet>";
	}

	private void setUserSettings(Request r, Reply o) {
		User u = requireUser();
		u.settings = r.attachments.isEmpty() ? "" : r.attachments.get(0);
		o.resultSet = "<DataSet/>";
	}

	private void getUserRecord(Request r, Reply o) {
		User u = repo.user(r.param("name"));
		if (u == null) {
			throw new Failure("1800-007", "No such user");
		}
		o.resultSet = "<DataSet>" + userInformation(u) + "</DataSet>";
	}

	private void getUserResource(Request r, Reply o) {
		String uri = r.param("uri", "");
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		User u = repo.user(java.net.URLDecoder.decode(name, java.nio.charset.StandardCharsets.UTF_8));
		if (u == null) {
			throw new Failure("1800-007", "No such user");
		}
		o.resultSet = "<DataSet>" + userInformation(u) + "</DataSet>";
	}

	/**
	 * The repository's RDFS vocabularies (text of each Vocabulary element, served by the app under /ns/): one
	 * for the attribute definitions that are not system maintained, one for the link module.
	 */
	private void getVocabularies(Request r, Reply o) {
		String ns = settings.dwaRoot() + "/ns/";
		StringBuilder attributes = new StringBuilder();
		for (Repo.AttrDef d : repo.defs.values()) {
			if (!d.systemMaintained) {
				String range = d.type == Repo.T_INTEGER ? "http://www.w3.org/2001/XMLSchema#integer"
						: d.type == Repo.T_DATE ? "http://www.w3.org/2001/XMLSchema#dateTime"
						: d.type == Repo.T_BOOLEAN ? "http://www.w3.org/2001/XMLSchema#boolean"
						: d.type == Repo.T_USER ? "http://xmlns.com/foaf/0.1/Person" : "http://www.w3.org/2001/XMLSchema#string";
				attributes.append(vocabularyTerm("rdf:Property", ns + "attributes#", d.name, range));
			}
		}
		String links = vocabularyTerm("rdf:Property", ns + "links#", repo.linkModuleName, null);
		o.resultSet = new Out().open("DataSet").open("Vocabularies")
				.element("Vocabulary", vocabulary(attributes.toString()), "relativePath", "attributes#")
				.element("Vocabulary", vocabulary(links), "relativePath", "links#")
				.close("Vocabularies").close("DataSet").toString();
	}

	private static String vocabulary(String terms) {
		return "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">"
				+ terms + "</rdf:RDF>";
	}

	private static String vocabularyTerm(String kind, String namespace, String label, String range) {
		Out x = new Out().open(kind, "rdf:about", namespace + label.replaceAll("[^A-Za-z0-9_]", "_"))
				.element("rdfs:label", label).empty("rdfs:isDefinedBy", "rdf:resource", namespace);
		if (range != null) {
			x.empty("rdfs:range", "rdf:resource", range);
		}
		return x.close(kind).toString();
	}

	private void getSecret(Request r, Reply o) {
		String secret = oauthConsumers.get(r.param("token"));
		if (secret == null) {
			throw new Failure("1661-001", "Unknown consumer");
		}
		o.resultSet = "<DataSet>" + new Out().empty("Secret", "sharedSecret", secret) + "</DataSet>";
	}

	private void addOslcConsumer(Request r, Reply o) {
		oauthConsumers.put(r.param("consumerKey"), r.param("sharedSecret"));
		o.resultSet = "<DataSet/>";
	}

	// ================================================================ writers

	private String perms() {
		return current == null ? "RMCD" : current.permissions();
	}

	/** The user's rights on an object: the nearest explicit access entry for the user on it or an ancestor, else the role's. */
	private String perms(Obj ob) {
		for (Obj p = ob; current != null && p != null; p = p.parent) {
			String rights = p.access.get(current.name);
			if (rights != null) {
				return rights;
			}
		}
		return perms();
	}

	private String tag(Container c) {
		return repo.kinds.get(kindOf(c)).tag;
	}

	private int kindOf(Container c) {
		switch (c.type) {
			case "database": return Repo.K_DATABASE;
			case "project": return Repo.K_PROJECT;
			case "folder": return Repo.K_FOLDER;
			default: return Repo.K_DOCUMENT;
		}
	}

	private String uri(Container c, Obj o) {
		return uri(c, o, null);
	}

	private String uri(Container c, Obj o, Baseline b) {
		return settings.dwaRoot() + "/rm/" + repo.urn(c, o, b);
	}

	/** Database, project or folder element (modules go through {@link #writeModule}). */
	private void writeContainer(Out x, Container c) {
		x.open(tag(c), "guid", repo.containerGuid(c), "kindID", repo.kindGuid(kindOf(c)), "parentID",
				c.parent == null ? null : repo.containerGuid(c.parent), "userPermissions", perms(), "rootName",
				c.parent == null ? "/" : c.path(), "uri", uri(c, null), "url", uri(c, null));
		x.open("Attributes").element("Attribute", Xml.drml(c.name), "attributeDefinitionID", repo.defGuid(Repo.D_NAME))
				.element("Attribute", Xml.drml(c.description), "attributeDefinitionID", repo.defGuid(Repo.D_DESC))
				.close("Attributes");
		x.open("Children");
		for (Container k : c.children) {
			x.empty(tag(k), "guid", repo.containerGuid(k));
		}
		x.close("Children").close(tag(c));
	}

	private void writeModule(Out x, Container m) {
		x.open("TypedDocument").open("Content");
		x.open("_Document", "guid", repo.containerGuid(m), "kindID", repo.kindGuid(Repo.K_DOCUMENT), "parentID",
				repo.containerGuid(m.parent), "userPermissions", perms(), "baselineIndex", "", "rootName", m.path(),
				"uri", uri(m, null), "url", uri(m, null), "isBaselinePresent", String.valueOf(!m.baselines.isEmpty()),
				"mayCreateDiscussions", String.valueOf(perms().contains("R")));
		x.open("Attributes");
		attr(x, Repo.D_NAME, Xml.drml(m.name));
		attr(x, Repo.D_DESC, Xml.drml(m.description));
		attr(x, Repo.D_CRE_BY, m.createdBy);
		attr(x, Repo.D_CRE_ON, m.createdOn);
		attr(x, Repo.D_MOD_BY, m.modifiedBy);
		attr(x, Repo.D_MOD_ON, m.modifiedOn);
		attr(x, Repo.D_MOD_TIME, m.modifiedOn); // the app reads a document's "Last Modified Time" for its tree node
		attr(x, Repo.D_PREFIX, ""); // no prefix: an object's identifier is its absolute number
		x.close("Attributes").open("Children");
		for (Obj o : m.top) {
			x.empty("Object", "guid", repo.objGuid(m, o.abs, null));
		}
		x.close("Children");
		writeViews(x, m);
		writeImplicitKinds(x);
		x.close("_Document").close("Content").open("BaselineInfo");
		for (Baseline b : m.baselines) {
			x.empty("Baseline", "guid", repo.baselineGuid(m, b));
		}
		x.close("BaselineInfo").close("TypedDocument");
	}

	/**
	 * A module (or baseline) has no kinds of its own: its objects are of the global object kind, which it
	 * names as its implicit (specialised) kind.
	 */
	private void writeImplicitKinds(Out x) {
		x.open("ContainerSettings").open("ImplicitDefinitions").open("KindSet")
				.empty("KindID", "guid", repo.kindGuid(Repo.K_OBJECT)).close("KindSet")
				.close("ImplicitDefinitions").close("ContainerSettings");
	}

	/** The module's own views; the app adds the standard view (view 0) itself, so it is not listed. */
	private void writeViews(Out x, Container m) {
		x.open("Views", "default", repo.viewGuid(m, 0));
		for (View v : m.views) {
			writeView(x, m, v);
		}
		x.close("Views");
	}

	private void writeView(Out x, Container m, View v) {
		// a view's address is its module's with the view number (UriUtils.VIEW_URL_PATTERN_PREFIX)
		String viewUri = uri(m, null) + "?doors.view=" + Repo.hex8(v == null ? 0 : v.id);
		x.open("_View", "guid", repo.viewGuid(m, v == null ? 0 : v.id), "default", v == null ? "true" : null, "uri", viewUri,
				"url", viewUri);
		x.empty("ViewInfo", "name", v == null ? "Standard view" : v.name, "description", v == null ? "" : v.description,
				"showFiltered", String.valueOf(v != null && v.filterDef != null), "showDeleted", "false", "outlining",
				"true", "level", "0");
		x.open("Columns");
		x.empty("columnInfo", "guid", repo.defGuid(Repo.D_PARA), "isIdentifier", "true", "title", "ID", "width", "80",
				"attrName", "Object Number", "isObjectNumber", "true", "alignment", "left");
		x.empty("columnInfo", "guid", repo.defGuid(Repo.D_HEADING), "isPrimary", "true", "title", m.name, "width",
				"400", "attrName", "Object Heading", "alignment", "left");
		if (v != null) {
			for (int d : v.columns) {
				AttrDef def = repo.defs.get(d);
				x.empty("columnInfo", "guid", repo.defGuid(d), "title", def.displayName(), "width", "120", "attrName",
						def.displayName(), "alignment", "left");
			}
		}
		x.close("Columns").close("_View");
	}

	private void writeBaseline(Out x, Container m, Baseline b) {
		x.open("TypedDocument").open("Content");
		x.open("_Document", "guid", repo.baselineGuid(m, b), "kindID", repo.kindGuid(Repo.K_BASELINE), "parentID",
				repo.containerGuid(m.parent), "userPermissions", "R", "baselineIndex", Repo.hex8(b.index),
				"baselineOf", repo.containerGuid(m), "rootName", m.path(), "uri", uri(m, null, b), "url", uri(m, null, b));
		x.open("Attributes");
		attr(x, Repo.D_NAME, Xml.drml(b.name));
		attr(x, Repo.D_DESC, Xml.drml(b.description));
		attr(x, Repo.D_MOD_TIME, b.createdOn); // a baseline is last changed when it is made
		attr(x, Repo.D_PREFIX, "");
		x.close("Attributes").open("Children");
		for (Obj o : b.top) {
			x.empty("Object", "guid", repo.objGuid(m, o.abs, b));
		}
		x.close("Children");
		writeViews(x, m);
		writeImplicitKinds(x);
		x.close("_Document").close("Content").open("BaselineInfo");
		x.open("Baseline", "name", b.name, "description", Xml.drml(b.description), "index", Repo.hex8(b.index),
				"createdBy", b.createdBy, "createdOn", b.createdOn, "isSignable", String.valueOf(b.signable),
				"isDeleted", "false");
		x.open("Signatures");
		for (String[] s : b.signatures) {
			x.empty("Signature", "signatory", s[0], "signedon", s[1], "label", s[2], "details", s[3], "comments", s[4]);
		}
		x.close("Signatures");
		if (!b.labels.isEmpty()) {
			// the signature labels: an enumeration type of the baseline's own (type ids above the seeded ones)
			x.open("LabelAttributeType").open("AttributeType", "guid", repo.typeGuid(1000 + 100 * m.id + b.index),
					"displayName", b.name + " signature labels", "fundamentalType", "ENUMERATION")
					.open("AttributeTypeConstructor").open("Enumeration", "baseType", "STRING", "nextIndex",
							String.valueOf(b.labels.size()));
			for (int i = 0; i < b.labels.size(); i++) {
				x.empty("EnumEntry", "value", b.labels.get(i), "index", String.valueOf(i), "sortOrder", String.valueOf(i));
			}
			x.close("Enumeration").close("AttributeTypeConstructor").close("AttributeType").close("LabelAttributeType");
		}
		x.close("Baseline").close("BaselineInfo").close("TypedDocument");
	}

	private void attr(Out x, int def, String drml) {
		x.element("Attribute", drml == null ? "" : drml, "attributeDefinitionID", repo.defGuid(def));
	}

	/** Object element; b is the baseline when the object is a frozen copy. */
	private void writeObject(Out x, Container m, Obj o, Baseline b) {
		List<Obj> siblings = o.parent != null ? o.parent.children : (b == null ? m.top : b.top);
		String containerGuid = b == null ? repo.containerGuid(m) : repo.baselineGuid(m, b);
		x.open("Object", "guid", repo.objGuid(m, o.abs, b), "kindID", repo.kindGuid(Repo.K_OBJECT), "absoluteNumber",
				String.valueOf(o.abs), "childSequence", String.valueOf(siblings.indexOf(o)), "parentID",
				o.parent == null ? containerGuid : repo.objGuid(m, o.parent.abs, b), "containerID", containerGuid,
				"userPermissions", b == null ? perms(o) : "R", "rootName", m.path(), "uri", uri(m, o, b), "url", uri(m, o, b), "softDeleteSet",
				o.deleted ? "true" : null, "etag", repo.objGuid(m, o.abs, b));
		Map<Obj, String> numbers = numbering(b == null ? m.top : b.top, false);
		x.open("Attributes");
		for (Map.Entry<Integer, String> a : o.attrs.entrySet()) {
			if (a.getKey() != Repo.D_PARA) {
				attr(x, a.getKey(), a.getValue());
			}
		}
		attr(x, Repo.D_PARA, numbers.getOrDefault(o, ""));
		attr(x, Repo.D_ABS, String.valueOf(o.abs));
		x.close("Attributes").open("Children");
		for (Obj c : o.children) {
			x.empty("Object", "guid", repo.objGuid(m, c.abs, b));
		}
		x.close("Children");
		x.open("Links");
		if (b == null) {
			for (Link l : repo.links) {
				if (l.srcMod == m.id && l.srcAbs == o.abs) {
					Container t = repo.containers.get(l.tgtMod);
					x.empty("Link", "linkModule", repo.linkModuleGuid(), "source", repo.objGuid(m, o.abs, null),
							"target", repo.objGuid(t, l.tgtAbs, null),
							"linkModuleName", repo.linkModuleName);
				}
				if (l.tgtMod == m.id && l.tgtAbs == o.abs) {
					Container s = repo.containers.get(l.srcMod);
					x.empty("Link", "linkModule", repo.linkModuleGuid(), "source", repo.objGuid(s, l.srcAbs, null),
							"target", repo.objGuid(m, o.abs, null),
							"linkModuleName", repo.linkModuleName);
				}
			}
		}
		for (ExtLink e : o.external) {
			x.empty("ExternalLink", "name", e.name, "description", e.description, "isURL", e.isURL, "direction",
					e.direction, "linkPath", e.linkPath, "type", e.type);
		}
		x.close("Links").close("Object");
	}

	/** Paragraph numbers (1, 1.1, 1.2, 2 ...) of the visible objects in document order. */
	private static Map<Obj, String> numbering(List<Obj> top, boolean includeDeleted) {
		Map<Obj, String> out = new IdentityHashMap<>();
		number(top, "", includeDeleted, out);
		return out;
	}

	private static void number(List<Obj> level, String prefix, boolean includeDeleted, Map<Obj, String> out) {
		int i = 0;
		for (Obj o : level) {
			if (o.deleted && !includeDeleted) {
				continue;
			}
			String n = prefix + (++i);
			out.put(o, n);
			number(o.children, n + ".", includeDeleted, out);
		}
	}

	/** Writes whatever a GUID names, as GetNodes does; false if it names nothing. */
	private boolean writeTarget(Out x, Target t) {
		if (t.obj != null) {
			writeObject(x, t.container, t.obj, t.baseline);
		} else if (t.baseline != null) {
			writeBaseline(x, t.container, t.baseline);
		} else if (t.view != null) {
			writeView(x, t.container, t.view);
		} else if (t.container != null && t.container.isModule()) {
			writeModule(x, t.container);
		} else if (t.container != null) {
			writeContainer(x, t.container);
		} else {
			return false;
		}
		return true;
	}

	// ================================================================ browsing and reading

	private List<String> commandGuids(Request r) throws Exception {
		List<String> out = new ArrayList<>();
		Element cx = r.attachment("commandXml");
		if (cx != null) {
			for (Element e : Repo.kids(cx)) {
				if (e.hasAttribute("guid")) {
					out.add(e.getAttribute("guid"));
				}
			}
		}
		return out;
	}

	private void getNodes(Request r, Reply o) throws Exception {
		Out x = new Out().open("DataSet");
		for (String g : commandGuids(r)) {
			Target t = repo.resolve(g);
			if (t != null) {
				writeTarget(x, t);
			}
		}
		o.resultSet = x.close("DataSet").toString();
	}

	private Target target(String guid) {
		Target t = repo.resolve(guid);
		if (t == null) {
			throw new Failure("1661-001", "Node not found: " + guid);
		}
		return t;
	}

	private Container module(String guid) {
		return module(target(guid), guid);
	}

	private Container module(Target t, String guid) {
		if (t.container == null || !t.container.isModule() || t.obj != null) {
			throw new Failure("1661-001", "Not a module: " + guid);
		}
		return t.container;
	}

	private void getDocument(Request r, Reply o) {
		Target t = target(r.param("guid"));
		Out x = new Out().open("DataSet");
		if (t.baseline != null) {
			writeBaseline(x, t.container, t.baseline);
		} else {
			writeModule(x, module(t, r.param("guid")));
		}
		o.resultSet = x.close("DataSet").toString();
	}

	private void getProjects(Request r, Reply o) {
		Out x = new Out().open("DataSet");
		for (Container c : repo.containers.values()) {
			if (c.type.equals("project")) {
				writeContainer(x, c);
			}
		}
		o.resultSet = x.close("DataSet").toString();
	}

	private void getTypedGuid(Request r, Reply o) {
		Target t = target(r.param("guid"));
		String g = t.obj != null ? repo.objGuid(t.container, t.obj.abs, t.baseline)
				: t.baseline != null ? repo.baselineGuid(t.container, t.baseline) : repo.containerGuid(t.container);
		o.resultSet = "<DataSet>" + new Out().empty("Guid", "guid", g, "softDeleteSet",
				t.obj != null && t.obj.deleted ? "true" : null) + "</DataSet>";
	}

	private View viewOf(Container m, String viewId) {
		if (viewId == null || viewId.isEmpty()) {
			return null;
		}
		Repo.Guid g = Repo.Guid.parse(viewId);
		int id = g != null ? g.num("1a") : (int) Long.parseLong(viewId, 16);
		if (id == 0) {
			return null;
		}
		View v = m.view(id);
		if (v == null) {
			throw new Failure("1661-001", "View not found: " + viewId);
		}
		return v;
	}

	private void getView(Request r, Reply o) {
		Container m = module(r.param("guid"));
		Out x = new Out().open("DataSet");
		writeView(x, m, viewOf(m, r.param("viewID")));
		o.resultSet = x.close("DataSet").toString();
	}

	/** The rows of a view: objects in display order, filtered by the view and the request's filter, with paragraph numbers. */
	private List<Map.Entry<Obj, String>> rows(List<Obj> top, View v, boolean showDeletions, List<String[]> filter) {
		Map<Obj, String> numbers = numbering(top, showDeletions);
		List<Map.Entry<Obj, String>> out = new ArrayList<>();
		collect(top, v, filter, numbers, out);
		return out;
	}

	private void collect(List<Obj> level, View v, List<String[]> filter, Map<Obj, String> numbers,
			List<Map.Entry<Obj, String>> out) {
		for (Obj o : level) {
			String n = numbers.get(o);
			if (n == null) {
				continue; // deleted and not shown
			}
			if ((v == null || v.filterDef == null || v.filterValue.equals(Xml.plain(o.attrs.get(v.filterDef))))
					&& passes(o, filter)) {
				out.add(Map.entry(o, n));
			}
			collect(o.children, v, filter, numbers, out);
		}
	}

	/**
	 * The filter a GetViewContent or Find request carries as {@code <Attachment value="<FilterXml>FILTER</FilterXml>"/>}
	 * (the app passes the client's filter definition on as it is), as {name, "value"|"contains", text} conditions.
	 * The stand-in's filter form: {@code <Filter><Condition attribute="NAME" value="V"/><Condition attribute="NAME"
	 * contains="S"/></Filter>}, NAME an attribute's display name (as getFilterAttributes lists them); an object passes
	 * when every condition holds: "value" equals the attribute's plain text, "contains" is found in it (case ignored).
	 * No attachment: no conditions. A FilterXml that is not of this form fails with 1110-005.
	 */
	private List<String[]> filterOf(Request r) throws Exception {
		List<String[]> conditions = new ArrayList<>();
		for (String a : r.attachments) {
			Element root = Xml.parse(a);
			if (!root.getTagName().equals("FilterXml")) {
				continue;
			}
			List<Element> filters = Repo.kids(root);
			if (filters.size() == 1 && COMPARISONS.containsKey(filters.get(0).getTagName().replace("AndFilter", "IsEqualTo"))) {
				// the OSLC query's form (DoorsQueryWriter): one comparison, or an AndFilter of comparisons
				Element f = filters.get(0);
				for (Element c : f.getTagName().equals("AndFilter") ? Repo.kids(f) : List.of(f)) {
					String name = c.getAttribute("attribute");
					if (!COMPARISONS.containsKey(c.getTagName())
							|| (!name.equals("Absolute Number") && repo.defByName(name) == null)) {
						throw new Failure("1110-005", "Unsupported filter condition: " + c.getTagName() + " " + name);
					}
					conditions.add(new String[] { name, c.getTagName(), c.getAttribute("value") });
				}
				continue;
			}
			if (filters.size() != 1 || !filters.get(0).getTagName().equals("Filter")) {
				throw new Failure("1110-005", "Unsupported filter");
			}
			for (Element c : Repo.kids(filters.get(0))) {
				String how = c.hasAttribute("value") ? "value" : c.hasAttribute("contains") ? "contains" : null;
				if (!c.getTagName().equals("Condition") || how == null || repo.defByName(c.getAttribute("attribute")) == null) {
					throw new Failure("1110-005", "Unsupported filter condition: " + c.getAttribute("attribute"));
				}
				conditions.add(new String[] { c.getAttribute("attribute"), how, c.getAttribute(how) });
			}
		}
		return conditions;
	}

	/** The OSLC query's comparisons: the signs of (attribute value compared with the condition's value) that hold. */
	private static final Map<String, Set<Integer>> COMPARISONS = Map.of("IsEqualTo", Set.of(0), "IsNotEqualTo",
			Set.of(-1, 1), "IsGreaterThan", Set.of(1), "IsGreaterThanOrEqualTo", Set.of(0, 1), "IsLessThan", Set.of(-1),
			"IsLessThanOrEqualTo", Set.of(-1, 0));

	private boolean passes(Obj o, List<String[]> filter) {
		for (String[] c : filter) {
			String text = c[0].equals("Absolute Number") ? String.valueOf(o.abs)
					: Xml.plain(o.attrs.get(repo.defByName(c[0]).id));
			boolean holds = COMPARISONS.containsKey(c[1]) ? COMPARISONS.get(c[1]).contains(compare(text, c[2]))
					: c[1].equals("value") ? text.equals(c[2])
					: text.toLowerCase(java.util.Locale.ROOT).contains(c[2].toLowerCase(java.util.Locale.ROOT));
			if (!holds) {
				return false;
			}
		}
		return true;
	}

	/** Compares numerically when both are numbers, else as text; gives -1, 0 or 1. */
	private static int compare(String a, String b) {
		try {
			return Integer.signum(Double.compare(Double.parseDouble(a), Double.parseDouble(b)));
		} catch (NumberFormatException notNumbers) {
			return Integer.signum(a.compareTo(b));
		}
	}

	private void getViewContent(Request r, Reply o) throws Exception {
		Target t = target(r.param("guid"));
		if (t.container == null || !t.container.isModule() || t.obj != null) {
			throw new Failure("1661-001", "Not a module");
		}
		Container m = t.container;
		List<Obj> top = t.baseline != null ? t.baseline.top : m.top;
		List<Map.Entry<Obj, String>> rows = rows(top, viewOf(m, r.param("viewID")), r.bool("showDeletions"), filterOf(r));
		int start = Math.max(0, Integer.parseInt(r.param("startIndex", "0")));
		int size = Integer.parseInt(r.param("pageSize", "-1"));
		int end = size < 0 ? rows.size() : Math.min(rows.size(), start + size);
		Out x = new Out().open("DataSet").open("_View", "requirementCount", String.valueOf(rows.size()), "tableCount",
				"0", "rowCount", "0", "cellCount", "0");
		for (int i = start; i < end; i++) {
			Obj ob = rows.get(i).getKey();
			String heading = Xml.plain(ob.attrs.get(Repo.D_HEADING));
			x.empty("Object", "absoluteNumber", String.valueOf(ob.abs), "paragraphNumber", rows.get(i).getValue(),
					"text", heading.isEmpty() ? null : heading, "userPermissions", t.baseline != null ? "R" : perms(ob),
					"uri", uri(m, ob, t.baseline));
		}
		o.resultSet = x.close("_View").close("DataSet").toString();
	}

	private void find(Request r, Reply o) throws Exception {
		Container m = module(r.param("guid"));
		List<Map.Entry<Obj, String>> rows = rows(m.top, viewOf(m, r.param("viewID")), false, filterOf(r));
		List<Obj> order = new ArrayList<>();
		for (Map.Entry<Obj, String> e : rows) {
			order.add(e.getKey());
		}
		if (r.bool("backwards")) {
			java.util.Collections.reverse(order);
		}
		int startIdx = indexOf(order, r.param("startObject"));
		int endIdx = indexOf(order, r.param("endObject"));
		if (startIdx < 0) {
			startIdx = 0;
		}
		if (endIdx < 0) {
			endIdx = order.size() - 1;
		}
		String term = r.param("searchTerm", "");
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(r.bool("isRegExp") ? term : java.util.regex.Pattern.quote(term),
				r.bool("matchCase") ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE);
		Out hits = new Out();
		Obj last = null;
		for (int i = startIdx; i <= endIdx && i < order.size(); i++) {
			Obj ob = order.get(i);
			last = ob;
			for (String v : ob.attrs.values()) {
				if (p.matcher(Xml.plain(v)).find()) {
					hits.empty("Object", "guid", repo.objGuid(m, ob.abs, null));
					break;
				}
			}
		}
		o.resultSet = new Out().open("DataSet").open("SearchResults", "lastObjectCompared",
				last == null ? "" : repo.objGuid(m, last.abs, null)).raw(hits.toString()).close("SearchResults")
				.close("DataSet").toString();
	}

	private int indexOf(List<Obj> order, String guid) {
		if (guid == null || guid.isEmpty()) {
			return -1;
		}
		Target t = repo.resolve(guid);
		return t == null || t.obj == null ? -1 : order.indexOf(t.obj);
	}

	// ================================================================ locks and edits

	private Target liveObject(String guid) {
		Target t = target(guid);
		if (t.obj == null || t.baseline != null) {
			throw new Failure("1661-001", "Not a live object: " + guid);
		}
		return t;
	}

	private void requireWrite() {
		if (!perms().contains("M")) {
			throw new Failure("1430-005", "Access denied");
		}
	}

	private void requestLock(Request r, Reply o) {
		Target t = liveObject(r.param("objectGuid"));
		String g = repo.objKey(t.container, t.obj.abs);
		String session = r.param("sessionId", "");
		String instance = r.param("instanceId", "");
		Lock held = repo.locks.get(g);
		if (held != null && !(held.sessionId.equals(session) && held.instanceId.equals(instance))) {
			o.resultSet = "<DataSet>" + new Out().empty("Lock", "guid", repo.objGuid(t.container, t.obj.abs, null), "lockStatus", "denied", "lockedBy", held.user,
					"lockedAt", held.at, "lockScope", "Node") + "</DataSet>";
			return;
		}
		requireWrite();
		if (held == null) {
			held = new Lock();
			held.lockId = "L" + (++repo.lockCounter);
			held.user = current == null ? "" : current.name;
			held.sessionId = session;
			held.instanceId = instance;
			held.at = Repo.now();
			repo.locks.put(g, held);
		}
		o.resultSet = "<DataSet>" + new Out().empty("Lock", "guid", repo.objGuid(t.container, t.obj.abs, null), "lockStatus", "granted", "lockId", held.lockId)
				+ "</DataSet>";
	}

	private void releaseLock(Request r, Reply o) {
		Target t = liveObject(r.param("objectGuid"));
		String g = repo.objKey(t.container, t.obj.abs);
		Lock held = repo.locks.get(g);
		if (held == null || !held.lockId.equals(r.param("lockId"))) {
			throw new Failure("1900-013", "Invalid lock id");
		}
		repo.locks.remove(g);
		o.resultSet = "<DataSet>" + new Out().empty("Lock", "guid", repo.objGuid(t.container, t.obj.abs, null), "lockStatus", "released") + "</DataSet>";
	}

	private void editObjectAttribute(Request r, Reply o) {
		Target t = liveObject(r.param("objectGuid"));
		Container m = t.container;
		String g = repo.objKey(m, t.obj.abs);
		Lock held = repo.locks.get(g);
		if (held == null || !held.lockId.equals(r.param("lockId"))) {
			throw new Failure("1900-013", "Invalid lock id");
		}
		Repo.Guid dg = Repo.Guid.parse(r.param("attrdefGuid"));
		AttrDef d = dg == null ? null : repo.defs.get(dg.num("19"));
		if (d == null || !repo.kinds.get(Repo.K_OBJECT).defs.contains(d.id)) {
			throw new Failure("1110-002", "Unknown attribute definition");
		}
		if (d.systemMaintained) {
			throw new Failure("1430-005", "Attribute is system maintained");
		}
		if (!fitsType(d, Xml.plain(r.param("newVal", "")).trim())) {
			throw new Failure("1900-009", "Illegal value for " + d.name + ": " + Xml.plain(r.param("newVal", "")));
		}
		t.obj.attrs.put(d.id, r.param("newVal", ""));
		touch(m, t.obj);
		Out x = new Out().open("DataSet");
		if (r.bool("releaseLock")) {
			repo.locks.remove(g);
			x.empty("Lock", "guid", repo.objGuid(m, t.obj.abs, null), "lockStatus", "released");
		}
		writeObject(x, m, t.obj, null);
		o.resultSet = x.close("DataSet").toString();
		o.dcns.add(dcn(m, List.of(Map.entry(t.obj.abs, "M"))));
	}

	/** Whether a new value (plain text; empty = no value) has the form of the definition's type. */
	private boolean fitsType(AttrDef d, String v) {
		AttrType t = repo.types.get(d.type);
		if (v.isEmpty() || t.fundamental.equals("TEXT") || t.fundamental.equals("STRING")) {
			return true;
		}
		try {
			switch (t.fundamental) {
				case "NUMBER":
					Long.parseLong(v);
					return true;
				case "DECIMAL":
					Double.parseDouble(v);
					return true;
				case "DATE-TIME":
					java.time.LocalDateTime.parse(v.length() == 10 ? v + "T00:00:00" : v);
					return true;
				case "USERNAME":
					return repo.user(v) != null;
				case "BOOLEAN":
					return v.equals("true") || v.equals("false");
				case "ENUMERATION": {
					String[] ids = v.split(",");
					for (String id : ids) {
						int i = Integer.parseInt(id.trim());
						if (i < 0 || i >= t.values.size() || t.values.get(i) == null) {
							return false;
						}
					}
					return d.multi || ids.length == 1;
				}
				default:
					return true;
			}
		} catch (RuntimeException notOfTheForm) {
			return false;
		}
	}

	private void touch(Container m, Obj ob) {
		repo.changed(ob, ob.parent, m);
		String now = Repo.now();
		String who = current == null ? "" : current.name;
		ob.attrs.put(Repo.D_MOD_BY, who);
		ob.attrs.put(Repo.D_MOD_ON, now);
		ob.attrs.put(Repo.D_MOD_TIME, now);
		m.modifiedBy = who;
		m.modifiedOn = now;
	}

	/** A data-change notification for objects of a module (absno, change type); ersTimestamp in seconds (the app multiplies by 1000). */
	private String dcn(Container m, List<Map.Entry<Integer, String>> changes) {
		String seq = repo.nextSequence();
		Out x = dcset(m, seq);
		for (Map.Entry<Integer, String> c : changes) {
			x.open("dc", "uri", String.valueOf(c.getKey()), "ersSequence", seq).empty("invalidation", "name",
					c.getValue()).close("dc");
		}
		return x.close("dcset").close("dcmessage").toString();
	}

	/** A data-change notification for a container itself (Cp created, M modified). */
	private String dcn(Container c, String invalidation) {
		return dcset(c, repo.nextSequence()).empty("invalidation", "name", invalidation).close("dcset").close("dcmessage")
				.toString();
	}

	private Out dcset(Container c, String seq) {
		return new Out().open("dcmessage").open("dcset", "uri", repo.containerGuid(c), "ersSequence", seq,
				"ersTimestamp", String.valueOf(System.currentTimeMillis() / 1000), "workingSet", "TRS,LinkQuery,Reporting");
	}

	// ================================================================ structure changes

	private static String placement(String below) {
		String p = below == null ? "" : below.toUpperCase();
		return p.contains("BELOW") ? "BELOW" : p.contains("BEFORE") ? "BEFORE" : "AFTER";
	}

	/** Inserts o relative to the reference (an object, or null for the module itself). */
	private void place(Container m, Obj o, Obj ref, String placement) {
		if (ref == null) {
			o.parent = null;
			m.top.add(0, o);
		} else if (placement.equals("BELOW")) {
			o.parent = ref;
			ref.children.add(0, o); // first child, as the app's own model places it (HierarchyObjectImp)
		} else {
			o.parent = ref.parent;
			List<Obj> sib = m.siblings(ref);
			int i = sib.indexOf(ref);
			sib.add(placement.equals("BEFORE") ? i : i + 1, o);
		}
		repo.changed(o, o.parent, m);
	}

	private Obj newObject(Container m) {
		Obj o = new Obj();
		o.abs = m.nextAbs++;
		String now = Repo.now();
		String who = current == null ? "" : current.name;
		o.attrs.put(Repo.D_HEADING, "");
		o.attrs.put(Repo.D_TEXT, "");
		o.attrs.put(Repo.D_CRE_BY, who);
		o.attrs.put(Repo.D_CRE_ON, now);
		o.attrs.put(Repo.D_MOD_BY, who);
		o.attrs.put(Repo.D_MOD_ON, now);
		o.attrs.put(Repo.D_MOD_TIME, now);
		m.objects.put(o.abs, o);
		return o;
	}

	private List<Map.Entry<Integer, String>> parentChange(Obj o, String kind) {
		List<Map.Entry<Integer, String>> ch = new ArrayList<>();
		ch.add(Map.entry(o.abs, kind));
		if (o.parent != null) {
			ch.add(Map.entry(o.parent.abs, "M"));
		}
		return ch;
	}

	private Obj createAt(Container m, Target ref, String below, Reply out) {
		Obj o = newObject(m);
		place(m, o, ref.obj, placement(below));
		touch(m, o);
		out.dcns.add(dcn(m, parentChange(o, "C")));
		return o;
	}

	private void createObject(Request r, Reply o) {
		requireWrite();
		Target ref = target(r.param("guid"));
		if (ref.container == null || !ref.container.isModule() || ref.baseline != null) {
			throw new Failure("1661-001", "Not in a live module");
		}
		Obj created = createAt(ref.container, ref, r.param("below"), o);
		Out x = new Out().open("DataSet");
		writeObject(x, ref.container, created, null);
		o.resultSet = x.close("DataSet").toString();
	}

	private void subtree(Obj o, List<Obj> out) {
		out.add(o);
		for (Obj c : o.children) {
			subtree(c, out);
		}
	}

	private void softDelete(Request r, Reply o, boolean delete) {
		requireWrite();
		Target t = liveObject(r.param("guid"));
		List<Obj> all = new ArrayList<>();
		subtree(t.obj, all);
		String g = repo.objKey(t.container, t.obj.abs);
		Lock held = repo.locks.get(g);
		if (held != null && current != null && !held.user.equals(current.name)) {
			throw new Failure("1520-005", "Object is locked by " + held.user);
		}
		List<Map.Entry<Integer, String>> changes = new ArrayList<>();
		for (Obj ob : all) {
			ob.deleted = delete;
			touch(t.container, ob);
			changes.add(Map.entry(ob.abs, delete ? "D" : "M"));
		}
		// the descendants first (the app takes the object's view rows from them), then the objects themselves
		Out x = new Out().open("DataSet").open("Descendants");
		for (Obj ob : all.subList(1, all.size())) {
			x.empty("Object", "guid", repo.objGuid(t.container, ob.abs, null));
		}
		x.close("Descendants");
		for (Obj ob : all) {
			writeObject(x, t.container, ob, null);
		}
		o.resultSet = x.close("DataSet").toString();
		o.dcns.add(dcn(t.container, changes));
	}

	private Target sameModuleTarget(Request r, Target src) {
		Target dst = target(r.param("targetGuid"));
		if (dst.baseline != null || dst.container != src.container || dst.obj == null && !dst.container.isModule()) {
			throw new Failure("1900-018", "Cannot copy or move between documents");
		}
		return dst;
	}

	private void moveObject(Request r, Reply o) {
		requireWrite();
		Target src = liveObject(r.param("guid"));
		Target dst = sameModuleTarget(r, src);
		Container m = src.container;
		if (dst.obj != null && dst.obj.isWithin(src.obj)) {
			throw new Failure("1900-021", "Cannot move into itself");
		}
		Obj oldParent = src.obj.parent;
		m.siblings(src.obj).remove(src.obj);
		repo.changed(oldParent);
		place(m, src.obj, dst.obj, placement(r.param("below")));
		touch(m, src.obj);
		List<Obj> all = new ArrayList<>();
		subtree(src.obj, all);
		Out x = new Out().open("DataSet");
		for (Obj ob : all) {
			writeObject(x, m, ob, null);
		}
		o.resultSet = x.close("DataSet").toString();
		List<Map.Entry<Integer, String>> changes = parentChange(src.obj, "M");
		if (oldParent != null && oldParent != src.obj.parent) {
			changes.add(Map.entry(oldParent.abs, "M"));
		}
		o.dcns.add(dcn(m, changes));
	}

	private Obj copyTree(Container m, Obj from, boolean tree) {
		Obj c = newObject(m);
		for (Map.Entry<Integer, String> a : from.attrs.entrySet()) {
			if (a.getKey() != Repo.D_CRE_BY && a.getKey() != Repo.D_CRE_ON && a.getKey() != Repo.D_MOD_BY
					&& a.getKey() != Repo.D_MOD_ON && a.getKey() != Repo.D_MOD_TIME) {
				c.attrs.put(a.getKey(), a.getValue());
			}
		}
		if (tree) {
			for (Obj k : from.children) {
				if (!k.deleted) {
					Obj kc = copyTree(m, k, true);
					kc.parent = c;
					c.children.add(kc);
				}
			}
		}
		return c;
	}

	private void copyObject(Request r, Reply o) {
		requireWrite();
		Target src = liveObject(r.param("guid"));
		Target dst = sameModuleTarget(r, src);
		Container m = src.container;
		boolean tree = r.bool("copyTree");
		Obj newParent = dst.obj == null || placement(r.param("below")).equals("BELOW") ? dst.obj : dst.obj.parent;
		if (tree && newParent != null && newParent.isWithin(src.obj)) {
			throw new Failure("1900-021", "Cannot copy into itself");
		}
		Obj copy = copyTree(m, src.obj, tree);
		place(m, copy, dst.obj, placement(r.param("below")));
		List<Obj> all = new ArrayList<>();
		subtree(copy, all);
		Out x = new Out().open("DataSet");
		List<Map.Entry<Integer, String>> changes = new ArrayList<>();
		for (Obj ob : all) {
			writeObject(x, m, ob, null);
			changes.add(Map.entry(ob.abs, "C"));
		}
		if (copy.parent != null) {
			changes.add(Map.entry(copy.parent.abs, "M"));
		}
		o.resultSet = x.close("DataSet").toString();
		o.dcns.add(dcn(m, changes));
	}

	// ================================================================ links

	private void createLink(Request r, Reply o) {
		requireWrite();
		Target s = liveObject(r.param("sourceGuid"));
		Target t = liveObject(r.param("targetGuid"));
		Link l = new Link();
		l.srcMod = s.container.id;
		l.srcAbs = s.obj.abs;
		l.tgtMod = t.container.id;
		l.tgtAbs = t.obj.abs;
		for (Link e : repo.links) {
			if (e.srcMod == l.srcMod && e.srcAbs == l.srcAbs && e.tgtMod == l.tgtMod && e.tgtAbs == l.tgtAbs) {
				throw new Failure("1110-002", "Link exists");
			}
		}
		repo.links.add(l);
		linkReply(o, s, t, "C");
	}

	private void linkReply(Reply o, Target s, Target t, String linkChange) {
		repo.changed(s.obj, t.obj);
		Out x = new Out().open("DataSet");
		writeObject(x, s.container, s.obj, null);
		writeObject(x, t.container, t.obj, null);
		o.resultSet = x.close("DataSet").toString();
		// the source's notification names the link and its target (C created, D deleted), for the app's link-query store
		String change = new Out().open("LinkChanges").empty("LinkChange", "viewId", "", "changeType", linkChange, "type",
				repo.linkModuleGuid(), "target", uri(t.container, t.obj)).close("LinkChanges").toString();
		o.dcns.add(dcn(s.container, List.of(Map.entry(s.obj.abs, "l"))).replace("</dc>", change + "</dc>"));
		o.dcns.add(dcn(t.container, List.of(Map.entry(t.obj.abs, "l"))));
	}

	private void deleteLink(Request r, Reply o) {
		requireWrite();
		Target lt = repo.resolve(r.param("guid"));
		if (lt == null || lt.link == null) {
			throw new Failure("1910-013", "Cannot find link");
		}
		repo.links.remove(lt.link);
		Container tm = repo.containers.get(lt.link.tgtMod);
		Target t = new Target();
		t.container = tm;
		t.obj = tm.objects.get(lt.link.tgtAbs);
		linkReply(o, lt, t, "D");
	}

	private void externalLink(Request r, Reply o, boolean create) {
		requireWrite();
		Target t = liveObject(r.param("guid"));
		if (create) {
			ExtLink e = new ExtLink();
			e.name = r.param("name", "");
			e.description = r.param("description", "");
			e.linkPath = r.param("linkPath", "");
			e.direction = r.param("direction", "out");
			e.isURL = r.param("isURL", "true");
			e.type = r.param("type", "");
			t.obj.external.add(e);
		} else if (!t.obj.external.removeIf(e -> e.linkPath.equals(r.param("linkPath"))
				&& (r.param("type") == null || e.type.equals(r.param("type"))))) {
			throw new Failure("1910-013", "Cannot find link");
		}
		repo.changed(t.obj);
		Out x = new Out().open("DataSet");
		writeObject(x, t.container, t.obj, null);
		o.resultSet = x.close("DataSet").toString();
		o.dcns.add(dcn(t.container, List.of(Map.entry(t.obj.abs, "l"))));
	}

	// ================================================================ baselines

	private void signBaseline(Request r, Reply o) {
		Target t = target(r.param("baselineGuid"));
		if (t.baseline == null || t.obj != null) {
			throw new Failure("1661-001", "Not a baseline");
		}
		User signer = repo.user(r.param("name"));
		if (signer == null || !signer.password.equals(r.param("password"))) {
			throw new Failure("1800-004", "Signature failed: bad credentials");
		}
		String[] sig = { signer.name, Repo.now(), r.param("label", ""), signer.fullName, r.param("comments", "") };
		t.baseline.signatures.add(sig);
		o.resultSet = "<DataSet>" + new Out().empty("Signature", "signatory", sig[0], "signedon", sig[1], "label",
				sig[2], "details", sig[3], "comments", sig[4]) + "</DataSet>";
	}

	// ================================================================ OSLC / access

	/**
	 * The repository's OSLC configuration: each seeded friend is the partner server at the setting
	 * ers.partner.url, sent as the friends document (FriendConfigData), as a Provider with its link types
	 * (CalmLinkConfig) and as the service type each link type may point at (Link2ServiceType).
	 */
	private void getOslcConfiguration(Request r, Reply o) {
		String root = settings.partnerUrl();
		StringBuilder rdf = new StringBuilder("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:jd=\"http://jazz.net/xmlns/prod/jazz/discovery/1.0/\""
				+ " xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\">");
		Out providers = new Out();
		for (Element f : repo.friends) {
			rdf.append("<jd:Friend rdf:about=\"").append(Xml.attr(root + "/rootservices")).append("\">")
					.append("<dc:title>").append(Xml.text(f.getAttribute("title"))).append("</dc:title>")
					.append("<jd:rootServices rdf:resource=\"").append(Xml.attr(root + "/rootservices")).append("\"/>")
					.append("<jfs:oauthDomain rdf:resource=\"").append(Xml.attr(root)).append("\"/>")
					.append("</jd:Friend>");
			providers.open("Provider", "serviceTypeUri", f.getAttribute("serviceTypeUri"), "consumerKey",
					f.getAttribute("consumerKey"), "sharedSecret", f.getAttribute("sharedSecret"), "serverRootServicesUri",
					root + "/rootservices", "uri", root + "/provider", "title", f.getAttribute("title"), "useForwardLinks",
					f.getAttribute("useForwardLinks"), "useBackLinks", f.getAttribute("useBackLinks"), "linkDiscovery",
					f.getAttribute("linkDiscovery"), "gcAware", f.hasAttribute("gcAware") ? f.getAttribute("gcAware") : "0");
			for (Element lt : Repo.kids(f)) {
				providers.empty("CalmLinkConfig", "linkTypeUri", lt.getAttribute("linkTypeUri"), "name", lt.getAttribute("name"),
						"catalogElementName", lt.getAttribute("catalogElementName"), "mayCreate", lt.getAttribute("mayCreate"));
			}
			providers.close("Provider");
			for (Element lt : Repo.kids(f)) {
				providers.empty("Link2ServiceType", "linkTypeUri", lt.getAttribute("linkTypeUri"), "serviceTypeUri",
						f.getAttribute("serviceTypeUri"));
			}
		}
		Out x = new Out().open("DataSet");
		if (!repo.friends.isEmpty()) {
			x.empty("FriendConfigData", "data", rdf.append("</rdf:RDF>").toString());
		}
		// one GlobalConfigurationServer element whose children name a server each (title, picker URL)
		if (!repo.gcServers.isEmpty()) {
			x.open("GlobalConfigurationServer");
			for (Map.Entry<String, String> gc : repo.gcServers.entrySet()) {
				x.empty("Server", "gcServerTitle", gc.getKey(), "configurationPickerURL", gc.getValue());
			}
			x.close("GlobalConfigurationServer");
		}
		for (Map.Entry<String, String> dxl : repo.dxlServices.entrySet()) {
			x.empty("DXLServices", "name", dxl.getKey(), "description", dxl.getValue());
		}
		o.resultSet = x.raw(providers.toString()).close("DataSet").toString();
	}

	/**
	 * Runs one of the seeded DXL services on the argument list the client sent: countObjects (module id or
	 * name) gives the number of the module's objects; findObjects (module, phrase) the comma-separated
	 * absolute numbers of the objects whose heading or text contains the phrase, ignoring case.
	 */
	private void runDxlOslcService(Request r, Reply o) {
		requireUser();
		String name = r.param("dxlServiceName", "");
		if (!repo.dxlServices.containsKey(name)) {
			throw new Failure("1110-002", "No such DXL service: " + name);
		}
		String args = r.param("argumentList", "").trim();
		int comma = args.indexOf(',');
		String moduleArg = (comma < 0 ? args : args.substring(0, comma)).trim();
		if (moduleArg.isEmpty()) {
			throw new Failure("1110-001", name + ": the module argument is missing");
		}
		Container m = null;
		for (Container c : repo.containers.values()) {
			if (c.isModule() && (moduleArg.equals(String.valueOf(c.id)) || moduleArg.equals(c.name))) {
				m = c;
			}
		}
		if (m == null) {
			throw new Failure("1661-001", name + ": no such module: " + moduleArg);
		}
		String result;
		if (name.equals("countObjects")) {
			int n = 0;
			for (Obj ob : m.objects.values()) {
				n += ob.deleted ? 0 : 1;
			}
			result = String.valueOf(n);
		} else {
			String phrase = comma < 0 ? "" : args.substring(comma + 1).trim().toLowerCase();
			if (phrase.isEmpty()) {
				throw new Failure("1110-001", name + ": the phrase argument is missing");
			}
			List<String> found = new ArrayList<>();
			for (Obj ob : m.objects.values()) {
				String text = Xml.plain(ob.attrs.get(Repo.D_HEADING)) + " " + Xml.plain(ob.attrs.get(Repo.D_TEXT));
				if (!ob.deleted && text.toLowerCase().contains(phrase)) {
					found.add(String.valueOf(ob.abs));
				}
			}
			result = String.join(",", found);
		}
		o.resultSet = "<DataSet>" + new Out().element("Result", result) + "</DataSet>";
	}

	private Target resource(String uri) {
		Target t = repo.resolveUri(uri);
		if (t == null) {
			throw new Failure("1661-001", "Resource not found: " + uri);
		}
		return t;
	}

	private void checkAccess(Request r, Reply o) {
		Target t = repo.resolveUri(r.param("resourceUri"));
		boolean access = t != null && (t.obj != null ? perms(t.obj) : perms()).contains("R");
		o.resultSet = "<DataSet>" + new Out().empty("Result", "hasAccess", String.valueOf(access)) + "</DataSet>";
	}

	private void uriList(Reply o, Target t, List<Obj> objs) {
		Out x = new Out().open("DataSet");
		for (Obj ob : objs) {
			if (!ob.deleted) {
				x.empty("Requirement", "uri", uri(t.container, ob, t.baseline));
			}
		}
		o.resultSet = x.close("DataSet").toString();
	}

	private void getAllRequirements(Request r, Reply o) {
		Target t = resource(r.param("resourceUri"));
		if (!t.container.isModule() || t.obj != null) {
			throw new Failure("1661-001", "Not a module");
		}
		uriList(o, t, new ArrayList<>((t.baseline != null ? t.baseline.objects : t.container.objects).values()));
	}

	private void getAclInheritingResources(Request r, Reply o) {
		Target t = resource(r.param("resourceUri"));
		List<Obj> all = new ArrayList<>();
		if (t.obj != null) {
			subtree(t.obj, all);
			all.remove(0);
		} else if (t.container.isModule()) {
			all.addAll((t.baseline != null ? t.baseline.objects : t.container.objects).values());
		}
		uriList(o, t, all);
	}

	private void getAttributeInheritingRequirements(Request r, Reply o) {
		Target t = resource(r.param("requirementUri"));
		List<Obj> all = new ArrayList<>();
		if (t.obj != null) {
			subtree(t.obj, all);
			all.remove(0);
		}
		uriList(o, t, all);
	}

	private void getLinks(Request r, Reply o) {
		Target t = resource(r.param("resourceUri"));
		Out x = new Out().open("DataSet");
		x.open(t.obj != null ? "Object" : "_Document", "uri", uri(t.container, t.obj)).open("Links");
		if (t.obj != null) {
			for (ExtLink e : t.obj.external) {
				x.empty("ExternalLink", "type", e.type, "linkPath", e.linkPath);
			}
		}
		o.resultSet = x.close("Links").close(t.obj != null ? "Object" : "_Document").close("DataSet").toString();
	}

	/** Applies COMMANDS (EditAttribute, CreateExternalLink, DeleteLink, DeleteCalmLink) to an object. */
	private void applyCommands(Container m, Obj ob, Element commands) {
		for (Element c : Repo.kids(commands)) {
			switch (c.getTagName()) {
				case "EditAttribute": {
					AttrDef d = repo.defByName(c.getAttribute("attrName"));
					if (d == null || d.systemMaintained) {
						throw new Failure("1110-002", "Cannot edit attribute " + c.getAttribute("attrName"));
					}
					ob.attrs.put(d.id, c.getAttribute("value"));
					break;
				}
				case "CreateExternalLink": {
					ExtLink e = new ExtLink();
					e.name = c.getAttribute("name");
					e.description = c.getAttribute("description");
					e.linkPath = c.getAttribute("linkPath");
					e.direction = c.hasAttribute("direction") && !c.getAttribute("direction").isEmpty()
							? c.getAttribute("direction") : "out";
					e.isURL = c.hasAttribute("isURL") ? c.getAttribute("isURL") : "true";
					e.type = c.getAttribute("type");
					ob.external.add(e);
					break;
				}
				case "DeleteLink":
				case "DeleteCalmLink":
					ob.external.removeIf(e -> e.linkPath.equals(c.getAttribute("linkPath"))
							&& e.type.equals(c.getAttribute("type")));
					break;
				default:
					throw new Failure("1110-002", "Unknown command " + c.getTagName());
			}
		}
		touch(m, ob);
	}

	private Element wrappedAttachment(Request r, String tag) throws Exception {
		Element e = r.attachment(tag);
		if (e == null) {
			throw new Failure("1110-001", "Missing " + tag);
		}
		return e;
	}

	private Lock otherLock(Container m, Obj ob) {
		Lock l = repo.locks.get(repo.objKey(m, ob.abs));
		return l != null && (current == null || !l.user.equals(current.name)) ? l : null;
	}

	private void requirementCompositeEdit(Request r, Reply o) throws Exception {
		requireWrite();
		Element put = wrappedAttachment(r, "RequirementPut");
		Target t = liveObject(put.getAttribute("guid"));
		Lock l = otherLock(t.container, t.obj);
		Out x = new Out().open("DataSet");
		if (l != null) {
			x.empty("Lock", "guid", repo.objGuid(t.container, t.obj.abs, null), "lockStatus", "denied", "lockedBy", l.user, "lockedAt", l.at,
					"lockScope", "Node");
		} else {
			applyCommands(t.container, t.obj, put);
			writeObject(x, t.container, t.obj, null);
			o.dcns.add(dcn(t.container, List.of(Map.entry(t.obj.abs, "M"))));
		}
		o.resultSet = x.close("DataSet").toString();
	}

	private void requirementCollectionCompositeEdit(Request r, Reply o) throws Exception {
		requireWrite();
		Element put = wrappedAttachment(r, "RequirementCollectionPut");
		Container m = module(put.getAttribute("guid"));
		Out x = new Out().open("DataSet");
		for (Element c : Repo.kids(put)) {
			if (c.getTagName().equals("EditAttribute")) {
				String name = c.getAttribute("attrName");
				if (name.equals("Name") || name.equals("Description")) {
					if (name.equals("Name")) {
						m.name = Xml.plain(c.getAttribute("value"));
					} else {
						m.description = Xml.plain(c.getAttribute("value"));
					}
					continue;
				}
				throw new Failure("1110-002", "Cannot edit module attribute " + name);
			}
		}
		m.modifiedOn = Repo.now();
		m.modifiedBy = current == null ? "" : current.name;
		repo.changed(m);
		writeModule(x, m);
		o.resultSet = x.close("DataSet").toString();
		o.dcns.add(dcn(m, "M"));
	}

	private void requirementCreateAndInitialise(Request r, Reply o) throws Exception {
		requireWrite();
		Element post = wrappedAttachment(r, "RequirementPost");
		Target ref = target(post.getAttribute("guid"));
		if (ref.container == null || !ref.container.isModule() || ref.baseline != null) {
			throw new Failure("1661-001", "Not in a live module");
		}
		Obj created = createAt(ref.container, ref, post.getAttribute("position"), o);
		applyCommands(ref.container, created, post);
		o.resultSet = "<DataSet>" + new Out().empty("Object", "guid", repo.objGuid(ref.container, created.abs, null),
				"url", uri(ref.container, created)) + "</DataSet>";
	}

}
