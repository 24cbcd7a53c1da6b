package com.torlavex.dwa.web.jstl;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.jasper.servlet.JspCServletContext;

/**
 * Servlet context that resolves resources against several base URLs, tried in list order.
 */
public class LocalEnvironmentServletContext extends JspCServletContext
{
	/**
	 * This list contains the URL to the 'web content' directory for the current version
	 * of Doors Web Access and the File URLS for Doors Web Access in every Doors Next Generation
	 * version that we wish to support
	 */
	private final List<URL> resourceURLS;

	private final File tempDir;

	/**
	 * 
	 * @param logWriter - the writer used for logging
	 * @param resourceBaseURL - the URL to the 'web content' directory for the current version of Doors Web Access
	 * @param additionalResourceURLS - a List of File URLS for Doors Web Access in every Doors Next Generation
	 * version that we wish to support
	 * @param tempDir - the directory used as scratch space
	 */
	public LocalEnvironmentServletContext(PrintWriter logWriter, URL resourceBaseURL, List<URL> additionalResourceURLS, File tempDir)
	{
		super(logWriter,resourceBaseURL);

		// The caller's list is kept and changed in place, so it must be modifiable; the base URL
		// goes last and is tried after the additional ones.
		this.resourceURLS = additionalResourceURLS;

		this.resourceURLS.add(resourceBaseURL);

		this.tempDir = tempDir;
	}

	@Override
	public Set<String> getResourcePaths(String opath)
	{
		Set<String> thePaths = new HashSet<String>();

		// Merges the listings of the same path under every base URL; entries for directories end
		// with "/".
		for(URL baseUrl : this.resourceURLS)
		{
			String path = opath;

			// Make sure the path always ends with "/"
			if (!path.endsWith("/")) {
				path += "/";
			}

			// Retrieve the corresponding directory
			String basePath = getRealPath(baseUrl, path);

			if (basePath == null) {
				// Skips a base URL that cannot map the path or lacks the directory, so later
				// base URLs are still listed.
				continue;
			}

			File theBaseDir = new File(basePath);

			if (!theBaseDir.exists() || !theBaseDir.isDirectory())
				continue;

			String theFiles[] = theBaseDir.list();

			for (int i = 0; i < theFiles.length; i++) {
				File testFile = new File(basePath + File.separator + theFiles[i]);

				if(testFile.isFile()) {
					thePaths.add(path + theFiles[i]);
				} else if(testFile.isDirectory()) {
					thePaths.add(path + theFiles[i] + "/");
				}
			}
		}
		return(thePaths);
	}

	/**
	 * Gives null unless the base is a file URL, the path starts with "/" and the resource can be
	 * opened.
	 */
	public String getRealPath(URL baseUrl, String path) {

		if (!baseUrl.getProtocol().equals("file"))
			return (null);
		if (!path.startsWith("/"))
			return (null);
		try {
			return (getResource(baseUrl, path).getFile().replace('/', File.separatorChar));
		} catch (Throwable t) {
			return (null);
		}
	}

	@Override
	public InputStream getResourceAsStream(String path)
	{
		try
		{
			//Cycle through all the resource URLS until we find one that can provide a resource
			for(URL baseUrl : this.resourceURLS)
			{
				// The first base URL that can open the path wins.
				URL url = getResource(baseUrl, path);

				if (null != url)
					return (url.openStream());
			}

			//The resource requested is not available
			return null;
		} catch (Throwable t) {
			return (null);
		}
	}

	/**
	 * Returns null when the resource cannot be opened; it is opened once and closed at once only
	 * to test that it exists.
	 */
	public URL getResource(URL baseUrl, String path) throws MalformedURLException
	{
		if (!path.startsWith("/"))
			throw new MalformedURLException("Path '" + path + "' does not start with '/'");

		// The leading "/" is dropped so the path resolves relative to the base URL, not to its
		// root.
		URL url = new URL(baseUrl, path.substring(1));

		InputStream is = null;
		try {
			is = url.openStream();
		} catch (Throwable t) {
			url = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable u) {
					;
				}
			}
		}
		return (url);
	}

	public File getTempDir()
	{
		return tempDir;
	}

	public List<URL> getResourceURLS() {
		return resourceURLS;
	}
}
