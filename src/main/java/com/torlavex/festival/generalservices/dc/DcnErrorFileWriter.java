/*
 * Appends text to dcn_error.log in the directory named by the DCN_ERROR_PATH configuration
 * property. The path is read once per instance, at construction. Each write appends to the end of
 * the file through FileUtils using the platform default encoding, creating the file if it is
 * absent.
 */
package com.torlavex.festival.generalservices.dc;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

class DcnErrorFileWriter {

	private static final String ERROR_FILE_NAME = "dcn_error.log"; //$NON-NLS-1$

	private File file;

	public DcnErrorFileWriter() {
		Configuration configuration = ConfigurationImpl.getInstance();
		String dcnDroppedPath =
			configuration.getStringProperty(
				ConfigurationDefinition.StringProperty.DCN_ERROR_PATH);

		String fileName = dcnDroppedPath + File.separator + ERROR_FILE_NAME;
		file = new File(fileName);
	}

	/**
	 * Each call opens the file in append mode, writes the content as is with no separator added,
	 * and closes it. An IOException propagates to the caller.
	 */
	public void write(String content) throws IOException {
		FileUtils.writeStringToFile(file, content, true);
	}
	
	@Override
	public String toString() {
		// The constructor always sets file, so in practice this prints the absolute path.
		return "File: " + ((file == null) ? "N/A" : file.getAbsoluteFile());
	}
}
