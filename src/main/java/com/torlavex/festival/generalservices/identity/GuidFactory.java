package com.torlavex.festival.generalservices.identity;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.util.FactoryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Factory class for getting handles to objects based on their guids.
 * Contains methods for creating guids based on each others.
 */
@ImmutableByConvention
public abstract class GuidFactory {

    /**
     * Filled once when the class loads, in configuration order; the order decides which factory
     * wins when more than one matches.
     */
    private static GuidFactory[] factories = null;

    static {
        List<GuidFactory> factList = new ArrayList<GuidFactory>();
        // Only the descriptor's default value is read, not a runtime override, and it is a comma
        // separated list of class names.
        String factoryNames = ConfigurationDefinition.StringProperty.GUID_FACTORIES.getDescriptor().getDefaultValue();
        StringTokenizer st = new StringTokenizer(factoryNames, ",");
        while( st.hasMoreTokens() ) {
            String factoryClassname = st.nextToken().trim();
            // If any class cannot be created, class initialisation fails and GuidFactory cannot be
            // used afterwards.
            GuidFactory factory = (GuidFactory) FactoryHelper.createInstance(factoryClassname);
            factList.add(factory);
        }
        factories = factList.toArray(new GuidFactory[factList.size()]);
    }

    // factory methods
    /**
     * @param guidStr String representation of an object GUID
     * @return the guid made by the first factory able to create it
     * @throws InternalException if no factory can create the guid.
     */
    public static Guid makeGuid(final String guidStr) {
        // The first factory whose canCreate accepts the string handles it; later factories are
        // never asked.
        for( GuidFactory factory : factories ) {
            if( factory.canCreate(guidStr) ) {
                return factory.makeGuidImpl(guidStr);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, guidStr);
    }

    /**
     * @param guid the base guid to modify
     * @param version the new version of the base guid to make.
     * @return the version amended guid
     * @throws InternalException if no factory can handle the guid.
     */
    public static Guid deriveVersionIncrementedGuid(final Guid guid, final long version) {
        for( GuidFactory factory : factories ) {
            // Matching uses the guid's string form, so toString must stay parseable by the factory
            // that made it.
            if( factory.canCreate(guid.toString()) ) {
                return factory.deriveVersionAmendedGuidImpl(guid, version);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, guid);
    }

    // implementation methods
    protected abstract Guid deriveVersionAmendedGuidImpl(final Guid guid, final long version);

    protected abstract Guid makeGuidImpl(final String guidStr);

    protected abstract boolean canCreate(final String str);

    protected abstract boolean canMake(final Guid repositoryGuid);

    protected abstract boolean canMake(final Urn repositoryUrn);

    /**
     * Returns a discussion guid that is related to a given object's Guid.
     * @param prototypeGuid an existing object Guid. Should not be a folder/module.
     * @return the discussion guid related to the given object.
     */
    public static Guid createDiscussionGuid(final Guid prototypeGuid) {
        for( GuidFactory factory : factories ) {
            if( factory.canCreate(prototypeGuid.toString()) ) {
                return factory.createDiscussionGuidImpl(prototypeGuid);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
    }

    /**
     * Implementation method. Create a discussion guid that is related to a given object's Guid.
     * @param prototypeGuid an existing object Guid. Should not be a folder/module.
     * @return the discussion guid related to the given object.
     */
    protected abstract Guid createDiscussionGuidImpl(final Guid prototypeGuid);

    public static Guid makeObjectGuid(final Guid repositoryGuid, final String moduleIndex, 
            final String absNo) {
        for( GuidFactory factory : factories ) {
            // This overload picks the factory with canMake on a Guid, unlike the canCreate string
            // test used by the derive methods.
            if( factory.canMake(repositoryGuid) ) {
                return factory.makeObjectGuidImpl(repositoryGuid, moduleIndex, absNo);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, repositoryGuid);
    }

    protected abstract Guid makeObjectGuidImpl( final Guid repositoryGuid, 
            final String moduleIndex, final String absNo);

    /**
     * Make a discussion guid.
     * @return a discussion guid.
     * @throws InternalException if not able to make a valid discussion guid.
     */
    public static Guid makeDiscussionGuid(final Urn repositoryUrn, 
            final String moduleIndex,
            final String absNo, final String objectTypeIdentifier) {
        for( GuidFactory factory : factories ) {
            if( factory.canMake(repositoryUrn) ) {
                return factory.makeDiscussionGuidImpl(repositoryUrn, moduleIndex, absNo, objectTypeIdentifier);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, repositoryUrn);
    }

    protected abstract Guid makeDiscussionGuidImpl(final Urn repositoryUrn, 
            final String moduleIndex, final String absNo, final String objectTypeIdentifier);

    public static Guid makeCommentGuid(final Urn repositoryUrn,
			final String moduleIndex, final String absNo,
			final String objectTypeIdentifier) {
    	for( GuidFactory factory : factories ) {
    		// Only this method catches a RuntimeException from a factory and moves on to the next;
    		// in the other methods such an exception propagates to the caller.
    		try {
	    		if( factory.canMake(repositoryUrn) ) {
	    			return factory.makeCommentGuidImpl(repositoryUrn, moduleIndex, absNo, objectTypeIdentifier);
	    		}
    		} catch (RuntimeException e) {
    			// a failing factory is skipped and the next one is tried
    		}
    	}
    	// Also reached when every matching factory failed; the causes are dropped and not chained.
    	throw new InternalException(InternalException.Reason.INVALID_GUID, repositoryUrn);
    }

    protected abstract Guid makeCommentGuidImpl(final Urn repositoryUrn, 
            final String moduleIndex, final String absNo, final String objectTypeIdentifier);

    public static Guid createCommentGuid(final Guid prototypeGuid) {
        for( GuidFactory factory : factories ) {
            if( factory.canCreate(prototypeGuid.toString()) ) {
                return factory.createCommentGuidImpl(prototypeGuid);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
    }

    /**
     * The Integer overload selects by canMake on the module guid; a null absoluteNo is passed
     * through unchecked.
     */
    public static Guid makeObjectGuid(final Guid moduleGuid, final Integer absoluteNo) {
        for( GuidFactory factory : factories ) {
            if( factory.canMake(moduleGuid) ) {
                return factory.makeObjectGuidImpl(moduleGuid, absoluteNo);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, moduleGuid);
    }
    protected abstract Guid makeObjectGuidImpl( final Guid moduleGuid, final Integer absoluteNo);

    protected abstract Guid createCommentGuidImpl(final Guid prototypeGuid);

    public static Guid deriveDiscussionsObjectSetGuid(final Guid prototypeGuid) {
        for( GuidFactory factory : factories ) {
            if( factory.canCreate(prototypeGuid.toString()) ) {
                return factory.deriveDiscussionsObjectSetGuidImpl(prototypeGuid);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
    }

    protected abstract Guid deriveDiscussionsObjectSetGuidImpl(final Guid prototypeGuid);

    public static Guid deriveDiscussionsObjectSetLocatorGuid(final Guid prototypeGuid) {
        for( GuidFactory factory : factories ) {
            if( factory.canCreate(prototypeGuid.toString()) ) {
                return factory.deriveDiscussionsObjectSetLocatorGuidImpl(prototypeGuid);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
    }

    protected abstract Guid deriveDiscussionsObjectSetLocatorGuidImpl(final Guid prototypeGuid);

    public static Guid deriveCommentSetGuid(final Guid prototypeGuid) {
        for( GuidFactory factory : factories ) {
            if( factory.canCreate(prototypeGuid.toString()) ) {
                return factory.deriveCommentSetGuidImpl(prototypeGuid);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
    }

    protected abstract Guid deriveCommentSetGuidImpl(final Guid prototypeGuid);

    public static Guid createDiscussionsObjectSetGuid(final Guid prototypeGuid) {
        for( GuidFactory factory : factories ) {
            if( factory.canCreate(prototypeGuid.toString()) ) {
                return factory.createDiscussionsObjectSetGuidImpl(prototypeGuid);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
    }

    protected abstract Guid createDiscussionsObjectSetGuidImpl(final Guid prototypeGuid);

    public static Guid deriveDiscussionIndicatorMapGuid(final Guid prototypeGuid) {
        for( GuidFactory factory : factories ) {
            if( factory.canCreate(prototypeGuid.toString()) ) {
                return factory.deriveDiscussionIndicatorMapGuidImpl(prototypeGuid);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
    }

    protected abstract Guid deriveDiscussionIndicatorMapGuidImpl(final Guid prototypeGuid);

    /**
     * Make a module guid taking the database id from the prototype guid.
     */
    public static Guid makeModuleGuid(final Guid prototypeGuid) {
        for( GuidFactory factory : factories ) {
            if ( factory.canCreate(prototypeGuid.toString())) {
                return factory.makeModuleGuidImpl(prototypeGuid);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, prototypeGuid.toString());
    }

    protected abstract Guid makeModuleGuidImpl(final Guid prototypeGuid);

    /**
     * Return a GuidTypeHelper instance for any given guid.
     * @param guid - the guid for the type specified.
     * @return GuidTypeHelper - the helper of the first factory able to handle the guid
     */
    public static GuidHelper getGuidTypeHelper(final Guid guid) {
        // Returns a helper from the first factory that can parse the guid, so the helper is
        // consistent with how that guid was built.
        for( GuidFactory factory : factories ) {
            if ( factory.canCreate(guid.toString())) {
                return factory.getGuidTypeHelperImpl(guid);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, guid);
    }

    protected abstract GuidHelper getGuidTypeHelperImpl(final Guid guid);

    /**
     * Make a view guid taking the database id from the module guid.
     */
    public static Guid makeViewGuid(final Guid moduleGuid, final String viewIdentifier) {
        for( GuidFactory factory : factories ) {
            if ( factory.canMake(moduleGuid)) {
                return factory.makeViewGuidImpl(moduleGuid, viewIdentifier);
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, moduleGuid);
    }

    protected abstract Guid makeViewGuidImpl(final Guid moduleGuid, final String viewIdentifier);

    /**
     * @param viewGuid identifies this container.
     * @param filterIdentifier identifier for this filter within its container.
     */
    public static Guid makeFilterGuid(final Guid viewGuid, final String filterIdentifier) {
        for( GuidFactory factory : factories ) {
            // Selection is by canMake on the view guid, so a factory must accept view guids here
            // even when they are not repository guids.
            if ( factory.canMake(viewGuid)) {
                return factory.makeFilterGuidImpl(viewGuid, filterIdentifier); 
            }
        }
        throw new InternalException(InternalException.Reason.INVALID_GUID, viewGuid);
    }

    protected abstract Guid makeFilterGuidImpl(final Guid viewGuid, final String filterIdentifier);
}
