package com.torlavex.festival.adapter.ers;

/**
 * Builds the text of a DXL script sent with RunDXL (see ErsComms.runDXL). Lines are separated by
 * a newline; the return line hands the script's string result back to the server.
 */
public class DxlCommand {

	private final StringBuilder command = new StringBuilder();

	/**
	 * Adds an include directive, for example hashInclude("utils/hierarchy.inc") gives
	 * "#include &lt;utils/hierarchy.inc&gt;".
	 */
	public void hashInclude(String includeFile) {
		appendLine("#include <" + includeFile + ">");
	}

	public void appendLine(String line) {
		// The newline goes only between lines, so the text has no leading or trailing newline. For
		// example, appendLine("a") then appendLine("b") gives "a\nb".
		if (command.length() > 0) {
			command.append('\n');
		}
		// Lines are added unchanged; nothing is escaped.
		command.append(line);
	}

	/**
	 * Adds the line that returns the given string expression as the script's result.
	 */
	public void appendReturnLine(String expression) {
		appendLine("return " + expression);
	}

	public String getCommand() {
		return command.toString();
	}
}
