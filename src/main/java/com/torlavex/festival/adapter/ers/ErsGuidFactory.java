/*
 * Supplies ERS-specific behaviour to the generic GuidFactory. The canCreate and canMake predicates
 * decide whether a guid string, a guid or a URN belongs to this repository type, and the Impl
 * hooks build or derive guids. Construction mostly delegates to static ErsGuidHelper methods,
 * often after reading the module index from a prototype guid. Version amendment, baseline
 * detection and helper lookup go through one shared ErsGuidHelper instance.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.ErsGuidHelper;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.Urn;

/**
 * A specialisation of the GuidFactory for DOORS ERS use.
 */
public class ErsGuidFactory extends GuidFactory
{
	/**
	 * One helper instance, shared by every factory of this class, is returned by
	 * getGuidTypeHelperImpl for any guid whatever its argument.
	 */
	static GuidHelper guidHelper = new ErsGuidHelper();

	protected boolean canCreate(String guid)
	{
		// Only strings beginning with AB are treated as ERS guids; null is rejected.
		if (guid == null) return false;
		return (guid.startsWith("AB"));
	}

	protected boolean canMake(com.torlavex.festival.generalservices.identity.Guid repositoryGuid)
	{
		if (repositoryGuid == null) return false;
		if (repositoryGuid instanceof ErsGuid)
		{
			return true;
		}
		return false;
	}

	protected boolean canMake(Urn repositoryIndicatorUrn)
	{
		if (repositoryIndicatorUrn == null) return false;
		String repositoryId = repositoryIndicatorUrn.getRepositoryId();
		// The ers- prefix is accepted without consulting configuration; any other id is accepted
		// only when configuration reports it as the ERS repository type.
		if (repositoryId.startsWith("ers-"))
		{
			return true;
		}
		Configuration config = ConfigurationImpl.getInstance();
		Configuration.RepositoryType type = config.getRepositoryType(repositoryId);
		if (Configuration.RepositoryType.DOORS_ERS == type)
		{
			return true;
		}
		return false;
	}

	/**
	 * The string is handed to ErsGuid as given; no prefix check is repeated here.
	 */
	protected Guid makeGuidImpl(String guidString)
	{
		return new ErsGuid(guidString);
	}

	public Guid createCommentGuidImpl(Guid prototypeGuid)
	{
		// The module index is read from the prototype and passed on, so the new guid is built
		// within the same module.
		String moduleIndex = ErsGuidHelper.getModuleIndex(prototypeGuid);
		return ErsGuidHelper.createCommentGuid(prototypeGuid, moduleIndex);
	}

	public Guid createDiscussionGuidImpl(Guid prototypeGuid)
	{
		String moduleIndex = ErsGuidHelper.getModuleIndex(prototypeGuid);
		return ErsGuidHelper.createDiscussionGuid(prototypeGuid, moduleIndex);
	}

	public Guid createDiscussionsObjectSetGuidImpl(Guid prototypeGuid)
	{
		String moduleIndex = ErsGuidHelper.getModuleIndex(prototypeGuid);
		
		return ErsGuidHelper.createDiscussionGuid(prototypeGuid, moduleIndex);
	}

	public Guid makeCommentGuidImpl(Urn repositoryUrn, String moduleIndex, String absNo,
		String objectTypeIdentifier)
	{ 
		return ErsGuidHelper.makeCommentGuid(repositoryUrn, moduleIndex, absNo, objectTypeIdentifier);
	}

	public Guid makeDiscussionGuidImpl(Urn repositoryUrn, String moduleIndex, String absNo,
		String objectTypeIdentifier)
	{
		return ErsGuidHelper.makeDiscussionGuid(repositoryUrn, moduleIndex, absNo, objectTypeIdentifier);
	}

	public Guid deriveCommentSetGuidImpl(Guid prototypeGuid)
	{
		return ErsGuidHelper.deriveCommentsSetGuid(prototypeGuid);
	}

	public Guid deriveDiscussionsObjectSetGuidImpl(Guid prototypeGuid)
	{
		return ErsGuidHelper.deriveDiscussionsObjectSetGuid(prototypeGuid);
	}

	protected Guid deriveDiscussionsObjectSetLocatorGuidImpl(Guid prototypeGuid)
	{
		return ErsGuidHelper.deriveDiscussionsObjectSetLocatorGuid(prototypeGuid);
	}

	protected Guid deriveVersionAmendedGuidImpl(Guid guid, long version)
	{
		return guidHelper.deriveVersionAmendedGuidImpl(guid, version);
	}

	public Guid deriveDiscussionIndicatorMapGuidImpl(Guid prototypeGuid)
	{
		return ErsGuidHelper.deriveDiscussionsIndicatorMapGuid(prototypeGuid);
	}

	protected Guid makeObjectGuidImpl(Guid repositoryGuid, String moduleIndex, String absNo)
	{
		return ErsGuidHelper.makeObjectGuid(repositoryGuid, moduleIndex, absNo);
	}

	/**
	 * Overload for callers that already hold the module guid and a numeric absolute number, rather
	 * than a repository guid and string indexes.
	 */
	protected Guid makeObjectGuidImpl(Guid moduleGuid, Integer absoluteNo)
	{
		return ErsGuidHelper.makeObjectGuid(moduleGuid, absoluteNo);
	}

	public GuidHelper getGuidTypeHelperImpl(Guid guid)
	{
		return guidHelper;
	}

	protected Guid makeModuleGuidImpl(Guid prototypeGuid)
	{
		// Baseline guids take a separate path that needs no module index; any other prototype is
		// rebuilt from its module index.
		if (guidHelper.isGuidABaseline(prototypeGuid))
		{
			return ErsGuidHelper.makeBaselineGuid(prototypeGuid);
		}
		String moduleIndex = ErsGuidHelper.getModuleIndex(prototypeGuid);
		return ErsGuidHelper.makeModuleGuid(prototypeGuid, moduleIndex);
	}

	protected Guid makeFilterGuidImpl(Guid viewGuid, String filterIdentifier)
	{
		return ErsGuidHelper.makeFilterGuid(viewGuid, filterIdentifier);
	}

	protected Guid makeViewGuidImpl(Guid moduleGuid, String viewId)
	{
		return ErsGuidHelper.makeViewGuid(moduleGuid, viewId);
	}
}
