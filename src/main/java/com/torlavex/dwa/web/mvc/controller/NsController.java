package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.RdfsException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value =
{ "/ns", "/ns/*", "/xml/doors/ns", "/xml/doors/ns/*"
		, "/ns/**", "/ns/**/*", "/xml/doors/ns/**", "/xml/doors/ns/**/*"
		, "/ns/**/*/*", "/xml/doors/ns/**/*/*" })
public class NsController extends BaseController
{
	// The constant's name is used directly as the file extension, so it must stay lowercase.
	private enum FileExtensions
	{
		xml,
	}

	public NsController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession)
	{
		super(messageSource, rmCore, rmView, rmSession);
	}

	// Every method except GET ends up here and gets an unsupported-method error naming GET as the
	// only allowed method.
	@RequestMapping(value = "/**", method =
	{
			RequestMethod.PUT,
			RequestMethod.POST,
			RequestMethod.DELETE,
			RequestMethod.HEAD,
			RequestMethod.OPTIONS,
			RequestMethod.TRACE
	})
	public ModelAndView getRdfsVocabularyNotSupported(String requestMethod)
	{
		try
		{
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = WebConstants.HttpRequestMethod.GET.name();
			// Thrown only so the catch below turns it into a text/plain error view. It does not
			// leave this method.
			throw new HttpException(HttpException.Reason.UNSUPPORTED_REQUEST_METHOD, unsupportedRequestMethod,
					supportedRequestMethods);
		} catch (UncheckedException ue)
		{
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.TEXT_PLAIN.getIdentifier());
		}
	}

	/**
	 * Get the specified document for the corresponding vocabulary. This method should do
	 * minimal business logic.
	 * 
	 * @param requestDetails Contains the key values that identify the request (The vocabulary namespace URI)
	 * @param requestHeaders Contains the key values set in the header of a request
	 * @return ModelAndView
	 */
	@RequestMapping(value = "/**", method = RequestMethod.GET)
	public ModelAndView getRdfsVocabulary(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders)
	{
		try
		{
			String url = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());

			String mimeTypes = requestHeaders.getValue("accept");
			// determine the best content type for this request
			String contentType = RequestUtils.getMatchingMediaType(mimeTypes, getSupportedMimeTypes());

			// if no best content exists, return 406 Not Acceptable
			if (contentType == null)
			{
				throw new HttpException(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE, mimeTypes,
						getSupportedMimeTypes());
			}

			// This is null when the URL does not start with the configured base URI plus "/ns/".
			String relativePath = getRelativePath(url);

			// A null result covers two cases: the file is missing or unreadable, or it lies
			// outside the vocabulary directory.
			String rdfsVocabulary = readRdfsVocabularyFile(relativePath, FileExtensions.xml.name());
			ModelAndView modelAndView = null;
			if (rdfsVocabulary != null)
			{
				modelAndView = processRdfsVocabulary(contentType, rdfsVocabulary);
			} else
			{
				// If the url is not fully qualified, then there is a chance
				// that this resource will not be found so we check for an
				// rdfs vocabulary using the namespace
				String namespaceUrl = UriUtils.extractNamespaceUri(url);
				// This is a second lookup using the namespace part of the URL. It is checked for
				// null because reading with an empty path throws.
				String relativePathForNamespace = getRelativePath(namespaceUrl);
				if (relativePathForNamespace != null)
				{
					rdfsVocabulary = readRdfsVocabularyFile(relativePathForNamespace, FileExtensions.xml.name());
				}
				// Without a vocabulary for the namespace either, the resource is not found
				if (rdfsVocabulary != null)
				{
					modelAndView = processRdfsVocabulary(contentType, rdfsVocabulary);
				} else
				{
					throw new HttpException(HttpException.Reason.NOT_FOUND);
				}
			}
			return modelAndView;
		} catch (UncheckedException ue)
		{
			// Every failure, whether 406, 404 or a configuration error, is rendered as text/plain
			// whatever the client accepted.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.TEXT_PLAIN.getIdentifier());
		}
	}

	/**
	 * Returns the supported mime-types for the GetRdfsVocabulary operation.
	 * 
	 * @return Set containing the supported mime-types (i.e. values from the MimeType enum)
	 */
	private Set<String> getSupportedMimeTypes()
	{
		// A new set is built on each call, so callers cannot change a shared copy.
		Set<String> supportedMimeTypes = new HashSet<String>();
		supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
		return supportedMimeTypes;
	}

	/**
	 * Builds the model and view that returns an RDF vocabulary.
	 * 
	 * @param contentType The contentType that the rdf vocabulary must be returned in.
	 * @param body The contents of the rdf vocabulary file as a String.
	 * @return ModelAndView containing information needed to process the request.
	 */
	private ModelAndView processRdfsVocabulary(String contentType, String body)
	{
		ModelAndView modelAndView = new ModelAndView(WebConstants.GetXmlRdfsVocabularyViewDefinition.VIEW_NAME);
		modelAndView.addObject("CONTENT_TYPE", contentType);
		modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.OK);
		modelAndView.addObject("BODY", body);
		return modelAndView;
	}

	/**
	 * Returns the rdfs vocabulary file path. The method strips off <vocabularyUri> from the
	 * string <dwaUri>/ns/<vocabularyUri>
	 * 
	 * @param url The rdf vocabulary url
	 * @return String that is null if the uri cannot be translated to a vocabulary file.
	 */
	private String getRelativePath(String url)
	{
		// Validate the input
		if (!StringUtils.hasText(url))
		{
			LogSystem.error(getClass(), "The url to retrieve an rdf vocabulary for is invalid.");
			throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR,
					"The rdf namespace url must be set.");
		}

		DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
		String baseUri = databaseConfiguration.getDwaUri();

		if (!StringUtils.hasText(baseUri))
		{
			LogSystem.error(getClass(),
					"The base uri must be set for comparing requests uris against local rdfs vocabularies.");
			throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "The base uri must be set.");
		}

		// The prefix is the base URI plus "/ns/". For example, base "<dwaUri>" and url
		// "<dwaUri>/ns/a/b" give the relative path "a/b".
		String baseNamespaceUri = baseUri + "/ns/";

		String relativePath = null;
		if (url.startsWith(baseNamespaceUri))
		{
			// Only the part after the prefix is kept. It may still contain ".." or separators, and
			// the directory check when reading deals with those.
			relativePath = url.substring(baseNamespaceUri.length());
			if (LogSystem.isDebugEnabled(getClass()))
			{
				LogSystem.debug(getClass(), "Found <{0}> relative path in url <{1}>", relativePath, url);
			}
		}
		return relativePath;
	}

	/**
	 * Read the rdfs vocabulary file from the vocabulary file location.
	 * 
	 * @param fileName The file to read.
	 * @param fileExtension The extension to be added the end of the file.
	 * @return String containing the rdfs vocabulary file, null if the file cannot be
	 *         read.
	 */
	private String readRdfsVocabularyFile(String fileName, String fileExtension)
	{
		if (!StringUtils.hasText(fileName))
		{
			LogSystem.error(getClass(), "Unable to read the rdfs vocabulary because the relative path is invalid.");
			throw new RdfsException(RdfsException.Reason.MISSING_NAMESPACE_FRAGMENT);
		}

		String vocabularyFile =
				ConfigurationDefinition.RDFS_VOCABULARY_FILE_LOCATION + File.separator + fileName + "." + fileExtension;
		File file = new File(vocabularyFile);
		String fileText = null;
		try
		{
			File vocabularyDirectory = new File(String.valueOf(ConfigurationDefinition.RDFS_VOCABULARY_FILE_LOCATION));
			// This must run before reading, so that a relative path containing ".." cannot reach
			// files outside the vocabulary location.
			if (!isInsideDirectory(vocabularyDirectory, file))
			{
				if (LogSystem.isTraceEnabled(getClass()))
				{
					LogSystem.trace(getClass(), "Unable to read file <{0}> because it is outside the vocabulary location",
							file.getAbsoluteFile());
				}
				return null;
			}
			fileText = FileUtils.readFileToString(file, "UTF-8");
			if (LogSystem.isTraceEnabled(getClass()))
			{
				LogSystem.trace(getClass(), "Retreived rdfs vocabulary <{0}> with content <{1}>", fileName, fileText);
			}
		} catch (FileNotFoundException e)
		{
			if (LogSystem.isTraceEnabled(getClass()))
			{
				LogSystem.trace(getClass(), "Unable to read file <{0}> because <{1}>", file.getAbsoluteFile(),
						e.getMessage());
			}
		} catch (IOException e)
		{
			// Other read failures are logged but still return null. The caller then treats this
			// the same as a missing file.
			LogSystem.error(getClass(), "Unable to read file <{0}> because <{1}>", file.getAbsoluteFile(),
					e.getMessage());
		}

		return fileText;
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException
	{
		// Canonical paths resolve ".." and links before the two paths are compared.
		String directoryPath = directory.getCanonicalPath();
		if (!directoryPath.endsWith(File.separator))
		{
			// The trailing separator prevents a sibling directory from passing the check. For
			// example, "/v" would otherwise match "/vocab/x.xml".
			directoryPath = directoryPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(directoryPath);
	}
}
