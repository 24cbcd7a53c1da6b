package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.generalservices.exception.ConfigurationException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIteratorFactory;

import java.io.StringReader;

import javax.xml.stream.XMLStreamException;

/**
 * This class represents a discussions result from the ERS Server.
 */
public class ErsDiscussionsServerResult {
    private XmlResultIterator resultIterator = null;
    private boolean errorResponse = false;
    private String errorString = "";
    private String errorCode = "";

    /**
     * The constant names are compared directly with element names, so they must keep this exact
     * case.
     */
    private static enum CommandErrorElements {
        Error,
        DRX
    }

    /**
     * Constructor to convert a string containing a discussions XML payload into an ErsDiscussionsServerResult.
     * <p>
     * Assume the following format:
     * <br>
     * &lt;Result xmlns=&quot;&quot; xmlns:xs=&quot;http://www.w3.org/2001/XMLSchema&quot;&gt;
     * <br>
     * &nbsp;&nbsp;&lt;DataSet diffgr:id=&quot;DataSet1&quot; msdata:UseCurrentLocale=&quot;true&quot; xmlns:diffgr=&quot;urn:schemas-microsoft-com:xml-diffgram-v1&quot; xmlns:msdata=&quot;urn:schemas-microsoft-com:xml-msdata&quot;&gt;
     * <br>
     * &nbsp;&nbsp;&nbsp;&nbsp;Actual DRX XML Results
     * <br>
     * &nbsp;&nbsp;&lt;/DataSet&gt;
     * <br>
     * &lt;/Result&gt;
     */
    ErsDiscussionsServerResult(String objectString) {
        //Since the discussions result from the ERS Server doesn't match the Interop schema expectation, modify it for easier use.
        try {
            // The inserted element lets the DataSet wrapper be parsed in the same way as an
            // Interop response.
            String modifiedResponse = ErsCommsUtils.insertElementAfterContainer("DataSet", objectString);
            StringReader objectStringReader = new StringReader(modifiedResponse);
            setupIterator(objectStringReader);
            // This steps from the container into its first child, where an Error or DRX element is
            // checked for.
            resultIterator = resultIterator.getChildIterator();
            if (CommandErrorElements.Error.name().equals(resultIterator.getElementName())) {
                errorResponse = true;
                XmlResultIterator errorIterator = resultIterator.getChildIterator();
                // The error text is read from the first child and the code from the second, so
                // this depends on that order.
                errorString = errorIterator.getDescendentText();
                errorIterator.getNext();
                errorCode = errorIterator.getDescendentText();
            }

            if (CommandErrorElements.DRX.name().equals(resultIterator.getElementName())) {
                // Two levels are skipped, the DRX element and then the DataSet, to reach the
                // standard status content.
                resultIterator = resultIterator.getChildIterator();
                resultIterator = resultIterator.getChildIterator(); //Push past DataSet
                ServerStatus serverStatus = ErsServerStatus.create(resultIterator);
                // Following spec they have a DRX identifier followed by a standard Drx response.
                // We must construct a ServerException using the status information from the Drx
                // response so that it is propogated up correctly.
                throw new ServerException(serverStatus);
            }
        } catch (ServerException e) {
            // ServerException is rethrown unchanged so that it is not wrapped by the general
            // handler below.
            throw e;
        } catch (Exception e) {
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
        }
    }

    /**
     * Sets up the iterator to parse the supplied document.
     *
     * @param stream  {@link StringReader} object to represent data source/stream.
     */
    private void setupIterator(StringReader stream) {

        XmlResultIteratorFactory iteratorFactory = new XmlResultIteratorFactory();
        // This local shadows the field, and the field is set only at the end through
        // setResultIterator.
        XmlResultIterator resultIterator = iteratorFactory.getIterator(stream);

        // Assert that this response has a <Container> element; otherwise the Interop version
        // cannot be determined.
        try {
            // A response without a leading Container element fails with a configuration error
            // rather than a parse error.
            ErsCommsUtils.assertNextElement(resultIterator, ErsConstants.Element.CONTAINER);
        } catch (XmlException ex) {
            LogSystem.error(ErsServerResult.class,
                    "Unable to determine the Interop version because the server details are "
                    + "missing or invalid.",
                    new Object[0]);
            throw new ConfigurationException(
                    ConfigurationException.Reason.UNKNOWN_INTEROP_VERSION,
                    new Object[0]);
        }

        try {
            ErsCommsUtils.validateServerDetails(resultIterator);
        } catch (XMLStreamException ex) {
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, ex);
        }

        /*
         * At this point the iterator will be pointed at the START tag of the
         * container element. In order to parse subsequent elements we must skip
         * into the contents of the TX/RX tag.
         */
        resultIterator = resultIterator.getChildIterator();

        setResultIterator(resultIterator);
    }

    public XmlResultIterator getChildIterator() {
        return getResultIterator().getChildIterator();
    }

    public void setResultIterator(XmlResultIterator resultIterator) {
        this.resultIterator = resultIterator;
    }

    public XmlResultIterator getResultIterator() {
        return resultIterator;
    }

    /**
     * Provided so callers can close it like a server result, although it holds nothing to release.
     */
    public void close() {
        //Currently no implementation is necessary.
    }

    public boolean isErrorResponse() {
        return errorResponse;
    }

    public String getErrorString() {
        return errorString;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
