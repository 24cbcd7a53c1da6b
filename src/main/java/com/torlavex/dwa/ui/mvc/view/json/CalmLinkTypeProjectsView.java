/*
 * Writes CALM link types and their providers as JSON: an outer values array holds one object per
 * link type title, and each of those holds a values array of provider objects. The model maps each
 * title to a map from link type URL to a list of providers. Each provider becomes one flat object
 * that repeats its link type URL, so a provider listed under two URLs appears twice.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.datamodel.api.Provider;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.oslcservices.oslc.discovery.impl.OslcServiceDescriptionParserFactory;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Writes the providers of each CALM link type, sorted by link type title, as JSON.
 */
public class CalmLinkTypeProjectsView extends JSONView
{
	public CalmLinkTypeProjectsView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter sJsonWriter,
			Map map, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The model entry must be present, since its key set is read without a null check.
		Map<String, Map<String, List<Provider>>> calmLinkTypeProjects = (Map<String, Map<String, List<Provider>>>) map
				.get("CALM_LINK_TYPE_PROJECTS");
		sJsonWriter.object();
		{
			sJsonWriter.key(DwaProtocolVocabulary.VALUES);
			sJsonWriter.array();
			// Copying the keys into a TreeSet orders the titles by natural string order, which is
			// case sensitive, so "Tests" comes before "implements".
			SortedSet<String> calmLinkTypeKeys = new TreeSet<String>(calmLinkTypeProjects.keySet());
			for (String calmLinkTypeTitle : calmLinkTypeKeys)
			{
				Map<String, List<Provider>> projectsPerCalmLinkType = calmLinkTypeProjects.get(calmLinkTypeTitle);
				// A title with no link type URLs is skipped entirely, but one whose URLs map only
				// to empty provider lists is still written, with an empty values array.
				if (projectsPerCalmLinkType.size() == 0)
				{
					continue;
				}
				sJsonWriter.object();
				{
					sJsonWriter.keyValue(DwaProtocolVocabulary.TITLE, calmLinkTypeTitle);
					sJsonWriter.key(DwaProtocolVocabulary.VALUES);
					sJsonWriter.array();
					for (Map.Entry<String, List<Provider>> calmLinkEntry : projectsPerCalmLinkType.entrySet())
					{
						List<Provider> providerEntries = calmLinkEntry.getValue();
						for (Provider provider : providerEntries)
						{
							sJsonWriter.object();
							{
								sJsonWriter.keyValue(DwaProtocolVocabulary.LINK_TYPE_URL, calmLinkEntry.getKey());
								sJsonWriter.keyValue(DwaProtocolVocabulary.XMLNS, provider.getServiceTypeURI());
								sJsonWriter.keyValue(DwaProtocolVocabulary.TITLE, provider.getTitle());
								sJsonWriter.keyValue(DwaProtocolVocabulary.URL, provider.getServiceDocumentURL());
								// The MIME type is derived from the provider's service type URI by
								// the parser factory, not stored on the provider.
								sJsonWriter.keyValue(DwaProtocolVocabulary.MIME_TYPE, OslcServiceDescriptionParserFactory
										.getMimeTypeForUri(provider.getServiceTypeURI()).getMimeType());
								sJsonWriter.keyValue(DwaProtocolVocabulary.LINKS_FORWARD, provider.isForwardLinking());
								sJsonWriter.keyValue(DwaProtocolVocabulary.LINKS_BACKWARD, provider.isBackwardLinking());
								sJsonWriter.keyValue(DwaProtocolVocabulary.DO_LINK_DISCOVERY, provider.doLinkDiscovery());
								sJsonWriter.keyValue(DwaProtocolVocabulary.GC_AWARE, provider.gcAware());
							}
							sJsonWriter.endObject();
						}
					}
				}
				sJsonWriter.endArray();
				sJsonWriter.endObject();
			}
		}
		sJsonWriter.endArray();
		sJsonWriter.endObject();
	}
}
