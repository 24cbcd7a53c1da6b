/*
 * Builds authentication sections for outgoing server requests, and checks or reshapes incoming
 * responses. The two security methods write an authentication element of name/type/value parameter
 * elements into an ErsStream. One takes credentials looked up for a repository's URN, the other a
 * supplied username and password. validateServerDetails compares a version attribute on the
 * response with the configured required version and throws on mismatch. assertNextElement checks
 * that the iterator sits on the start of an expected element, and insertElementAfterContainer
 * wraps a response body in an extra element inside its Container element.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.ConfigurationException;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.springframework.util.StringUtils;

class ErsCommsUtils {

    public static void addSecurityInformation(ErsStream writer, String repositoryId){
        // Stays null when the URN lookup raises SecurityException, and then no authentication
        // element is written at all.
        Credentials credentials = null;

        try{
            Urn urn = UrnUtils.getUrnFromRepository(repositoryId);
            credentials = UserSession.getCredentialsForUrn(urn);
        } catch (SecurityException e) {
            // be resilient - the api will do what it can with what was given and what it finds in the environment
        }

        if (credentials!=null) {
            // Each parameter below is its own PARAM element with NAME, TYPE and VALUE attributes,
            // TYPE always set to "string"; the outer element is closed once after all of them.
            writer.openElement(ErsConstants.Element.AUTHENTICATION_INFORMATION);
            if(credentials.getUsername()!=null){
                // this can come from the cas credential set from the userSession or from cas itself
                writer.openElement(ErsConstants.Element.PARAM);
                writer.writeAttribute(ErsConstants.Attribute.NAME, "name");
                writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
                writer.writeAttribute(ErsConstants.Attribute.VALUE, credentials.getUsername());
                writer.closeElement();
            }

            if(credentials.getPassword()!=null) {
                // this can come from the cas credential set from the userSession or from cas itself
                writer.openElement(ErsConstants.Element.PARAM);
                writer.writeAttribute(ErsConstants.Attribute.NAME, "password");
                writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
                writer.writeAttribute(ErsConstants.Attribute.VALUE, credentials.getPassword());
                writer.closeElement();
            }

            // Unlike username and password, the DN is skipped when empty as well as when null.
            if (credentials.getPreAuthenticatedDN() != null && credentials.getPreAuthenticatedDN().length() > 0) {
                // cas only
                writer.openElement(ErsConstants.Element.PARAM);
                writer.writeAttribute(ErsConstants.Attribute.NAME, "dn");
                writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
                writer.writeAttribute(ErsConstants.Attribute.VALUE, credentials.getPreAuthenticatedDN());
                writer.closeElement();
            }

            if (credentials.getX509Certificate() != null) {
                // cas only
                writer.openElement(ErsConstants.Element.PARAM);
                writer.writeAttribute(ErsConstants.Attribute.NAME, "certificate");
                writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
                // The certificate is sent as whatever its toString returns.
                writer.writeAttribute(ErsConstants.Attribute.VALUE, credentials.getX509Certificate().toString());
                writer.closeElement();
            }

            // Entered only for a principal with a non-empty user id; the name and password written
            // here come in addition to any already written from the credentials themselves.
            if (credentials.getJsaPrincipal()!=null && credentials.getJsaPrincipal().getUserId()!=null && credentials.getJsaPrincipal().getUserId().length()>0) {
                // sso not cas
                // need to include a known username. Use the value from a system property in place of password to avoid having to look it up in the repository.
				// client can override this if necessary

                String username = System.getProperty("test.sso.username");
                String password = System.getProperty("test.sso.password");

                // Missing system properties become empty strings, so the name and password
                // parameters are still written.
                username = (username==null)?"":username;
                password = (password==null)?"":password;

                writer.openElement(ErsConstants.Element.PARAM);
                writer.writeAttribute(ErsConstants.Attribute.NAME, "name");
                writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
                writer.writeAttribute(ErsConstants.Attribute.VALUE, username);
                writer.closeElement();

                writer.openElement(ErsConstants.Element.PARAM);
                writer.writeAttribute(ErsConstants.Attribute.NAME, "password");
                writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
                writer.writeAttribute(ErsConstants.Attribute.VALUE, password);
                writer.closeElement();

                SSOUtils ssoUtils = SSOUtils.getInstance();
                // The access token comes from the shared SSOUtils instance and is written as
                // returned.
                String interopSSOToken = ssoUtils.getTokenForInterop();
                writer.openElement(ErsConstants.Element.PARAM);
                writer.writeAttribute(ErsConstants.Attribute.NAME, "accessToken");
                writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
                writer.writeAttribute(ErsConstants.Attribute.VALUE, interopSSOToken);
                writer.closeElement();

                /*
                adapter framework creates session without doors linked account creds
                looks up without linkedAccountId to retrieve linked account; retrieve linked account to
                ticket=b64(id,username) */
                writer.openElement(ErsConstants.Element.PARAM);
                writer.writeAttribute(ErsConstants.Attribute.NAME, "linkedAccountId");
                writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
                writer.writeAttribute(ErsConstants.Attribute.VALUE, credentials.getJsaPrincipal().getUserId());
                writer.closeElement();
            }

            writer.closeElement();
        }
    }

    public static void addProvidedSecurityInformation(ErsStream writer, String username, String password){
        // Unlike addSecurityInformation, both parameters are written unconditionally, with the
        // values passed through as given.
        writer.openElement(ErsConstants.Element.AUTHENTICATION_INFORMATION);
        writer.openElement(ErsConstants.Element.PARAM);
        writer.writeAttribute(ErsConstants.Attribute.NAME, "name");
        writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
        writer.writeAttribute(ErsConstants.Attribute.VALUE, username);
        writer.closeElement();

        writer.openElement(ErsConstants.Element.PARAM);
        writer.writeAttribute(ErsConstants.Attribute.NAME, "password");
        writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
        writer.writeAttribute(ErsConstants.Attribute.VALUE, password);
        writer.closeElement();

        writer.closeElement();
    }

    protected static void validateServerDetails(XmlResultIterator iterator)
        throws XMLStreamException {

        //the tags returned for the version number
        String INTEROP_VERSION_ATTR = "doorsVersion";
        String INTEROP_HOST_NAME_ATTR = "hostName";
        
        // The required version comes from configuration, and the server's reported version must
        // match it exactly.
        Configuration configuration = ConfigurationImpl.getInstance();
        
        String requiredInteropVersion = configuration.
                                            getStringProperty(ConfigurationDefinition.StringProperty.INTEROP_VERSION);
        
        // The attribute dump is built only when debug logging is on, so the loop costs nothing
        // otherwise; each entry is rendered as {name [..], value [..]} with trimmed text.
        if(LogSystem.isDebugEnabled(ErsCommsUtils.class)) {
            StringBuilder buf = new StringBuilder();
            int count = iterator.getAttributeCount();
            for (int i=0;i<count;i++) {
                String name = iterator.getAttributeName(i).toString().trim();
                String value = iterator.getAttributeValue(i).toString().trim();
                
                if(buf.length()>0) {
                    buf.append(", ");
                }
                buf.append("{name ["+name+"], value ["+value+"]}");
            }
            
            LogSystem.debug(ErsCommsUtils.class, "Validating the Interop response for required version" +
            		" ["+ requiredInteropVersion +"] using container details: "+ buf.toString());
        }
       
        // Both values are read from the attributes of the element the iterator is currently on.
        String interopVersion = iterator.getAttributeValue(INTEROP_VERSION_ATTR);
        String interopHostName = iterator.getAttributeValue(INTEROP_HOST_NAME_ATTR);
        
        // Absent attributes become empty strings so the log message and exception arguments show
        // an empty value rather than null; an absent version therefore never matches a non-empty
        // required version.
        interopVersion = (interopVersion==null)?"":interopVersion;
        interopHostName = (interopHostName==null)?"":interopHostName;

        // Plain case-sensitive string equality, so any difference, including case or extra
        // characters, fails the check.
        if (interopVersion != null && interopVersion.equals(requiredInteropVersion)) {
            return;
        }

        // A mismatch is logged as an error before the ConfigurationException carrying the required
        // version, found version and host name is thrown.
        LogSystem.error(ErsCommsUtils.class, "Invalid Interop Version - expecting version [" +requiredInteropVersion+ "] "
                + "but found version ["+ interopVersion +"] on host ["+ interopHostName +"]");
        
        throw new ConfigurationException(ConfigurationException.Reason.INVALID_INTEROP_VERSION, new Object[] {
                requiredInteropVersion, interopVersion, interopHostName });
    }
     
    protected static void assertNextElement(XmlResultIterator iterator, ErsConstants.Element element) {
        // Fails first if the current event is not a start element, so the name comparison only
        // ever sees an element name.
        iterator.assertElementType(XMLEvent.START_ELEMENT);
        String localName = iterator.getElementName();
        // Compares against the constant's toString; on mismatch the exception reports both the
        // expected element and the name actually found.
        if (!localName.equals(element.toString())) {
            throw new XmlException(XmlException.Reason.UNEXPECTED_XML_ELEMENT, new Object[]{element, localName});
        }
    }

    /**
     * This method converts a response of the form <code>&lt;Container&gt;&lt;Data&gt;</code> 
     * to be of the form 
     * <code>&lt;Container&gt;&lt;elementToInsert&gt;&lt;Data&gt;&lt;/elementToInsert&gt;&lt;/Container&gt;</code>.
     * <p>
     * If the response does not start with a container element, then the response is wrapped in an<br />
     * <code>&lt;elementToInsert&gt;&lt;/elementToInsert&gt;</code> node.
     * 
     * @param elementToInsert the name of the element to insert.
     * @param response the current response.
     * @return the response with the element inserted.
     */
    protected static String insertElementAfterContainer(String elementToInsert, String response) {

        // A blank element name leaves the response unchanged.
        if(!StringUtils.hasText(elementToInsert)) {
            LogSystem.debug(ErsCommsUtils.class,"The element to insert is missing.");
            return response;
        }
        
        StringBuilder modifiedResposne = new StringBuilder();

        final String ELEMENT_START = "<"+elementToInsert+">";
        final String ELEMENT_END = "</"+elementToInsert+">";
        final String CONTAINER_START = "<Container";
        final String END_TAG = ">";
        final String CONTAINER_END = "</Container>";
        
        // A blank response becomes just an empty pair of the inserted tags, with no Container
        // element around them.
        if(!StringUtils.hasText(response)) {
            LogSystem.debug(ErsCommsUtils.class,"Inserting element <{0}> around an empty response.", elementToInsert);
            modifiedResposne.append(ELEMENT_START+ELEMENT_END);
            return modifiedResposne.toString();
        }

        // Detection is a case-sensitive prefix test, so leading whitespace or an XML declaration
        // before the Container tag sends the response down the wrapping branch instead.
        boolean hasContainerNode = response.startsWith(CONTAINER_START);

        if(hasContainerNode) {
            LogSystem.debug(ErsCommsUtils.class,"Container element found when inserting node <{0}> into " +
                    "response <{1}>", elementToInsert, response);
            // The first > is taken as the end of the Container start tag, and the first closing
            // Container tag as the end of the body; without that closing tag indexOf returns -1
            // and substring throws StringIndexOutOfBoundsException.
            int containerStartIndex = response.indexOf(END_TAG);
            int containerEndIndex = response.indexOf(CONTAINER_END);
        
            // Example: with element Data, <Container id="1"><X/></Container> becomes <Container
            // id="1"><Data><X/></Data></Container>; any text after the closing Container tag is
            // dropped.
            modifiedResposne.append(response.substring(0,
                        containerStartIndex+END_TAG.length())); // add containerStart
            modifiedResposne.append(ELEMENT_START); // add begin newElement
            modifiedResposne.append(response.substring(
                        containerStartIndex+END_TAG.length(), // start from after containerStart
                        containerEndIndex)
                    ); // add the body
            modifiedResposne.append(ELEMENT_END); // add end newElement
            modifiedResposne.append(response.substring(
                        containerEndIndex,
                        containerEndIndex+CONTAINER_END.length())
                    ); // add container end.
        } 
        else {
            LogSystem.debug(ErsCommsUtils.class,"Container element not found when inserting node <{0}> " +
                    "into response <{1}>", elementToInsert, response);
            // Without a Container prefix the whole response, including any leading text, is
            // wrapped as it stands.
            modifiedResposne.append(ELEMENT_START+response+ELEMENT_END);
        }
            
        return modifiedResposne.toString();
    }
    
}
