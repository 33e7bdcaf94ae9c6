/*
 * Holds the fixed English message texts of the JSON command module, which callers join with the
 * offending value, for example a field name or token type appended after the colon or "but was ".
 */
package jeus.tool.jsoncommand.message;

public class JeusMessage_jsoncommand {
	/**
	 * Module identifier kept beside the message texts.
	 */
	public static final String moduleName = "JSONCOMMAND";
	
	public static final String _1_MSG = "jeusadmin field name expected but was ";

	public static final String _2_MSG = "command field name expected but was ";

	public static final String _3_MSG = "unexpected field name : ";

	public static final String _4_MSG = "argument field name expected but was ";

	public static final String _5_MSG = "invalid json text";

	public static final String _6_MSG = "jeusadmin-result field name expected but was ";

	public static final String _7_MSG = "unexpected token type : ";

	public static final String _8_MSG = "row-key should not be null";

	/**
	 * _9_MSG and _10_MSG make up one sentence: the install servlet writes _9_MSG, the expected
	 * name, _10_MSG, the received name and a closing quote.
	 */
	public static final String _9_MSG = "Install command should be '";

	public static final String _10_MSG = "' but was '";

	public static final String _11_MSG = "Install command should include the '-path' option";

}
