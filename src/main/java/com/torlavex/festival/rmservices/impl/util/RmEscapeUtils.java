/*
 * Null-tolerant encoding helpers: each method except encodeEmail returns null or empty input
 * unchanged, and UnsupportedEncodingException from the UTF-8 encoders is wrapped in
 * InternalException. encodeUrl uses form URL encoding, encodeUri, encodeQuery and decodeQuery
 * delegate to SpringUriUtils, decodeQuery also unescapes HTML4 entities, the nbsp pair swaps
 * between the named and numeric entity, and encodeEmail validates an address before URL-encoding
 * its two halves.
 */
package com.torlavex.festival.rmservices.impl.util;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.util.SpringUriUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.util.StringUtils;

public class RmEscapeUtils {


    public static String encodeUrl(String valueToEncode) {

        if ((valueToEncode == null) || (valueToEncode.length() == 0)) {
            return valueToEncode;
        }

        String encodedValue = null;

        try {
            // Form encoding turns a space into "+" and "@" into "%40", so "a b" becomes "a+b".
            encodedValue = URLEncoder.encode(valueToEncode, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    new Object[]{"Unable to encode value [" + valueToEncode + "] because " + ex.getMessage()
                    });
        }

        return encodedValue;
    }


    public static String encodeUri(String valueToEncode) 
    {
   	 if ((valueToEncode == null) || (valueToEncode.length() == 0)) 
   	 {
   		 return valueToEncode;
   	 } 
        String encodedValue = null;   	 
        try 
        {
            encodedValue = SpringUriUtils.encodeUri(valueToEncode,"UTF-8");
		}
        catch (UnsupportedEncodingException ex) 
        {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, 
				new Object[] { "Unable to encode value ["
							 	+ valueToEncode
							 	+ "] because "
							 	+ ex.getMessage()
							 });
		}
        return encodedValue;        		
    }

    public static String encodeQuery(String valueToEncode) {

        if ((valueToEncode == null)  || (valueToEncode.length() == 0)) {
            return valueToEncode;
        }

        String encodedValue = null;

        try {
            encodedValue = SpringUriUtils.encodeQuery(valueToEncode, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    new Object[]{"Unable to encode value [" + valueToEncode + "] because " + ex.getMessage()
                    });
        }
        return encodedValue;
    }

    public static String decodeQuery(String valueToDecode) {

        if ((valueToDecode == null) || (valueToDecode.length() == 0)) {
            return valueToDecode;
        }

        String decodedValue = null;

        try {
            // Percent-decoding comes first and HTML unescaping second, so "%26amp%3B" becomes
            // "&amp;" and then "&".
            decodedValue = SpringUriUtils.decode(valueToDecode, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    new Object[]{"Unable to decode value [" + valueToDecode + "] because " + ex.getMessage()
                    });
        }

        String unescapedDecodedValue = StringEscapeUtils.unescapeHtml4(decodedValue);
        return unescapedDecodedValue;
    }

    public static String enocodeNbsp(String valueToEncode) {
        if ((valueToEncode == null) || (valueToEncode.length() == 0)) {
            return valueToEncode;
        }

        // The pattern contains no regex metacharacters, so replaceAll matches it literally;
        // decodeNbsp reverses it, and "&nbsp;" round-trips through "&#160;".
        String encodedValue = valueToEncode.replaceAll("&nbsp;", "&#160;");
        return encodedValue;
    }

    public static String decodeNbsp(String valueToDecode) {
        if ((valueToDecode == null) || (valueToDecode.length() == 0)) {
            return valueToDecode;
        }
        String decodedValue = valueToDecode.replaceAll("&#160;", "&nbsp;");
        return decodedValue;
    }

    public static String encodeEmail(String email) {

        // Whitespace-only input also returns null, unlike the other methods, which return empty
        // input as it is.
        if (!StringUtils.hasText(email)) {
            return null;
        }

        //check email address validity
        EmailValidator validator = EmailValidator.getInstance();
        // An invalid address returns null rather than throwing, so callers must handle a null
        // result.
        boolean isAddressValid = validator.isValid(email);
        if (!isAddressValid)
            return null;

        // The split is at the last "@", so everything after it becomes the domain.
        int index = email.lastIndexOf("@");
        if (index == -1)
        	throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, 
        			new Object[] { "Unable to encode email address ["
        				 	+ email
        				 	+ "] because it is not in the format '<local part>@<domain>'"
        				 });
        
        //
        // Encode the 2 parts separately, otherwise the '@' character will also be encoded.
        //
        String localPart  = email.substring(0, index);
        String domain 	  = email.substring( index + 1, email.length());
        // Encoding the halves separately keeps the "@" literal: local part "x+y" becomes "x%2By"
        // and is rejoined with the encoded domain.
        String encodedEmail =  encodeUrl(localPart) + "@" + encodeUrl(domain);

        return encodedEmail;
    }

}
