/*
 * A single shared appender for dcn_dropped.log in the directory named by DCN_DROPPED_PATH. The
 * instance is created when the class is initialised, so the path is read once at that point and
 * later configuration changes are not seen. write is synchronized on that instance, so concurrent
 * callers in this JVM append one after another.
 */
package com.torlavex.festival.generalservices.dc;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

class FileLockWriter {

	private static final String DROPPED_FILE_NAME = "dcn_dropped.log"; //$NON-NLS-1$
	/**
	 * Eager initialisation: if reading the configuration throws here, class initialisation fails
	 * and getInstance cannot be reached.
	 */
	private static FileLockWriter instance = new FileLockWriter();

	private File file;

	private FileLockWriter() {
		Configuration configuration = ConfigurationImpl.getInstance();
		String dcnDroppedPath =
			configuration.getStringProperty(
				ConfigurationDefinition.StringProperty.DCN_DROPPED_PATH);

		String fileName = dcnDroppedPath + File.separator + DROPPED_FILE_NAME;
		file = new File(fileName);
	}

	public static FileLockWriter getInstance() {
		return instance;
	}

	public synchronized void write(String content) throws IOException {
		// Appends the content unchanged, with no line separator added. An IOException goes to the
		// caller.
		FileUtils.writeStringToFile(file, content, true);
	}
	
	@Override
	public String toString() {
		return "File: " + ((file == null) ? "N/A" : file.getAbsoluteFile());
	}
}
