package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.dataaccess.manager.cacheobjects.AbstractCacheableObject;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussionsObjectSet;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableHashMap;
import com.torlavex.festival.datamodel.discussions.AbstractDiscussionsOperation;
import com.torlavex.festival.datamodel.discussions.DiscussionsException;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Runs discussions operations against an ERS repository. Each operation is sent on its own as the
 * commandObject of an ExecuteCommand request (see ErsDiscussionsServerCommunicationsImpl); an
 * Error reply raises DISCUSSIONS_REPOSITORY_ERROR, a Status failure reply a ServerException.
 * <p>
 * The payload is not given by these sources; it is written as one element naming the operation,
 * for example
 * <pre>
 * &lt;DiscussionsOperation name="AddCommentToDiscussionOperation" guid="DISCUSSION-GUID"
 *     baselineIndex="" objectDataTimestamp="0" resultingState="CLOSED"&gt;
 *   &lt;Comment currentAtCreation="true" guid="COMMENT-GUID"&gt;DRML&lt;/Comment&gt;
 * &lt;/DiscussionsOperation&gt;
 * </pre>
 * The content of a query reply is not given by these sources either; the elements read inside
 * the reply's Container are (times in milliseconds since 1970, DRML as element text):
 * <pre>
 * GetDiscussionSetOperation, GetDiscussionOperation:
 *   &lt;Discussion guid closed commentSet createdBy createdByFullName createdOn lastModifiedBy
 *       lastModifiedOn&gt;&lt;Summary&gt;DRML&lt;/Summary&gt;&lt;CommentSet .../&gt;&lt;/Discussion&gt;*
 *   (the CommentSet as below: a discussion of a set is read without GetCommentSetOperation)
 * GetCommentOperation:
 *   &lt;Comment guid createdBy createdByFullName createdOn lastModifiedBy lastModifiedOn
 *       containingModuleVersion currentAtCreation&gt;DRML&lt;/Comment&gt;
 *   (containingModuleVersion: the baselineIndex of the operation that added the comment;
 *   currentAtCreation: as sent on the added Comment; both also read on a Discussion)
 * GetCommentSetOperation:
 *   &lt;CommentSet guid&gt;&lt;Comment guid/&gt;*&lt;/CommentSet&gt;
 * GetModuleDiscussionIndicatorOperation (the objects of the module that have discussions):
 *   &lt;Object guid/&gt;*
 * </pre>
 * An empty Container answers a query with "none"; an action is accepted by any reply that is not
 * an error, such as an empty Container.
 */
public class ErsDiscussionsOperationManager implements ServerDiscussions.DiscussionsOperationManager {

	private static final String OPERATION_ELEMENT = "DiscussionsOperation";

	private final ErsDiscussionsServerCommunications communications;
	/**
	 * Must be set before a query whose reply holds discussions, comments, comment sets or
	 * indicators, because the objects read from replies are created through it.
	 */
	private IdentifiableObjectManager identifiableObjectManager;
	/**
	 * Must be set before any operation is sent; without it every request raises
	 * UNEXPECTED_EXCEPTION.
	 */
	private Urn repositoryUrn;

	public ErsDiscussionsOperationManager(ErsDiscussionsServerCommunications communications) {
		this.communications = communications;
	}

	@Override
	public void setIdentifiableObjectManager(IdentifiableObjectManager identifiableObjectManager) {
		this.identifiableObjectManager = identifiableObjectManager;
	}

	@Override
	public AbstractDiscussionsOperation.AbstractDiscussionsActionOperation getActionOperation(
			Class<? extends AbstractDiscussionsOperation.AbstractDiscussionsActionOperation> actionOperationClass) {
		return newOperation(actionOperationClass);
	}

	@Override
	public AbstractDiscussionsOperation.AbstractDiscussionsQueryOperation getQueryOperation(
			Class<? extends AbstractDiscussionsOperation.AbstractDiscussionsQueryOperation> queryOperationClass) {
		return newOperation(queryOperationClass);
	}

	/**
	 * The caller (IdentifiableObjectManager.writeChanges) applies the results once all operations
	 * have been accepted.
	 */
	@Override
	public void executeOperations(List<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation> operations) {
		// Operations are sent one at a time in list order. The first refused one raises and the
		// rest are not sent, while those before it have already been sent. An empty list sends
		// nothing.
		for (AbstractDiscussionsOperation.AbstractDiscussionsActionOperation operation : operations) {
			// The reply to an action is only checked for errors, then released.
			execute(operation).close();
		}
	}

	/**
	 * Stores what the server returned in the operation; objects made from the reply are introduced
	 * into the identifiable object manager.
	 */
	@Override
	public void executeDiscussionQueryOperation(AbstractDiscussionsOperation.AbstractDiscussionsQueryOperation queryOperation) {
		// The request is sent before the query type is checked, so an unsupported type fails after
		// reaching the server.
		ErsDiscussionsServerResult result = execute(queryOperation);
		try {
			XmlResultIterator iterator = result.getResultIterator();
			// Each branch reads the top-level elements of the reply's Container. Single-result
			// queries read only the first element and ignore any further ones; an empty Container
			// gives null.
			if (queryOperation instanceof AbstractDiscussionsOperation.GetDiscussionSetOperation) {
				List<CacheableDiscussion> discussions = new ArrayList<CacheableDiscussion>();
				for (; iterator.hasElement(); iterator.getNext()) {
					discussions.add(readDiscussion(iterator));
				}
				((AbstractDiscussionsOperation.GetDiscussionSetOperation) queryOperation).setRetrievedDiscussions(discussions);
			} else if (queryOperation instanceof AbstractDiscussionsOperation.GetDiscussionOperation) {
				((AbstractDiscussionsOperation.GetDiscussionOperation) queryOperation).setRetrievedDiscussion(
						iterator.hasElement() ? readDiscussion(iterator) : null);
			} else if (queryOperation instanceof AbstractDiscussionsOperation.GetCommentOperation) {
				((AbstractDiscussionsOperation.GetCommentOperation) queryOperation).setRetrievedComment(
						iterator.hasElement() ? readComment(iterator) : null);
			} else if (queryOperation instanceof AbstractDiscussionsOperation.GetCommentSetOperation) {
				((AbstractDiscussionsOperation.GetCommentSetOperation) queryOperation).setCommentSetGuid(
						iterator.hasElement() ? readCommentSet(iterator) : null);
			} else if (queryOperation instanceof AbstractDiscussionsOperation.GetModuleDiscussionIndicatorOperation) {
				// The map's GUID is derived from the module, so each module has one indicator map.
				Guid moduleGuid = IdentityConverter.getInstance().toModuleGuid(queryOperation.getPrimaryIdentifier());
				CacheableHashMap<Guid, Boolean> indicators =
						new CacheableHashMap<Guid, Boolean>(GuidFactory.deriveDiscussionIndicatorMapGuid(moduleGuid));
				for (; iterator.hasElement(); iterator.getNext()) {
					// Listed objects map to TRUE; objects without discussions are absent rather
					// than FALSE.
					indicators.put(ErsXmlUtils.getOptionalAttributeGuid(iterator), Boolean.TRUE);
				}
				// The map is introduced even when the reply lists no objects.
				identifiableObjectManager.introduce(indicators);
			} else {
				throw new DiscussionsException(DiscussionsException.Reason.OPERATION_NOT_FOUND, null,
						queryOperation.getClass().getName());
			}
		} finally {
			// Released in finally, also when reading fails or the query type is unknown.
			result.close();
		}
	}

	private CacheableDiscussion readDiscussion(XmlResultIterator iterator) {
		CacheableDiscussion discussion = identifiableObjectManager.newInstance(CacheableDiscussion.class,
				ErsXmlUtils.getOptionalAttributeGuid(iterator));
		readCommonAttributes(iterator, discussion);
		// A missing attribute, or anything other than "true" in any letter case, gives false.
		discussion.setClosed(Boolean.parseBoolean(iterator.getAttributeValue("closed")));
		// A CommentSet child read below replaces this attribute's value.
		discussion.setCommentSet(guidAttribute(iterator, "commentSet"));
		XmlResultIterator children = iterator.getChildIterator();
		for (; children.hasElement(); children.getNext()) {
			// Other child elements are skipped.
			if ("Summary".equals(children.getElementName())) {
				discussion.setSummary(new DrmlValueImpl(children.getDescendentText()));
			} else if ("CommentSet".equals(children.getElementName())) {
				discussion.setCommentSet(readCommentSet(children));
			}
		}
		return discussion;
	}

	private CacheableComment readComment(XmlResultIterator iterator) {
		CacheableComment comment = identifiableObjectManager.newInstance(CacheableComment.class,
				ErsXmlUtils.getOptionalAttributeGuid(iterator));
		readCommonAttributes(iterator, comment);
		// The body is all the text below the Comment element.
		comment.setCommentBody(new DrmlValueImpl(iterator.getDescendentText()));
		return comment;
	}

	private Guid readCommentSet(XmlResultIterator iterator) {
		CacheableDiscussionsObjectSet commentSet = identifiableObjectManager.newInstance(
				CacheableDiscussionsObjectSet.class, ErsXmlUtils.getOptionalAttributeGuid(iterator));
		XmlResultIterator children = iterator.getChildIterator();
		for (; children.hasElement(); children.getNext()) {
			// Each child gives one member GUID; the child's element name is not checked.
			commentSet.add(ErsXmlUtils.getOptionalAttributeGuid(children));
		}
		// The set itself is created in the object manager, and only its GUID goes to the caller.
		return commentSet.getGuid();
	}

	private static void readCommonAttributes(XmlResultIterator iterator, AbstractCacheableObject object) {
		object.setCreatedByUserName(iterator.getAttributeValue("createdBy"));
		object.setCreatedByFullName(iterator.getAttributeValue("createdByFullName"));
		object.setCreatedOn(dateAttribute(iterator, "createdOn"));
		object.setLastModifiedBy(iterator.getAttributeValue("lastModifiedBy"));
		object.setLastModifiedOn(dateAttribute(iterator, "lastModifiedOn"));
		// A BaselineIndexType is made even when the attribute is missing.
		object.setContainingModuleVersion(new BaselineIndexType(iterator.getAttributeValue("containingModuleVersion")));
		object.setContainingModuleVersionCurrentAtCreation(Boolean.parseBoolean(iterator.getAttributeValue("currentAtCreation")));
	}

	private static Guid guidAttribute(XmlResultIterator iterator, String name) {
		String value = iterator.getAttributeValue(name);
		return null == value ? null : new ErsGuid(value);
	}

	private static Date dateAttribute(XmlResultIterator iterator, String name) {
		String value = iterator.getAttributeValue(name);
		// The value is milliseconds since 1970; for example, "1500" gives a Date one and a half
		// seconds after that start. A value that is not a whole number raises
		// NumberFormatException.
		return null == value ? null : new Date(Long.parseLong(value));
	}

	@Override
	public void setRepositoryUrn(Urn repositoryUrn) {
		this.repositoryUrn = repositoryUrn;
	}

	@Override
	public Urn getRepositoryUrn() {
		return repositoryUrn;
	}

	/**
	 * Operations are the concrete classes of AbstractDiscussionsOperation, made with their no
	 * argument constructor.
	 */
	private <T> T newOperation(Class<T> operationClass) {
		// A null class is reported with null as its context.
		if (null == operationClass || operationClass.isInterface() || Modifier.isAbstract(operationClass.getModifiers())) {
			throw new DiscussionsException(DiscussionsException.Reason.OPERATION_NOT_FOUND, null, operationClass);
		}
		try {
			// A missing no-argument constructor, one that cannot be reached, or one that throws
			// all end as OPERATION_NOT_FOUND.
			return operationClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new DiscussionsException(DiscussionsException.Reason.OPERATION_NOT_FOUND, e, operationClass.getName());
		}
	}

	private ErsDiscussionsServerResult execute(AbstractDiscussionsOperation operation) {
		String response = communications.executeDiscussionsCommand(toPayload(operation), getRepositoryId());
		// A null or blank reply is refused before it is parsed.
		if (null == response || response.trim().length() == 0) {
			throw new DiscussionsException(DiscussionsException.Reason.DISCUSSIONS_REPOSITORY_RESPONSE_EMPTY);
		}
		// a Status failure inside DRX is raised as ServerException by the result itself
		ErsDiscussionsServerResult result = new ErsDiscussionsServerResult(response);
		if (result.isErrorResponse()) {
			// The result is closed here because the caller never receives it.
			result.close();
			throw new DiscussionsException(DiscussionsException.Reason.DISCUSSIONS_REPOSITORY_ERROR, null,
					result.getErrorString(), result.getErrorCode());
		}
		// The caller owns the result and must close it.
		return result;
	}

	private String getRepositoryId() {
		if (null == repositoryUrn) {
			throw new DiscussionsException(DiscussionsException.Reason.UNEXPECTED_EXCEPTION, null, "no repository set");
		}
		return repositoryUrn.getRepositoryId();
	}

	/**
	 * Writes the operation as described in the class comment; null values are left out.
	 */
	static String toPayload(AbstractDiscussionsOperation operation) {
		StringWriter out = new StringWriter();
		try {
			// writeStartDocument is never called, so the payload has no XML declaration and starts
			// with the element.
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			writer.writeStartElement(OPERATION_ELEMENT);
			// The simple name leaves out the package and enclosing class, for example
			// "AddCommentToDiscussionOperation".
			writer.writeAttribute("name", operation.getClass().getSimpleName());
			writeAttribute(writer, "guid", operation.getPrimaryIdentifier());
			if (operation instanceof AbstractDiscussionsOperation.AbstractDiscussionsActionOperation) {
				AbstractDiscussionsOperation.AbstractDiscussionsActionOperation action =
						(AbstractDiscussionsOperation.AbstractDiscussionsActionOperation) operation;
				writeAttribute(writer, "baselineIndex", action.getBaselineIndex());
				writeAttribute(writer, "objectDataTimestamp", action.getObjectDataTimestamp());
			}
			// The indicator query is not an action, but it also sends a baseline index.
			if (operation instanceof AbstractDiscussionsOperation.GetModuleDiscussionIndicatorOperation) {
				writeAttribute(writer, "baselineIndex",
						((AbstractDiscussionsOperation.GetModuleDiscussionIndicatorOperation) operation).getBaselineIndex());
			}
			if (operation instanceof AbstractDiscussionsOperation.CreateDiscussionOperation) {
				AbstractDiscussionsOperation.CreateDiscussionOperation create =
						(AbstractDiscussionsOperation.CreateDiscussionOperation) operation;
				// All attributes of the root must come before Summary or Comment, because an
				// XMLStreamWriter accepts attributes only straight after a start element.
				writeAttribute(writer, "objectGuid", create.getObjectToAddDiscussionTo());
				if (create.getPrimaryObject() instanceof CacheableDiscussion) {
					writeDrml(writer, "Summary", null,
							((CacheableDiscussion) create.getPrimaryObject()).getSummary());
				}
				writeComment(writer, create.getInitialComment());
			}
			if (operation instanceof AbstractDiscussionsOperation.AddCommentToDiscussionOperation) {
				AbstractDiscussionsOperation.AddCommentToDiscussionOperation add =
						(AbstractDiscussionsOperation.AddCommentToDiscussionOperation) operation;
				writeAttribute(writer, "resultingState", add.getResultingState());
				writeComment(writer, add.getCommentToAdd());
			}
			writer.writeEndElement();
			writer.close();
		} catch (XMLStreamException e) {
			// Stream failures become UNEXPECTED_EXCEPTION.
			throw new DiscussionsException(DiscussionsException.Reason.UNEXPECTED_EXCEPTION, e);
		}
		return out.toString();
	}

	private static void writeAttribute(XMLStreamWriter writer, String name, Object value) throws XMLStreamException {
		// A null value, or one whose toString gives null, is left out; false or an empty string is
		// still written.
		if (null != value && null != value.toString()) {
			writer.writeAttribute(name, value.toString());
		}
	}

	private static void writeComment(XMLStreamWriter writer, CacheableComment comment) throws XMLStreamException {
		if (null != comment) {
			writer.writeStartElement("Comment");
			writeAttribute(writer, "currentAtCreation", comment.isContainingModuleVersionCurrentAtCreation());
			// writeDrml adds the guid attribute and ends the Comment element opened here.
			writeDrml(writer, null, comment.getGuid(), comment.getCommentBody());
		}
	}

	/** With a null element the value goes into the element already open. */
	private static void writeDrml(XMLStreamWriter writer, String element, Guid guid, DrmlValue value) throws XMLStreamException {
		if (null != element) {
			writer.writeStartElement(element);
		}
		writeAttribute(writer, "guid", guid);
		if (null != value) {
			// writeCharacters escapes markup, so the DRML travels as element text and is read back
			// with getDescendentText.
			writer.writeCharacters(value.getDrmlValueAsString());
		}
		// Ends the element opened above, or the caller's element when element is null.
		writer.writeEndElement();
	}
}
