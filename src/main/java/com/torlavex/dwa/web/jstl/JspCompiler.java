package com.torlavex.dwa.web.jstl;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.JspConfig;
import org.apache.jasper.compiler.JspRuntimeContext;
import org.apache.jasper.compiler.TagPluginManager;
import org.apache.jasper.compiler.TldLocationsCache;
import org.apache.jasper.runtime.HttpJspBase;

/**
 * Compiles single JSPs outside a running container; it also serves as the Jasper Options, so the
 * fixed values below set how the compile behaves.
 */
public class JspCompiler implements Options
{
	private LocalEnvironmentServletContext servletContext;
	private JspRuntimeContext jspRuntimeContext;
	private JspConfig jspConfig;
	private TldLocationsCache tldLocationsCache;
	
	private final static String TARGET_PACKAGE_NAME = "dwa.runtime.generated";
	
	public void initCompiler(LocalEnvironmentServletContext servletContext)
	{
		this.servletContext = servletContext;
		
		try {
			// A failure here is only printed, which leaves the cache null for
			// getTldLocationsCache.
			tldLocationsCache = new TldLocationsCache(servletContext, true);
		} catch(Exception me) {
			me.printStackTrace();
		}
		
		jspRuntimeContext = new JspRuntimeContext(servletContext, this);
		jspConfig = new JspConfig(servletContext);
		
	}
	
	public HttpJspBase compileJsp(String jspUri) throws Exception
	{
		// Turns the URI into a Java identifier, e.g. "/a/b-c.jsp" becomes "_a_b_c_jsp".
		String targetClassName = jspUri.replace("/", "_").replace(" ", "_").replace(".", "_").replace("-", "_");
		String classPath = System.getProperty("java.class.path");
		
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		Class<?> loadedClass = null;
		
		JspCompilationContext compilationContext = new JspCompilationContext(jspUri, false, this, servletContext, null, jspRuntimeContext);
		compilationContext.setServletClassName(targetClassName);
		compilationContext.setServletPackageName(TARGET_PACKAGE_NAME);
		
		String generatedPackageName = compilationContext.getServletPackageName();
		String generatedClassName = compilationContext.getServletClassName();
		String fullyQualifiedClassName = generatedPackageName + "." + generatedClassName;
		
		//Try to load an existing class for the JSP, if the JSP has already been compiled
		try
		{
			// Looks for a class already on the caller's class path under the generated name;
			// any failure, including not found, falls through to compiling.
			loadedClass = originalClassLoader.loadClass(fullyQualifiedClassName);
		}
		catch(Exception e)
		{
			try
			{
				//If we cannot load a class then we need to compile the JSP
				URL[] classURLS = servletContext.getResourceURLS().toArray(new URL[0]);
				// The new loader sees every resource URL first, with this class's loader as its
				// parent, so generated code resolves both the JSP resources and the application
				// classes.
				URLClassLoader compilationClassLoader = new URLClassLoader(classURLS, getClass().getClassLoader());
				
				// Each resource URL must be a file URL, since new File(URI) rejects anything else.
				for(URL url : servletContext.getResourceURLS())
					classPath = classPath + File.pathSeparator + new File(url.toURI());
				
				// Jasper uses the thread's context loader while compiling, so it is swapped in
				// here and restored in the finally block even when compiling fails.
				Thread.currentThread().setContextClassLoader(compilationClassLoader);
				compilationContext.setClassLoader(compilationClassLoader);
				compilationContext.setClassPath(classPath);
				
				org.apache.jasper.compiler.Compiler compiler = compilationContext.createCompiler();
				// Compiles to a class and keeps the generated sources, see getKeepGenerated.
				compiler.compile(true, true);
				
				//Once compiled, we need to load the generated class
				loadedClass = compilationClassLoader.loadClass(fullyQualifiedClassName);
				
			}
			finally
			{
				if(originalClassLoader != null)
					Thread.currentThread().setContextClassLoader(originalClassLoader);
			}
		}
		
		//No matter how we reached this point we should now have reference to an HttpJspBase
		HttpJspBase httpBase = (HttpJspBase) loadedClass.newInstance();
		return httpBase;
	}

	@Override
	public boolean genStringAsCharArray() {
		return false;
	}

	@Override
	public Map getCache() {
		return null;
	}

	@Override
	public int getCheckInterval() {
		return 0;
	}

	@Override
	public boolean getClassDebugInfo() {
		return false;
	}

	@Override
	public String getClassPath() {
		return null;
	}

	@Override
	public String getCompiler() {
		return null;
	}

	@Override
	public String getCompilerSourceVM() {
		return null;
	}

	@Override
	public String getCompilerTargetVM() {
		return null;
	}

	@Override
	public boolean getDevelopment() {
		return false;
	}

	@Override
	public boolean getErrorOnUseBeanInvalidClassAttribute() {
		return false;
	}

	@Override
	public boolean getFork() {
		return false;
	}

	@Override
	public String getIeClassId() {
		return null;
	}

	@Override
	public String getJavaEncoding() {
		// Generated Java sources are written and read as UTF-8.
		return "UTF-8";
	}

	@Override
	public JspConfig getJspConfig() {
		return jspConfig;
	}

	@Override
	public boolean getKeepGenerated() {
		return true;
	}

	@Override
	public boolean getMappedFile() {
		return false;
	}

	@Override
	public int getModificationTestInterval() {
		return 0;
	}

	@Override
	public File getScratchDir() {
		// The scratch directory is the temp directory given to the servlet context.
		File tempDir = servletContext.getTempDir();
		return tempDir;
	}

	@Override
	public boolean getSendErrorToClient() {
		return false;
	}

	@Override
	public TagPluginManager getTagPluginManager() {
		// A new manager is created on each call rather than shared.
		TagPluginManager tagPluginManager = new TagPluginManager(servletContext);
		return tagPluginManager;
	}

	@Override
	public TldLocationsCache getTldLocationsCache() {
		return tldLocationsCache;
	}

	@Override
	public boolean getTrimSpaces() {
		return false;
	}

	@Override
	public boolean isCaching() {
		return false;
	}

	@Override
	public boolean isPoolingEnabled() {
		return false;
	}

	@Override
	public boolean isSmapDumped() {
		return false;
	}

	@Override
	public boolean isSmapSuppressed() {
		return false;
	}

	@Override
	public boolean isXpoweredBy() {
		return false;
	}

}
