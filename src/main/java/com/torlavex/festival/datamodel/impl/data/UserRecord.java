package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A record of a User.
 */
public class UserRecord implements ETag {

   /**
    * The user name of this <code>User Record</code>.
    */
   private String userName;

   /**
    * The full user name of this <code>User Record</code>.
    */
   private String userFullName;

   /**
    * The email address of this <code>User Record</code>.
    */
   private String email;

   /**
    * The URI of the resource representing this <code>User Record</code>.
    */
   private String resourceUri;

   /**
    * Constructor.
    * 
    * @param userName_
    *           the user name of this <code>User Record</code>
    * @throws InternalException
    *            with code <code>CODE_INVARIANT_VIOLATION</code> in case the
    *            specified <i>userName_</i> is null.
    */
   public UserRecord(String userName_) {
      this(userName_, null, null, null);
   }

   /**
    * Constructor.<br>
    * 
    * @param userName_
    *           the user name of this <code>User Record</code>
    * @param userFullName_
    *           the full user name of this <code>User Record</code>
    * @param email_
    *           the email address of this <code>User Record</code>
    * @param resourceUri_
    *           the uri of the resource representing this
    *           <code>User Record</code>; kept only if it is a valid URI
    * @throws InternalException
    *            with code <code>CODE_INVARIANT_VIOLATION</code> in case the
    *            specified <i>userName_</i> is null.
    */
   public UserRecord(String userName_, String userFullName_, String email_, String resourceUri_) {
      // Only the user name is required; the full name, email and URI may be null.
      if (userName_ == null) {
         throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
               new Object[] { "The user name is missing" });
      }
      this.userName = userName_;
      this.userFullName = userFullName_;
      this.email = email_;

      // An invalid URI is dropped silently and leaves resourceUri null, while setResourceUri
      // stores any value without this check.
      if (UriUtils.isValidUri(resourceUri_)) {
         this.resourceUri = resourceUri_;
      }
   }

   /**
    * Get the user name of this <code>User Record</code>.
    * 
    * @return The user name or null if the user name isn't set.
    */
   public String getUserName() {
      return this.userName;
   }

   /**
    * Get the full user name of this <code>User Record</code>.
    * 
    * @return The full user name or null if the full user name isn't set
    */
   public String getUserFullName() {
      return this.userFullName;
   }

   /**
    * Get the email address of this <code>User Record</code>.
    * 
    * @return The email address or null if the email address isn't set
    */
   public String getEmail() {
      return this.email;
   }

   /**
    * Set the email address of this <code>User Record</code>.
    * 
    * @param email_
    *           the email address
    */
   public void setEmail(String email_) {
      this.email = email_;
   }

   /**
    * Get the URI of the resource representing this <code>User Record</code>.
    * 
    * @return The URI or null if the URI isn't set
    */
   public String getResourceUri() {
      return this.resourceUri;
   }

   /**
    * Set the uri of the resource representing this <code>User Record</code>.
    * 
    * @param resourceUri_
    *           the URI
    */
   public void setResourceUri(String resourceUri_) {
      this.resourceUri = resourceUri_;
   }

   /**
    * Computes the eTag of this record from its fields.
    */
   public String getEtag() {
      StringBuffer buf = new StringBuffer();

      // Start Token
      buf.append(ETag.Token.START_ETAG.getToken());

      // A null field contributes only its label, so a null value and an empty string produce the
      // same eTag; the labels keep a value from shifting into the next field unnoticed.
      buf.append("USERNAME" + (this.userName == null ? "" : this.userName));
      buf.append(ETag.Token.ELEMENT.getToken());

      buf.append("USER_FULL_NAME" + (this.userFullName == null ? "" : this.userFullName));
      buf.append(ETag.Token.ELEMENT.getToken());

      buf.append("EMAIL" + (this.email == null ? "" : this.email));
      buf.append(ETag.Token.ELEMENT.getToken());

      buf.append("RESOURCE_URI" + (this.resourceUri == null ? "" : this.resourceUri));

      // End Token
      buf.append(ETag.Token.END_ETAG.getToken());

      // The full pre-hash string is logged at debug level, including user name and email.
      LogSystem.debug(this.getClass(), "Resource eTag <{0}>",
            new Object[] { buf.toString() });

      // The tag is the lowercase hex SHA-256 of the token string, always 64 characters, so any
      // change to field order, labels or tokens changes every stored eTag.
      String eTag = generateEtag(buf.toString());

      return eTag;
   }

   /**
    * Generate an eTag using the specified input string
    * 
    * @param src
    *           the input string
    * @return the eTag
    */
   protected String generateEtag(String src) {
      // Subclasses may override this to change the digest; getEtag feeds it the whole token
      // string.
      String eTag = DigestUtils.sha256Hex(src);

      return eTag;
   }

   /**
    * @see Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Summing field hashes makes the result independent of field order, so records with swapped
      // values can share a hash code.
      int result = 1;

      if (this.userName != null) {
         result += this.userName.hashCode();
      }

      if (this.userFullName != null) {
         result += this.userFullName.hashCode();
      }

      if (this.email != null) {
         result += this.email.hashCode();
      }

      if (this.resourceUri != null) {
         result += this.resourceUri.hashCode();
      }

      return result;
   }

   /**
    * @see Object#equals(Object)
    */
   @Override
   public boolean equals(Object object) {

      // This is Object's identity check, so the same instance is equal without comparing fields.
      if (super.equals(object)) {
         return true;
      }

      if (object instanceof UserRecord) {
         UserRecord data = (UserRecord) object;

         // UserName comparison
         if ((data.getUserName() == null) != (getUserName() == null)) {
            return false;
         }
         if ((data.getUserName() != null) && (getUserName() != null)
               && (!data.getUserName().equals(getUserName()))) {
            return false;
         }

         // UserFullName comparison
         if ((data.getUserFullName() == null) != (getUserFullName() == null)) {
            return false;
         }
         if ((data.getUserFullName() != null) && (getUserFullName() != null)
               && (!data.getUserFullName().equals(getUserFullName()))) {
            return false;
         }

         // Email comparison
         if ((data.getEmail() == null) != (getEmail() == null)) {
            return false;
         }
         if ((data.getEmail() != null) && (getEmail() != null)
               && (!data.getEmail().equals(getEmail()))) {
            return false;
         }

         // ResourceUri comparison
         if ((data.getResourceUri() == null) != (getResourceUri() == null)) {
            return false;
         }
         if ((data.getResourceUri() != null) && (getResourceUri() != null)
               && (!data.getResourceUri().equals(getResourceUri()))) {
            return false;
         }

         // Reached when every field of the other record matches this one, nulls included.
         return true;
      } else {
         return false;
      }
   }

   /**
    * @see Object#toString()
    */
   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder();

      // The user name is printed as is, so a null shows as "null", whereas the other fields show
      // empty brackets.
      buf.append("userName [" + this.userName + "]");

      buf.append(", userFullName ["
            + (this.userFullName == null ? "" : this.userFullName) + "]");

      buf.append(", email [" + (this.email == null ? "" : this.email) + "]");

      buf.append(", resourceUri ["
            + (this.resourceUri == null ? "" : this.resourceUri) + "]");

      return buf.toString();
   }
}
