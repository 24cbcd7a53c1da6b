/*
 * Pairs a predicate URI with a string value as a property whose equality and hash are driven by
 * both fields.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

/**
 * OSLC Resource property 
 */
public class OslcResourcePropertyImpl implements OslcResourceProperty{

    public static final long serialVersionUID = 1L;
    
    
    private String value;
    private String predicateUri;

    
    public OslcResourcePropertyImpl(String predicateUri, String value) {
        this.predicateUri = predicateUri;
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    public String getPredicateUri() {
        return predicateUri;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("value=[" + (value == null ? "" : value) + "], ");
        buf.append("predicateUri=[" + (predicateUri == null ? "" : predicateUri) + "]");
        return buf.toString();
    }
    
    @Override
    public int hashCode() {
        // Starts at 1 and adds each non-null field's hash, so a property with value "a" (hash 97)
        // and a null predicate URI hashes to 98; because the hashes are added, swapping the two
        // strings gives the same result.
        int result = 1;
        if (null != value) {
            result += value.hashCode();
        }
        if (null != predicateUri) {
            result += predicateUri.hashCode();
        }
                
        return result;
    }

    @Override 
    public boolean equals(Object object) {
        // Object.equals here is identity, so the same instance returns true at once.
        if (super.equals(object)) {
            return true;
        }
        
        if (object instanceof OslcResourcePropertyImpl) {
            OslcResourcePropertyImpl resource = (OslcResourcePropertyImpl) object;
            if (resource.getValue() != null && this.getValue() == null) {
                return false;
            } else if (resource.getValue() == null && this.getValue() != null) {
                return false;
            } else if (resource.getValue() != null && this.getValue() != null
                    && !resource.getValue().equals(this.getValue())) {
                return false;
            } else if (resource.getPredicateUri() != null && this.getPredicateUri() != null) {
                if (!resource.getPredicateUri().equals(this.getPredicateUri())) {
                    return false;
                }
            }
                       
            return true;
        } else {
            return false;
        }
        
    }
    
    
}
