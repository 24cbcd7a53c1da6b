package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.datamodel.discussions.AbstractDiscussionsOperation;
import com.torlavex.festival.datamodel.discussions.DiscussionsException;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;

import java.io.StringWriter;
import java.lang.reflect.Modifier;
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
 *   &lt;Comment guid="COMMENT-GUID"&gt;DRML&lt;/Comment&gt;
 * &lt;/DiscussionsOperation&gt;
 * </pre>
 * The content of a successful query reply is not given by these sources either, so a query
 * that the server answers without an error is refused with UNEXPECTED_EXCEPTION.
 */
public class ErsDiscussionsOperationManager implements ServerDiscussions.DiscussionsOperationManager {

	private static final String OPERATION_ELEMENT = "DiscussionsOperation";

	private final ErsDiscussionsServerCommunications communications;
	private IdentifiableObjectManager identifiableObjectManager;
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
		for (AbstractDiscussionsOperation.AbstractDiscussionsActionOperation operation : operations) {
			execute(operation).close();
		}
	}

	@Override
	public void executeDiscussionQueryOperation(AbstractDiscussionsOperation.AbstractDiscussionsQueryOperation queryOperation) {
		execute(queryOperation).close();
		throw new DiscussionsException(DiscussionsException.Reason.UNEXPECTED_EXCEPTION, null,
				"unknown reply format for " + queryOperation.getClass().getSimpleName());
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
		if (null == operationClass || operationClass.isInterface() || Modifier.isAbstract(operationClass.getModifiers())) {
			throw new DiscussionsException(DiscussionsException.Reason.OPERATION_NOT_FOUND, null, operationClass);
		}
		try {
			return operationClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new DiscussionsException(DiscussionsException.Reason.OPERATION_NOT_FOUND, e, operationClass.getName());
		}
	}

	private ErsDiscussionsServerResult execute(AbstractDiscussionsOperation operation) {
		String response = communications.executeDiscussionsCommand(toPayload(operation), getRepositoryId());
		if (null == response || response.trim().length() == 0) {
			throw new DiscussionsException(DiscussionsException.Reason.DISCUSSIONS_REPOSITORY_RESPONSE_EMPTY);
		}
		// a Status failure inside DRX is raised as ServerException by the result itself
		ErsDiscussionsServerResult result = new ErsDiscussionsServerResult(response);
		if (result.isErrorResponse()) {
			result.close();
			throw new DiscussionsException(DiscussionsException.Reason.DISCUSSIONS_REPOSITORY_ERROR, null,
					result.getErrorString(), result.getErrorCode());
		}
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
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			writer.writeStartElement(OPERATION_ELEMENT);
			writer.writeAttribute("name", operation.getClass().getSimpleName());
			writeAttribute(writer, "guid", operation.getPrimaryIdentifier());
			if (operation instanceof AbstractDiscussionsOperation.AbstractDiscussionsActionOperation) {
				AbstractDiscussionsOperation.AbstractDiscussionsActionOperation action =
						(AbstractDiscussionsOperation.AbstractDiscussionsActionOperation) operation;
				writeAttribute(writer, "baselineIndex", action.getBaselineIndex());
				writeAttribute(writer, "objectDataTimestamp", action.getObjectDataTimestamp());
			}
			if (operation instanceof AbstractDiscussionsOperation.GetModuleDiscussionIndicatorOperation) {
				writeAttribute(writer, "baselineIndex",
						((AbstractDiscussionsOperation.GetModuleDiscussionIndicatorOperation) operation).getBaselineIndex());
			}
			if (operation instanceof AbstractDiscussionsOperation.CreateDiscussionOperation) {
				AbstractDiscussionsOperation.CreateDiscussionOperation create =
						(AbstractDiscussionsOperation.CreateDiscussionOperation) operation;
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
			throw new DiscussionsException(DiscussionsException.Reason.UNEXPECTED_EXCEPTION, e);
		}
		return out.toString();
	}

	private static void writeAttribute(XMLStreamWriter writer, String name, Object value) throws XMLStreamException {
		if (null != value) {
			writer.writeAttribute(name, value.toString());
		}
	}

	private static void writeComment(XMLStreamWriter writer, CacheableComment comment) throws XMLStreamException {
		if (null != comment) {
			writeDrml(writer, "Comment", comment.getGuid(), comment.getCommentBody());
		}
	}

	private static void writeDrml(XMLStreamWriter writer, String element, Guid guid, DrmlValue value) throws XMLStreamException {
		writer.writeStartElement(element);
		writeAttribute(writer, "guid", guid);
		if (null != value) {
			writer.writeCharacters(value.getDrmlValueAsString());
		}
		writer.writeEndElement();
	}
}
