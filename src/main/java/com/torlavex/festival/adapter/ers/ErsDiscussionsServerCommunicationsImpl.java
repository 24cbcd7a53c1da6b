package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.discussions.DiscussionsException;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.messaging.ManagedMessageSend;
import com.torlavex.festival.generalservices.messaging.ManagedMessagingImpl;
import com.torlavex.festival.generalservices.messaging.MessagingException;
import com.torlavex.festival.generalservices.messaging.MessagingUtils;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Future;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Implementation of {@link ErsDiscussionsServerCommunications}.
 */
public class ErsDiscussionsServerCommunicationsImpl implements
    ErsDiscussionsServerCommunications {

    @Override
    public ErsServerResult send(String tx, String data, String repositoryId) {

        // The response is sent as "command:payload", for example "GetX:<xml/>", or just "GetX:"
        // when data is null.
        ErsServerResult result = null;

        StringBuffer requestCommand = new StringBuffer();

        // Commands begin with the command name.
        requestCommand.append(tx);
        requestCommand.append(":");

        // Append the XML as a message payload.
        if (null != data)
            requestCommand.append(data);

        // Send the request and construct a result object from the response.
        String response = getResponse(requestCommand, repositoryId.trim());

        LogSystem.debug(ErsDiscussionsServerCommunicationsImpl.class,
                "Server response: {0}",
                new Object[] { response });

        result = new ErsServerResult(response);

        /*
         * Check for a failure status code. If this is the case, fall over
         * completely by constructing an exception.
         */
        if (result.isFailure()) {
            ServerStatus serverStatus = result.getServerStatus();
            // The result is closed before throwing because the caller never receives it to close
            // it.
            result.close();
            throw new ServerException(serverStatus);
        }

        return result;
    }

    @Override
    public String executeDiscussionsCommand(String commandPayload, String repositoryId) {
        // The payload travels as the value attribute of a single string parameter, so the writer
        // handles its escaping.
        ErsStream writer = new ErsStream(ErsConstants.Element.COMMAND);

        ErsCommsUtils.addSecurityInformation(writer, repositoryId);

        writer.openElement(ErsConstants.Element.PARAM);
        writer.writeAttribute(ErsConstants.Attribute.NAME, "commandObject");
        writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
        writer.writeAttribute(ErsConstants.Attribute.VALUE, commandPayload);
        writer.closeElement();

        writer.closeElement(); // command.
        writer.flush();

        LogSystem.debug(ErsDiscussionsServerCommunicationsImpl.class,
                "discussions xml payload: \n {0} ",
                new Object[] { commandPayload });

        String data = writer.toString();
        // The ExecuteCommand prefix is added here, so this path does not go through send and its
        // failure-status check.
        if (null != data) {
            String response = getResponse("ExecuteCommand:" + data, repositoryId.trim());
            LogSystem.debug(ErsDiscussionsServerCommunicationsImpl.class,
                    "discussions xml response: \n {0} ",
                    new Object[] { response });
            return response;
        } else {
            throw new DiscussionsException(DiscussionsException.Reason.NO_OPERATION_XML);
        }
    }

    /**
     * Get the response from the server using the request passed in.
     * It uses repositoryId to dispatch the request to a particular repository.
     *
     * @param requestCommand The servers request command string object
     * @param repositoryId The server repository for this request
     * @return The response string from the server
     */
    protected String getResponse(StringBuffer requestCommand, String repositoryId) {
        return getResponse(requestCommand.toString(), repositoryId);
    }

    /**
     * Get the response from the server using the request passed in.
     * It uses repositoryId to dispatch the request to a particular repository.
     *
     * @param requestCommand The servers request command string
     * @param repositoryId The server repository for this request
     * @return The response string from the server
     */
    protected String getResponse(String requestCommand, String repositoryId) {
        LogSystem.debug(ErsDiscussionsServerCommunicationsImpl.class,
                "Request sent: {0}",
                new Object[] { requestCommand });

        // The request is sent as UTF-8 bytes in a BytesMessage, and the reply is expected to come
        // back as a BytesMessage as well.
        Future<Message> responseMessage = ManagedMessagingImpl.getInstance()
            .sendAndReceive(repositoryId, new ManagedMessageSend() {
                @Override
                public Message constructMessage(Session session) throws JMSException {
                    try {
                        BytesMessage message = session.createBytesMessage();
                        message.writeBytes(requestCommand.getBytes("UTF-8"));

                        /*
                         * This is a parameter (or message property) - NOT a
                         * message header. Message headers are handled
                         * differently.
                         */
                        message.setStringProperty("Weight",
                                ErsConstants.ComputationalWeightEstimate.LIGHT_WEIGHT.toString());

                        return message;
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e); // No recovery.
                    }
                }
            });

        try {
            // This blocks until the reply arrives, and every failure, including an interrupt or a
            // wrong message type, is wrapped in a DiscussionsException.
            Message message = responseMessage.get();
            if (!(message instanceof BytesMessage))
                throw new MessagingException(MessagingException.Reason.INVALID_MESSAGE_RECEIVED);

            String response = MessagingUtils.getStringFromMessage((BytesMessage) message);
            return response;

        } catch (Exception e) {
            throw new DiscussionsException(DiscussionsException.Reason.UNEXPECTED_EXCEPTION, e);
        }
        
    }

}
