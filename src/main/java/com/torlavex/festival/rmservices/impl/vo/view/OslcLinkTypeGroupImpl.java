/*
 * Holds one group of links that share a namespace and a link type, as a value built entirely in
 * the constructor. Callers pass the namespace URI, prefix, link type and link collection once and
 * read them back through getters. getLinks hands out a read-only view rather than the stored
 * collection.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.view.OslcLink;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;

import java.util.Collection;
import java.util.Collections;

public class OslcLinkTypeGroupImpl implements OslcLinkTypeGroup{

        public static final long serialVersionUID = 1L;
        
        private String namespaceUri;
        private String namespacePrefix;
        private String linkType;
        private Collection<OslcLink> links;

        
        public OslcLinkTypeGroupImpl(String namespaceUri, String namespacePrefix, String linkType
                                   , Collection<OslcLink> links) {
            this.namespaceUri = namespaceUri;
            this.namespacePrefix = namespacePrefix;
            this.linkType = linkType;
            // The collection is stored by reference, so later changes the caller makes to it show
            // through getLinks.
            this.links = links;
        }
        
        public String getNamespaceUri() {
            return namespaceUri;
        }
        
        public String getNamespacePrefix() {
            return namespacePrefix;
        }
        
        public String getLinkType() {
            return linkType;
        }
        
        public Collection<OslcLink> getLinks() {
            Collection<OslcLink> unmodifiedLinks = null;
            if (links != null) {
                // The wrapper blocks add and remove through the returned view but still reflects
                // the stored collection; a null collection is returned as null, not as an empty
                // view.
                unmodifiedLinks = Collections.unmodifiableCollection(links);
            }
            return unmodifiedLinks;
        }
        
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("namespace uri=[" + namespaceUri + "], ");
            buf.append("namespace prefix=[" + namespacePrefix + "], ");
            buf.append("link type=[" + linkType + "], ");
            buf.append("links=[" + links + "], ");
            
            return buf.toString();
        }

}
