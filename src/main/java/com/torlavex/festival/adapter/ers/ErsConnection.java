/*
 * Sends a request string as a UTF-8 JMS bytes message to the repository set by an init method,
 * then blocks until the reply arrives. Both sendAndReceive variants build the same message, with
 * an optional DocIndex property and a required Weight property, then wait on the Future returned
 * by the shared ManagedMessagingImpl instance. The first variant returns the reply text. The
 * second also hands the messaging layer an output stream and returns text only for a reply sent as
 * one message. Debug logs pair each request with its response using an id from getUniqueId, and
 * getDebugMessage strips authentication details from the logged text.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.messaging.ManagedMessageSend;
import com.torlavex.festival.generalservices.messaging.ManagedMessagingImpl;
import com.torlavex.festival.generalservices.messaging.MessagingException;
import com.torlavex.festival.generalservices.messaging.MessagingUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.io.UnsupportedEncodingException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Future;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ErsConnection is responsible for passing a message and getting the response back in a synchronous way.
 * 
 */
public class ErsConnection {

    /**
     * The repository that every send targets; it stays null until an init method runs, so init
     * must come before any send.
     */
    private String initalisationRepositoryId = null;
    /**
     * A counter shared by all instances; it is appended to each unique id and advanced once per
     * call to getUniqueId.
     */
    private static int logId = 1;

    public void init(String repositoryId) {
        initalisationRepositoryId = repositoryId;
    }

    public void init(String url, String user, String password) {
        initalisationRepositoryId = UrnUtils.getRepositoryFromUrl(url);
    }

    /**
     * <p>
     * Send the XML message over the messaging connection and return the response from ERS.
     * </p>
     * 
     * @param messageContent
     *            the message content to be sent to ERS.
     * @return the response from ERS.
     */
    public String sendAndReceive(final String messageContent, final String docDataIdentifier,
            ErsConstants.ComputationalWeightEstimate weight) {
        // Read once, so this call uses a single repository value even if init runs again while it
        // is in progress.
        final String repositoryId = initalisationRepositoryId;
        final String uniqueId = getUniqueId();
        // The log text is built only when debug is on, because getDebugMessage scans and copies
        // the whole request.
        if (LogSystem.isDebugEnabled(ErsConnection.class)) {
            String debugMessage = getDebugMessage(messageContent);
            LogSystem.debug(ErsConnection.class, "Request sent for id <{0}>, message <{1}>, weight <{2}>",
                            new Object[] {uniqueId, debugMessage, weight });
        }
        long start = System.nanoTime();
        // The messaging layer calls constructMessage with a Session; the parameters it uses are
        // final so the anonymous class can capture them.
        Future<Message> futureResponseMessage = ManagedMessagingImpl.getInstance().sendAndReceive(repositoryId,
                                            new ManagedMessageSend() {
            @Override
            public Message constructMessage(Session session) throws JMSException {
                try {
                    BytesMessage message = session.createBytesMessage();
                    message.writeBytes(messageContent.getBytes("UTF-8"));
                    // DocIndex is set only for a non-null, non-empty identifier; Weight is always
                    // set, so a null weight throws a NullPointerException here.
                    if (null != docDataIdentifier && docDataIdentifier.length() > 0) {
                        message.setStringProperty("DocIndex", docDataIdentifier);
                    }
                    message.setStringProperty("Weight", weight.toString());
                    return message;
                } catch (UnsupportedEncodingException e) {
                    // this exception will never be thrown - UTF-8 is a valid encoding!
                    throw new IllegalStateException(e);
                }
            }
        });
        try {
            try {
                Message responseMessage = null;

                // No timeout is passed here, so any time limit comes from the messaging layer, as
                // the MESSAGE_TIMEOUT_AWAITING_CONSUMPTION case below shows.
                responseMessage = futureResponseMessage.get();
                // Only bytes messages can be decoded by MessagingUtils; any other reply type, and
                // a null reply, is rejected.
                if (!(responseMessage instanceof BytesMessage)) {
                    throw new MessagingException(MessagingException.Reason.INVALID_MESSAGE_RECEIVED);
                }

                String response = MessagingUtils.getStringFromMessage((BytesMessage)responseMessage);
                if (LogSystem.isDebugEnabled(ErsConnection.class)) {
                    String debugMessage = getDebugMessage(messageContent);
                    LogSystem.debug(ErsConnection.class, "Response received for id <{0}>, message <{1}>, weight <{2}>",
                                    new Object[] {uniqueId, debugMessage, weight });
                }

                return response;

            } catch (Exception e) {

                // Future.get reports a failure as an ExecutionException wrapping the real cause. A
                // timeout while waiting for consumption is rethrown unwrapped so callers see that
                // reason; everything else becomes UNEXPECTED_EXCEPTION with the original attached.
                if (e.getCause() instanceof MessagingException) {
                    MessagingException me = (MessagingException)e.getCause();
                    if (me.getReason() == MessagingException.Reason.MESSAGE_TIMEOUT_AWAITING_CONSUMPTION) {
                        throw me;
                    }
                }

                throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
            }
        } finally {
            // Runs on success and on failure; dividing nanoseconds by 1000000 gives whole
            // milliseconds, truncated, so 2,500,000 ns is logged as 2.
            long end = System.nanoTime();
            LogSystem.debug(ErsConnection.class, "Request time = {0}", new Object[] {(end - start) / 1000000 });
        }
    }

    /**
     * Sends the message and lets the response be written to the given stream.
     * 
     * @return the response text if it arrived as a single message, otherwise null.
     */
    public String sendAndReceive(final String messageContent, final TypedOutputStream outStream,
            final String docIndex, final ErsConstants.ComputationalWeightEstimate weight) {
        final String repositoryId = initalisationRepositoryId;
        final String uniqueId = getUniqueId();
        if (LogSystem.isDebugEnabled(ErsConnection.class)) {
            String debugMessage = getDebugMessage(messageContent);
            LogSystem.debug(ErsConnection.class, "Request sent for id <{0}>, message <{1}>, weight <{2}>",
                            new Object[] {uniqueId, debugMessage, weight });
        }
        long start = System.nanoTime();
        // Builds the message the same way as the other variant, but the messaging layer is also
        // given outStream for the reply.
        Future<Message> responseMessageFuture = ManagedMessagingImpl.getInstance().sendAndWriteToStream(repositoryId,
                                   outStream, new ManagedMessageSend() {

                                        @Override
                                        public Message constructMessage(Session session) throws JMSException {
                                            try {
                                                BytesMessage message = session.createBytesMessage();
                                                message.writeBytes(messageContent.getBytes("UTF-8"));
                                                if (null != docIndex && docIndex.length() > 0) {
                                                    message.setStringProperty("DocIndex", docIndex);
                                                }
                                                message.setStringProperty("Weight", weight.toString());
                                                return message;
                                            } catch (UnsupportedEncodingException e) {
                                                // this exception will never be thrown - UTF-8 is a valid encoding!
                                                throw new IllegalStateException(e);
                                            }
                                        }
                                    });
        long end = 0L;
        try {
            try {
                Message responseMessage = null;

                responseMessage = responseMessageFuture.get();
                boolean singleMessage = false;
                // A reply that is not a bytes message returns null here instead of failing, unlike
                // the other variant.
                if (!(responseMessage instanceof BytesMessage)) {
                    return null;
                }
                try {
                    // A totalMessages property marks a reply split over several messages; such a
                    // reply is not returned as text, and the method returns null.
                    singleMessage = !responseMessage.propertyExists("totalMessages");
                } catch (JMSException e) {
                    throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
                }

                if (!singleMessage)
                    return null;

                String response = MessagingUtils.getStringFromMessage((BytesMessage)responseMessage);
                if (LogSystem.isDebugEnabled(ErsConnection.class)) {
                    String debugMessage = getDebugMessage(messageContent);
                    LogSystem.debug(ErsConnection.class, "Response received for id <{0}>, message <{1}>, weight <{2}>",
                                    new Object[] {uniqueId, debugMessage, weight });
                }
                return response;

            } catch (Exception e) {

                // Every failure, including a consumption timeout, is wrapped as
                // UNEXPECTED_EXCEPTION; only the other variant keeps the timeout reason.
                throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
            }
        } finally {
            end = System.nanoTime();
            LogSystem.debug(ErsConnection.class, "Request time = {0}", new Object[] {(end - start) / 1000000 });
        }
    }

    /**
     * Builds the id from the current time to the millisecond as 17 digits, followed by the shared
     * counter, which is read and then incremented. With the counter at 5, the id is those 17
     * digits followed by 5, and the counter becomes 6.
     */
    private String getUniqueId() {
        Date date = new Date();
        Format formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String uniqueId = formatter.format(date) + logId++;
        return uniqueId;
    }

    private String getDebugMessage(String messageContent) {
        StringBuilder debugMessage = new StringBuilder();
        // Null or empty input is returned unchanged, so the result can be null.
        if (messageContent == null || messageContent.length() == 0) {
            return messageContent;
        }
        try {
            if (messageContent.contains("<AuthenticationInformation>")) {
                String START_AUTHENTICATION = "<AuthenticationInformation>";
                String END_AUTHENTICATION = "</AuthenticationInformation>";
                // Only the first opening tag and the first closing tag are used. Everything from
                // the opening tag to the end of the closing tag is dropped, so
                // a<AuthenticationInformation>x</AuthenticationInformation>b becomes ab.
                int startIndex = messageContent.indexOf(START_AUTHENTICATION);
                int endIndex = messageContent.indexOf(END_AUTHENTICATION);
                if (startIndex > -1 && endIndex > -1) {
                    debugMessage.append(messageContent.substring(0, startIndex));
                    debugMessage.append(messageContent
                                    .substring((endIndex + END_AUTHENTICATION.length()), messageContent.length()));
                } else {
                    // When the closing tag is missing, the text is logged as it is.
                    debugMessage.append(messageContent);
                }
            } else if (StringUtils.startsWith(messageContent, "VerifyUser")) {
                debugMessage.append("VerifyUser");
            } else {
                debugMessage.append(messageContent);
            }

        } catch (Exception ex) {
            LogSystem.debug(ErsConnection.class, "Unable to generate debug message because <{0}>",
                            new Object[] {ex.getMessage() });
            // Any failure while building the text appends N/A after whatever was already added.
            debugMessage.append("N/A");
        }

        return debugMessage.toString();
    }

}
