package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.generalservices.exception.ConfigurationException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIteratorFactory;

import java.io.StringReader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Class that encapsulates the result from an ERS operation
 *
 */
class ErsServerResult implements ErsConstants
{
	/**
	 * DATASET and EMPTY_SUCCESS are successes; FAILURE is a status element whose status attribute
	 * is not "Success"; OTHER is any other known payload element.
	 */
	public enum Status {DATASET, FAILURE, EMPTY_SUCCESS, OTHER};

	private Status status;
	
	/**
	 * The iterator that points to the first element of the first row of the ERS result.
	 */
	private XmlResultIterator resultIterator =null;
	
	/**
	 * If this result contains a failure, then this is the server status element.
	 */
	private ErsServerStatus serverStatus = null;

	/**
	 * Never assigned elsewhere, so toString always returns "" and the "Unrecognized message" check
	 * in the constructor never matches.
	 */
	private String serverResultString = "";

	/**
	 * Creates a new instance of the ErsServerResult, assuming the
	 * result string following the standard ERS wrapper elements.
	 * Delegates to one of the other constructors to do the actual work.
	 * 
	 * @param objectString the result from the server
	 */
	ErsServerResult(String objectString) {
		this(objectString, new XmlResultIteratorFactory());
	}
	/**
	 * Creates a new instance of the ErsServerResult, assuming the result 
	 * string following the standard ERS wrapper elements. The created
	 * iterator will be based on an XML stream from the supplied buffer.
	 * 
	 * @param objectString the result from the server
	 * @param iteratorFactory the factory to create an XML result iterator from a reader
	 */
	ErsServerResult(String objectString, XmlResultIteratorFactory iteratorFactory) {
		// Any parse failure becomes an exception: configuration errors pass through unchanged and
		// everything else is wrapped as an internal unexpected exception.
		try
		{
			StringReader objectStringReader = new StringReader(objectString);

			setupIterator(objectStringReader, iteratorFactory);
		}
		catch(Exception e)
		{
			if(serverResultString.startsWith("Unrecognized message: "))
			{
				throw new AdapterException(AdapterException.Reason.UNSUPPORTED_SERVER_OPERATION, new Object[] {serverResultString});
			}
			else if(e instanceof ConfigurationException)
			{
				throw (ConfigurationException) e;
			}
			else
			{
				throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
			}
		}
	}
	
	/*
	 * Try to avoid memory leaks, overloading finalize
	 */
	@Override
	 protected void finalize() throws Throwable
     {
         try {
        	 close();
         } 
         catch(Exception e) {
        	 // We suppress errors from this as we're going to garbage collect this object any way
         }
     }

	/**
	 * Close any open resources. Currently there are none.
	 */
	public void close(){
	}
	
    /**
     * Whether this result has a result iterator.
     * @return
     */
    public boolean isOpen(){
    	return resultIterator!=null;
    }
	
	public Status getStatus()
	{
		return status;
	}

	public boolean isFailure()
	{
		return getStatus() == Status.FAILURE;
	}
	
	/**
	 * Access the iterator representing this result.
	 * 
	 * @return the results iterator
	 */
	public XmlResultIterator getIterator()
	{
		return resultIterator;
	}
	
	
	
	/**
	 * Get an iterator for all the innermost children of the current. The iterator is consuming.
	 * 
	 * @return a child iterator.
	 */
	public XmlResultIterator getChildIterator()
	{
		return resultIterator.getChildIterator();
	}
	

	/**
	 * Accessor for the server status object in this result. If this result indicates an failure
	 * status, this will be the only object.
	 * 
	 * @return the server status (<code>null</code> if none)
	 */
	public ErsServerStatus getServerStatus()
	{
		return serverStatus;
	}

	/**
	 * Assert that the current element is as specified.
	 * 
	 * @param element the expected element
	 */
	public void assertElement(ErsConstants.Element element)
	{
        if(null == element) {return;}
		resultIterator.assertElement(element);
	}
	
	/**
	 * Go to the children of the current element
	 */
	public void gotoChildren()
	{
		this.resultIterator = resultIterator.getChildIterator();
	}
	
	/**
	 * Walks container, DRX and result set in that order, each one level deeper, and leaves the
	 * iterator on the first payload element below the result set.
	 */
	private void setupIterator(StringReader stream, XmlResultIteratorFactory iteratorFactory)
	{
		Status iteratorStatus;
		XmlResultIterator finalIterator;
		
		try {
			XmlResultIterator iterator = iteratorFactory.getIterator(stream);
	
			try {
				// A missing container element is reported as an unknown interop version rather
				// than a generic parse error.
				ErsCommsUtils.assertNextElement(iterator, ErsConstants.Element.CONTAINER);
			} catch (XmlException ex) {	
				LogSystem.error(
						ErsServerResult.class,
						"Unable to determine the Interop version because the server details are missing or invalid.");
				throw new ConfigurationException(
						ConfigurationException.Reason.UNKNOWN_INTEROP_VERSION);
			}
			
			ErsCommsUtils.validateServerDetails(iterator);
			
			// Get the children of the current element - the DRXs
			// If there is anything else than DRX at this point, something is wrong...
			iterator = iterator.getChildIterator();
			ErsCommsUtils.assertNextElement(iterator, ErsConstants.Element.DRX);
	
			// Get the children of the current element - the ResultSet
			iterator = iterator.getChildIterator();
			ErsCommsUtils.assertNextElement(iterator, ErsConstants.Element.RESULT_SET);
	
			// Get the children of the current element - the data from the ResultSet
			iterator = iterator.getChildIterator();
			
			iterator.assertElementType(XMLStreamReader.START_ELEMENT);
	
			// Copy the current iterator, since we have now moved it to one level below the ResultSet
			// and from now on we continue from the data we got back from the server
			
			finalIterator = iterator;
			
			ErsConstants.Element payloadElement = ErsConstants.Element.getElement(iterator.getElementName());
			
			if(payloadElement==null)
			{
				// A payload tag that is not a known element is rejected instead of being classed
				// as OTHER.
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			}
			else if(payloadElement == ErsConstants.Element.DATA_SET)
			{
				iteratorStatus = Status.DATASET;
				
				
			}
			else if(payloadElement == ErsConstants.Element.STATUS)
			{
				String theStatus =  iterator.getAttributeValue(ErsConstants.Attribute.STATUS.getXmlTag());
				
				if(theStatus !=null && theStatus.equals("Success"))
				{
					iteratorStatus = Status.EMPTY_SUCCESS;
				}
				else
				{
					iteratorStatus = Status.FAILURE;
				}
			}
			else
			{
				iteratorStatus = Status.OTHER;
			}
		}
		catch(XMLStreamException ex)
		{
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, ex);
		}

		resultIterator = finalIterator;
		status = iteratorStatus;
		
		// The status element is parsed for any status payload, including "Success", so
		// getServerStatus can be non-null on an EMPTY_SUCCESS result.
		ErsConstants.Element firstChildElement = ErsConstants.Element.getElement(resultIterator.getElementName());
		
		if(firstChildElement == ErsConstants.Element.STATUS)
		{
			serverStatus = ErsServerStatus.create(resultIterator);
		}
		
	}
	
	/**
	 * Returns the server result string, which is always empty.
	 */
	@Override
	public String toString()
	{
		return serverResultString;
	}
	
}
