package com.torlavex.festival.generalservices.drml;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Locale;

public class DrmlToXhtmlContext {

    /**
     * control of the tags output by the transformation
     */
    public static enum ElementControl {
        /** 
         * do not emit any tags
         */
        SUPPRESS_ALL_ELEMENTS, 
        /**
         * suppress <attachment> tags
         */
        SUPPRESS_ATTACHMENTS, 
        /** output all elements */
        OUTPUT_ALL_ELEMENTS
    }

    /** guid of the current object (the one we're transforming) */
    private Guid currentObject = null;
    
    /** context for the attachment output - required for writing <attachment> tags */
    private final String attachmentApplicationContextPath;
    
    /** context for the attachment output - required for writing <attachment> tags */
    private final String attachmentPath;
    
    /** context for the attachment output - required for writing <attachment> tags */
    private final AttachmentVariant attachmentVariant;

    /**
     * I suppress all attachments
     */
    private final boolean suppressAttachments;
    
    /**
     * I suppress all markup
     */
    private final boolean suppressAllMarkup;

    /**
     * the client locale
     */
    private final Locale locale;

    /**
     * Determines level of markup output
     * @param locale the client locale
     */
    public DrmlToXhtmlContext(ElementControl elemControl, String attachmentApplicationContextPath, String attachmentPath, AttachmentVariant attachmentVariant, Locale locale) {
        
        // The paths and variant are stored before the switch so the OUTPUT_ALL_ELEMENTS check can
        // test the fields.
        this.attachmentApplicationContextPath = attachmentApplicationContextPath;
        this.attachmentPath = attachmentPath;
        this.attachmentVariant = attachmentVariant;
        this.locale = locale;
        
        // This check only runs when assertions are enabled. Otherwise a null locale is stored
        // without complaint.
        assert (null != locale) : "illegal locale (null)";

        // A null elemControl makes this switch throw NullPointerException. The final fields must
        // be assigned on every branch, which is why default sets them too.
        switch(elemControl) {
        case SUPPRESS_ALL_ELEMENTS:
            this.suppressAttachments = true;
            this.suppressAllMarkup = true;
            break;
        case OUTPUT_ALL_ELEMENTS:
            this.suppressAttachments = false;
            this.suppressAllMarkup = false;
            // Full output writes attachment tags, so all three attachment values are required. The
            // two-argument constructor passes nulls and therefore always fails with
            // OUTPUT_ALL_ELEMENTS.
            if( (null == this.attachmentApplicationContextPath) || 
                    (null == this.attachmentPath) || 
                    (null == this.attachmentVariant) ) {
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "paths or variant null - invalid for OUTPUT_ALL_ELEMENTS");
            }
            break;
            
        // Markup is kept but attachment tags are dropped, so the attachment values may be null.
        case SUPPRESS_ATTACHMENTS:
            this.suppressAttachments = true;
            this.suppressAllMarkup = false;
            break;
        // Not reached by the current constants. A constant added later falls back to the
        // SUPPRESS_ATTACHMENTS behaviour.
        default:
            this.suppressAttachments = true;
            this.suppressAllMarkup = false;
            break;
        }
    }
    
    /**
     * Suppresses markup or not depending on the element control parameter
     * @param elemControl used to determine whether output elements are suppressed
     * @param locale the client locale
     */
    public DrmlToXhtmlContext(ElementControl elemControl, Locale locale) {
        // Only valid for SUPPRESS_ALL_ELEMENTS or SUPPRESS_ATTACHMENTS. OUTPUT_ALL_ELEMENTS throws
        // InternalException because the attachment values are null.
        this(elemControl, null, null, null, locale);
    }
    
    public Guid getCurrentObject() {
        return currentObject;
    }

    /**
     * This is the only mutable state, so one context holds a single current object at a time.
     */
    public void setCurrentObject(Guid currentObject) {
        this.currentObject = currentObject;
    }

    public String getAttachmentApplicationContextPath() {
        return attachmentApplicationContextPath;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public AttachmentVariant getAttachmentVariant() {
        return attachmentVariant;
    }

    /**
     * If true, suppress ALL markup output - other option is controlled by isSuppressAttachments
     */
    public boolean isSuppressAllMarkup() {
        return suppressAllMarkup;
    }

    /**
     * If true suppress markup related to attachments resources only
     */
    public boolean isSuppressAttachments() {
        return suppressAttachments;
    }

    /**
     * the locale of the client
     */
    public Locale getLocale() {
        return locale;
    }

}
