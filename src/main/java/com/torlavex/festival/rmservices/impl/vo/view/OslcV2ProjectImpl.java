/*
 * Represents a version 2 project resource. The about URL, resource shape URI, service provider and
 * access-control URI go to OslcV2ResourceImpl, while title, description and an optional modified
 * value stay here. The project ETag wraps the parent's tag together with title and description and
 * hashes the result again through generateEtag. Equality extends the parent's rules with title and
 * description, and hashing adds the title. The modified value is exposed only through its getter
 * and affects neither the tag nor equality.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.view.OslcV2Project;

public class OslcV2ProjectImpl extends OslcV2ResourceImpl implements OslcV2Project {

    public static final long serialVersionUID = 1L;
    
    private String title;
    private String description;
    private String modified;
   
    public OslcV2ProjectImpl(String rdfAboutUrl, String resourceShapeUri,
            String acpUri, String title,
            String description, String serviceProvider) {

        // The positions that the requirement collection fills with module URI, guid, kind,
        // attribute list, external links, user records and specialisations are passed null for a
        // project.
        super(rdfAboutUrl, null, resourceShapeUri,
                serviceProvider, acpUri, null, null, null, null, null,
                null, null);
        // A null title or description becomes an empty string, so the getters and the ETag never
        // see null, and a null title and an empty title give the same tag.
        this.title = (title == null ? "" : title);
        this.description = (description == null ? "" : description);
        this.modified = null;
    }

    public OslcV2ProjectImpl(String rdfAboutUrl, String resourceShapeUri,
            String acpUri, String title,
            String description, String serviceProvider, String modified) {

        super(rdfAboutUrl, null, resourceShapeUri,
                serviceProvider, acpUri, null, null, null, null, null,
                null, null);
        this.title = (title == null ? "" : title);
        this.description = (description == null ? "" : description);
        this.modified = modified;
    }
    
    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }
    
    public String getModified() {
        return this.modified;
    }

    public String getEtag() {
        StringBuffer buf = new StringBuffer();
        buf.append(ETag.Token.START_ETAG.getToken());
        buf.append(super.getEtag());
        buf.append(ETag.Token.ELEMENT.getToken());
        buf.append("TITLE" + getTitle());
        buf.append(ETag.Token.ELEMENT.getToken());
        buf.append("DESCRIPTION" + getDescription());
        buf.append(ETag.Token.END_ETAG.getToken());
        LogSystem.debug(this.getClass(), "Resource eTag <{0}>", buf.toString());

        String eTag = generateEtag(buf.toString());
        return eTag;
    }
 
 
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append(", Title=[" + (this.title == null ? "" : this.title) + "]");
        buf.append(", Description=[" + (this.description == null ? "" : this.description) + "]");
        return buf.toString();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Only one string is added: the title's hash when the title is non-null, otherwise the
        // description's; since the constructors turn a null title into "", whose hash is 0, the
        // description never contributes, and a project titled "" hashes the same as its parent
        // part.
        if (null != title) {
            result += title.hashCode();
        } else if (null != description)
            result += description.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof OslcV2ProjectImpl) {
            OslcV2ProjectImpl resource = (OslcV2ProjectImpl) object;
            if (!super.equals(resource)) {
                return false;
            } else if (resource.getTitle() != null && this.getTitle() == null) {
                return false;
            } else if (resource.getTitle() != null && this.getTitle() != null) {
                if (!resource.getTitle().equals(this.getTitle())) {
                    return false;
                }
            }
            if (resource.getDescription() != null
                    && this.getDescription() == null) {
                return false;
            } else if (resource.getDescription() != null
                    && this.getDescription() != null) {
                if (!resource.getDescription().equals(this.getDescription())) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

}
