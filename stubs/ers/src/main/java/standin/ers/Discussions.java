// Stand-in for the repository server (ERS): keeps discussions and comments and answers the discussions ExecuteCommand.
package standin.ers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import standin.ers.Repo.Target;
import standin.ers.Repo.User;
import standin.ers.Xml.Out;
import standin.ers.Xml.Request;

/**
 * The commandObject of an ExecuteCommand is one DiscussionsOperation element (see the app's
 * ErsDiscussionsOperationManager); the reply is a Container holding the elements asked for, nothing
 * for an accepted action or an unknown item, or an Error (Message, Code).
 */
final class Discussions {

	static final class Discussion {
		String guid, objectKey, commentSet, summary, createdBy, createdByFullName, lastModifiedBy;
		long createdOn, lastModifiedOn;
		boolean closed;
		final List<String> comments = new ArrayList<>();
	}

	static final class Comment {
		String guid, body, createdBy, createdByFullName, moduleVersion, currentAtCreation;
		long createdOn;
	}

	private final Repo repo;
	private final Map<String, Discussion> discussions = new LinkedHashMap<>();
	private final Map<String, Comment> comments = new LinkedHashMap<>();

	Discussions(Repo repo) {
		this.repo = repo;
	}

	/** A GUID without its version part(s); the key of every discussion item. */
	static String key(String guid) {
		return guid == null ? null : guid.trim().replaceAll(":ff[0-9a-fA-F]{8}", "");
	}

	/** The discussed item's key: discussions hold for an object in every baseline of its module. */
	static String objectKey(String guid) {
		return key(guid).replaceAll(":2a[0-9a-fA-F]+", "");
	}

	/** Answers one ExecuteCommand; user is the request's user (null: no credentials). */
	String execute(Request r, User user) throws Exception {
		String payload = r.param("commandObject");
		if (payload == null || payload.isBlank()) {
			return error("No commandObject in the request", "1661-010");
		}
		Element op = Xml.parse(payload);
		String name = op.getAttribute("name");
		String guid = key(op.getAttribute("guid"));
		Out x = new Out();
		switch (name) {
			case "CreateDiscussionOperation": {
				if (user == null) {
					return error("No credentials", "1800-004");
				}
				Target t = repo.resolve(op.getAttribute("objectGuid"));
				if (t == null || (t.obj == null && (t.container == null || !t.container.isModule()))) {
					return error("No such object: " + op.getAttribute("objectGuid"), "1661-001");
				}
				if (guid.isEmpty() || discussions.containsKey(guid)) {
					return error("Discussion GUID missing or in use: " + guid, "1661-011");
				}
				Discussion d = new Discussion();
				d.guid = guid;
				d.objectKey = objectKey(op.getAttribute("objectGuid"));
				d.commentSet = guid.replaceFirst("^(AB:[^:]+):[^:]+", "$1:ca");
				d.createdBy = d.lastModifiedBy = user.name;
				d.createdByFullName = user.fullName;
				d.createdOn = d.lastModifiedOn = System.currentTimeMillis();
				for (Element e : Repo.kids(op)) {
					if ("Summary".equals(e.getTagName())) {
						d.summary = e.getTextContent();
					}
				}
				discussions.put(guid, d);
				addComment(d, op, user);
				break;
			}
			case "AddCommentToDiscussionOperation": {
				if (user == null) {
					return error("No credentials", "1800-004");
				}
				Discussion d = discussions.get(guid);
				if (d == null) {
					return error("No such discussion: " + guid, "1661-012");
				}
				String state = op.getAttribute("resultingState");
				if ("OPEN".equals(state) || "CLOSED".equals(state)) {
					d.closed = "CLOSED".equals(state);
				}
				addComment(d, op, user);
				break;
			}
			case "GetDiscussionSetOperation":
				for (Discussion d : discussions.values()) {
					if (d.objectKey.equals(objectKey(guid))) {
						writeDiscussion(x, d);
					}
				}
				break;
			case "GetDiscussionOperation":
				if (discussions.containsKey(guid)) {
					writeDiscussion(x, discussions.get(guid));
				}
				break;
			case "GetCommentOperation": {
				Comment c = comments.get(guid);
				if (c != null) {
					x.element("Comment", c.body, "guid", v(c.guid), "createdBy", c.createdBy, "createdByFullName",
							c.createdByFullName, "createdOn", String.valueOf(c.createdOn), "lastModifiedBy", c.createdBy,
							"lastModifiedOn", String.valueOf(c.createdOn), "containingModuleVersion", c.moduleVersion,
							"currentAtCreation", c.currentAtCreation);
				}
				break;
			}
			case "GetCommentSetOperation": {
				Discussion d = discussions.get(guid);
				if (d != null) {
					writeCommentSet(x, d);
				}
				break;
			}
			case "GetModuleDiscussionIndicatorOperation": {
				Target t = repo.resolve(op.getAttribute("guid"));
				List<String> seen = new ArrayList<>();
				for (Discussion d : discussions.values()) {
					Target o = repo.resolve(d.objectKey);
					if (t != null && o != null && o.obj != null && o.container == t.container && !seen.contains(d.objectKey)) {
						seen.add(d.objectKey);
						x.empty("Object", "guid", repo.objGuid(o.container, o.obj.abs, t.baseline));
					}
				}
				break;
			}
			default:
				return error("Unknown discussions operation: " + name, "1661-013");
		}
		return x.toString();
	}

	private void addComment(Discussion d, Element op, User user) {
		for (Element e : Repo.kids(op)) {
			if ("Comment".equals(e.getTagName())) {
				Comment c = new Comment();
				c.guid = key(e.getAttribute("guid"));
				c.body = e.getTextContent();
				c.createdBy = user.name;
				c.createdByFullName = user.fullName;
				c.createdOn = System.currentTimeMillis();
				c.moduleVersion = op.getAttribute("baselineIndex");
				c.currentAtCreation = e.getAttribute("currentAtCreation");
				comments.put(c.guid, c);
				d.comments.add(c.guid);
				d.lastModifiedBy = user.name;
				d.lastModifiedOn = c.createdOn;
			}
		}
	}

	private void writeDiscussion(Out x, Discussion d) {
		Comment first = comments.get(d.comments.get(0));
		x.open("Discussion", "guid", v(d.guid), "closed", String.valueOf(d.closed), "commentSet", v(d.commentSet),
				"createdBy", d.createdBy, "createdByFullName", d.createdByFullName, "createdOn",
				String.valueOf(d.createdOn), "lastModifiedBy", d.lastModifiedBy, "lastModifiedOn",
				String.valueOf(d.lastModifiedOn), "containingModuleVersion", first.moduleVersion, "currentAtCreation",
				first.currentAtCreation);
		x.element("Summary", d.summary == null ? "" : d.summary);
		writeCommentSet(x, d);
		x.close("Discussion");
	}

	private static void writeCommentSet(Out x, Discussion d) {
		x.open("CommentSet", "guid", v(d.commentSet));
		for (String c : d.comments) {
			x.empty("Comment", "guid", v(c));
		}
		x.close("CommentSet");
	}

	private static String v(String key) {
		return Repo.v(key, 0);
	}

	static String error(String message, String code) {
		return new Out().open("Error").element("Message", message).element("Code", code).close("Error").toString();
	}
}
