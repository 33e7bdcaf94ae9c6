/*
 * Turns JSON admin requests into console argument arrays, runs them through the console executor,
 * and turns the returned Result back into JSON, with a reader that parses that JSON into plain
 * holder objects. readCommand fills a JeusAdminCommand, makeCommandArgs flattens it into an
 * argument array with splitByWhitespaces, and runCommand hands that array to ConsoleExecutor
 * together with the client address and optional user. writeResult and writeTabularData emit the
 * {"jeusadmin-result": ...} envelope, and writeInternalError emits the same envelope for failures.
 * readResult and readRows parse such an envelope into JeusAdminResult and TableData objects. Both
 * readers are pull-parsing state machines driven by private enums, and they accept fields only in
 * the order the writers emit them.
 */
package jeus.tool.jsoncommand.servlet;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jeus.tool.console.executor.ConsoleExecutor;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.util.net.NetworkConstants;

public class JsonCommandUtil {
	/**
	 * Prints the full trace, with causes, into an in-memory writer and returns its text.
	 */
	private static String getStackTraceString(Throwable th) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		th.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Builds an error envelope from an exception: the message, a blank line (CRLF twice), then the
	 * stack trace.
	 */
	static void writeInternalError(Writer writer, Throwable th) throws IOException {
		// Only one level of InvocationTargetException is unwrapped, so the reported message and
		// trace are those of the exception thrown inside the reflectively invoked method.
		if (th instanceof java.lang.reflect.InvocationTargetException) {
			th = th.getCause();
		}
		
		String msg = th.getMessage();
		// Some exceptions carry no message, so the class name and details from toString stand in
		// for it, for example "java.lang.NullPointerException".
		if (msg == null) {
			msg = th.toString();
		}
		
		writeInternalError(writer, msg + "\r\n\r\n" + getStackTraceString(th));
	}
	
	/**
	 * Writes {"jeusadmin-result":{"error":true,"message":msg}} with no "data" or "post-message"
	 * fields; readResult accepts this because an error field may be followed directly by the
	 * closing brace.
	 */
	static void writeInternalError(Writer writer, String msg) throws IOException {
		JsonFactory f = new JsonFactory();
		JsonGenerator g = f.createGenerator(writer);
		
		g.writeStartObject();
		g.writeFieldName("jeusadmin-result");
		g.writeStartObject();
		g.writeBooleanField("error", true);
		g.writeStringField("message", msg);
		g.writeEndObject();
		g.writeEndObject();
		
		// Flushing pushes the generator's buffered output into writer; the generator is not
		// closed, so the writer stays open for the caller.
		g.flush();
	}

	/**
	 * Runs one console command in-process and casts whatever the executor returns to Result, so a
	 * different return type surfaces as a ClassCastException.
	 */
	static Result runCommand(String[] args, String user) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, SecurityException, NoSuchMethodException, ClassNotFoundException,
			InstantiationException {
		Properties props = new Properties();
		
		// The local host address is always supplied as the client address, and the user name is
		// added only when one is given.
		props.put("_localClientAddress", NetworkConstants.LOCAL_HOSTADDRESS);
		if (user != null) {
			props.put("_localUserName", user);
		}

        return (Result) ConsoleExecutor.getInstance().runCommand(args, props);
	}

	/**
	 * Builds argv as command, then every option split on whitespace, then the argument split the
	 * same way. For example, command "cmd", options ["-a", "-b x"] and argument "p q" give ["cmd",
	 * "-a", "-b", "x", "p", "q"].
	 */
	static String[] makeCommandArgs(JeusAdminCommand jeusAdminCommand) {
		ArrayList<String> args = new ArrayList<String>();

		args.add(jeusAdminCommand.getCommand());
		
		for (String option : jeusAdminCommand.getOptions()) {
			for (String s:splitByWhitespaces(option)) {
				args.add(s);
			}
		}

		// A null argument adds nothing, and an all-whitespace one also adds nothing because
		// splitting it yields an empty array.
		if (jeusAdminCommand.getArgument() != null) {
			for (String s:splitByWhitespaces(jeusAdminCommand.getArgument())) {
				args.add(s);
			}
		}
		
		return args.toArray(new String[args.size()]);
	}
	
	/**
	 * Same layout as the one-argument overload, but the options stored in jeusAdminCommand are
	 * ignored and extraOptions are used in their place.
	 */
	static String[] makeCommandArgs(JeusAdminCommand jeusAdminCommand, Collection<String> extraOptions) {
		ArrayList<String> args = new ArrayList<String>();

		args.add(jeusAdminCommand.getCommand());
		
		for (String option : extraOptions) {
			for (String s:splitByWhitespaces(option)) {
				args.add(s);
			}
		}
		
		if (jeusAdminCommand.getArgument() != null) {
			for (String s:splitByWhitespaces(jeusAdminCommand.getArgument())) {
				args.add(s);
			}
		}
		
		return args.toArray(new String[args.size()]);
	}
	
	/**
	 * States of readCommand; each one names the JSON element the next loop turn expects.
	 */
	private enum ReadCommandStatus {
		JEUS_ADMIN,
		COMMAND,
		OPTIONS,
		ARGUMENT,
		JEUS_ADMIN_CLOSING,
		END
	}

	/**
	 * Reads {"jeusadmin": {"command": "...", "options": [...], "argument": "..."}}. The fields
	 * must come in that order: "options" and "argument" may be left out, but "command" must come
	 * first. If the input ends before the outer object closes, whatever was read so far is
	 * returned without an error, unless it ends inside "options".
	 */
	static JeusAdminCommand readCommand(JsonParser parser) throws IOException {
		// Each switch case handles the token fetched by the loop and may pull further tokens
		// itself. If the parser yields no token at all, the result has a null command and an empty
		// option list.
		ReadCommandStatus status = ReadCommandStatus.JEUS_ADMIN;

		JeusAdminCommand result = new JeusAdminCommand();

		JsonToken token = null;
		String fieldName;
		
		while ((token = parser.nextToken()) != null) {
			switch(status) {
			// The loop has already fetched the outer START_OBJECT; this case reads the field name
			// and leaves the inner START_OBJECT for the next loop turn, where COMMAND receives it.
			case JEUS_ADMIN:
				// The token-kind checks in both readers are Java assertions, so they run only when
				// assertions are enabled; otherwise the token is taken as is.
				assert(token == JsonToken.START_OBJECT);

				token = parser.nextToken();
				
				assert(token == JsonToken.FIELD_NAME);
				fieldName = parser.getCurrentName();
				
				if (!"jeusadmin".equals(fieldName)) {
					throw new IOException("jeusadmin field name expected but was " + fieldName);
				}

				status = ReadCommandStatus.COMMAND;
				
				break;
			case COMMAND:
				assert(token == JsonToken.START_OBJECT);
				
				token = parser.nextToken();
				
				assert(token == JsonToken.FIELD_NAME);
				fieldName = parser.getCurrentName();
				
				if (!"command".equals(fieldName)) {
					throw new IOException("command field name expected but was " + fieldName);
				}
				
				token = parser.nextToken();
				
				assert(token == JsonToken.VALUE_STRING);
				result.setCommand(parser.getText());

				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// There is only 'command' field.
					status = ReadCommandStatus.JEUS_ADMIN_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				
				// Only options or argument may follow command. The chosen state receives the
				// field's value token (the options START_ARRAY or the argument string) on the next
				// loop turn.
				if ("options".equals(fieldName)) {
					status = ReadCommandStatus.OPTIONS;
				} else if ("argument".equals(fieldName)) {
					status = ReadCommandStatus.ARGUMENT;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}

				break;
			case OPTIONS:
				assert(token == JsonToken.START_ARRAY);
				
				while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
					if (token == null) {
						// The input ended, as when "options" is not an array.
						throw new IOException("invalid json text");
					}
					// Null entries are dropped, so ["-a", null] yields the single option "-a" and
					// makeCommandArgs never sees a null option.
					if (token == JsonToken.VALUE_NULL) {
						continue;
					}
					
					assert(token == JsonToken.VALUE_STRING);
					result.addOption(parser.getText());
				}
				
				// After the options array, either the argument field follows or the inner object
				// closes; the inner END_OBJECT is consumed here so that JEUS_ADMIN_CLOSING sees
				// the outer one.
				token = parser.nextToken();
				
				if (token == JsonToken.FIELD_NAME) {
					// There are 'options' and 'argument' fields.
					fieldName = parser.getCurrentName();
					
					if ("argument".equals(fieldName)) {
						status = ReadCommandStatus.ARGUMENT;						
					} else {
						throw new IOException("argument field name expected but was " + fieldName);
					}
				} else if (token == JsonToken.END_OBJECT) {
					// there are 'command' and 'options' fields.
					status = ReadCommandStatus.JEUS_ADMIN_CLOSING;
				}

				break;
			case ARGUMENT:
				// A null argument leaves the field null, which makeCommandArgs treats as no
				// argument.
				if (token != JsonToken.VALUE_NULL) {
					assert(token == JsonToken.VALUE_STRING);
					
					result.setArgument(parser.getText());
				}

				// 'argument' is the last field.
				
				token = parser.nextToken();
				
				assert(token == JsonToken.END_OBJECT);

				status = ReadCommandStatus.JEUS_ADMIN_CLOSING;
				break;
			// Consumes the outer END_OBJECT; each case that finishes the last inner field has
			// already consumed the inner one.
			case JEUS_ADMIN_CLOSING:
				assert(token == JsonToken.END_OBJECT);
				status = ReadCommandStatus.END;
				break;
			// Any further token after the outer object closes is rejected.
			case END:
				throw new IOException("invalid json text");
			}
		}

		return result;
	}

	/**
	 * Emits fields in the order error, message, data, post-message, which is the order readResult
	 * requires. The generator is neither flushed nor closed here.
	 */
	static void writeResult(JsonGenerator g, Result result) throws IOException {
		g.writeStartObject();
		g.writeFieldName("jeusadmin-result");
		g.writeStartObject();
		// "error" is written only when true; readResult then leaves its default of false when the
		// field is absent.
		if (result.isError()) {
			writeError(g);
		}
		// message and post-message are written even when the Result holds null for them;
		// readResult accepts VALUE_NULL for both.
		g.writeStringField("message", result.getMessage());
		g.writeFieldName("data");
		g.writeStartArray();
		List<TabularData> data = result.getData();
		for (TabularData t:data) {
			writeTabularData(g, t);
		}
		g.writeEndArray();
		g.writeStringField("post-message", result.getPostMessage());
		
		g.writeEndObject();
		g.writeEndObject();
	}

	static void writeError(JsonGenerator g) throws IOException {
		g.writeBooleanField("error", true);
	}

	/**
	 * Emits one table as title, header, column-names, rows, footer. readResult demands this order,
	 * and it reaches rows and footer only after column-names.
	 */
	static void writeTabularData(JsonGenerator g, TabularData t) throws IOException {
		g.writeStartObject();
		g.writeStringField("title", t.getTitle());
		g.writeStringField("header", t.getHeader());
		List<String> colNames = t.getDisplayNames();
		g.writeFieldName("column-names");
		g.writeStartArray();
		for (String s:colNames) {
			g.writeString(s);
		}
		g.writeEndArray();
		g.writeFieldName("rows");
		g.writeStartArray();
		// Each row becomes {"row-key": key, "values": [...]}; the inner map's keys are dropped and
		// only its values are written, in map order.
		LinkedHashMap<String, LinkedHashMap<String, Object>> rows = t.get();
		Set<Map.Entry<String, LinkedHashMap<String, Object>>> entries = rows.entrySet();
		for (Map.Entry<String, LinkedHashMap<String, Object>> entry:entries) {
			g.writeStartObject();
			g.writeStringField("row-key", entry.getKey());
			g.writeFieldName("values");
			g.writeStartArray();
			Collection<Object> values = entry.getValue().values();
			for (Object value:values) {
				if (value != null) {
					// Numbers are written through their string form, so a Long 42 appears as 42
					// and a Double 1.5 as 1.5. Booleans stay JSON booleans, and any other type
					// becomes a string, so readRows returns it as a String.
					if (value instanceof Number) {
						g.writeNumber(String.valueOf(value));
					} else if (value instanceof Boolean) {
						g.writeBoolean((Boolean)value);
					} else {
						g.writeString(String.valueOf(value));
					}
				} else {
					g.writeNull();
				}
			}
			g.writeEndArray();
			g.writeEndObject();
		}
		
		g.writeEndArray();
		g.writeStringField("footer", t.getFooter());
		g.writeEndObject();
	}
	
	/**
	 * States of readResult; readRows reuses ROWS, ROW_KEY and VALUES for its own loop.
	 */
	private enum ReadResultStatus {
		JEUS_ADMIN_RESULT,
		ERROR,
		MESSAGE,
		DATA,
		TITLE,
		HEADER,
		COLUMN_NAMES,
		ROWS,
		ROW_KEY,
		VALUES,
		FOOTER,
		TABLE_CLOSING,
		DATA_CLOSING,
		POST_MESSAGE,
		JEUS_ADMIN_RESULT_CLOSING,
		END
	};

	/**
	 * Parses an envelope written by writeResult or writeInternalError. Top-level fields are
	 * optional but must follow the order error, message, data, post-message. Empty input returns a
	 * result with error false, null messages and no tables.
	 */
	static JeusAdminResult readResult(JsonParser parser) throws IOException {
		ReadResultStatus status = ReadResultStatus.JEUS_ADMIN_RESULT;

		JeusAdminResult result = new JeusAdminResult();
		TableData tableData = null;
		
		JsonToken token = null;
		String fieldName;
		
		while ((token = parser.nextToken()) != null) {
			switch(status) {
			// Besides the outer object start and the "jeusadmin-result" name, this case consumes
			// the inner START_OBJECT and the first field name, so the chosen state's first token
			// is that field's value.
			case JEUS_ADMIN_RESULT:
				assert(token == JsonToken.START_OBJECT);

				token = parser.nextToken();
				
				assert(token == JsonToken.FIELD_NAME);
				fieldName = parser.getCurrentName();
				
				if (!"jeusadmin-result".equals(fieldName)) {
					throw new IOException("jeusadmin-result field name expected but was " + fieldName);
				}
				
				// JEUSAdmin result object start.
				
				token = parser.nextToken();
				
				assert(token == JsonToken.START_OBJECT);
				
				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// no "error", "message", "data", "post-message" fields.
					status = ReadResultStatus.JEUS_ADMIN_RESULT_CLOSING;
					break;
				}

				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				
				if ("error".equals(fieldName)) {
					status = ReadResultStatus.ERROR;
				} else if ("message".equals(fieldName)) {
					status = ReadResultStatus.MESSAGE;
				} else if ("data".equals(fieldName)) {
					status = ReadResultStatus.DATA;
				} else if ("post-message".equals(fieldName)) {
					status = ReadResultStatus.POST_MESSAGE;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				break;
			case ERROR:
				// A null error value keeps the default false; a string or number such as "yes" or
				// 1 is rejected.
				if (token != JsonToken.VALUE_NULL) {
					if (token == JsonToken.VALUE_TRUE) {
						result.setError(true);
					} else if (token == JsonToken.VALUE_FALSE) {
						result.setError(false);
					} else {
						throw new IOException("unexpected token type : " + token.asString());
					}
				}
				
				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// there is no other fields.
					status = ReadResultStatus.JEUS_ADMIN_RESULT_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				
				if ("message".equals(fieldName)) {
					status = ReadResultStatus.MESSAGE;
				} else if ("data".equals(fieldName)) {
					status = ReadResultStatus.DATA;
				} else if ("post-message".equals(fieldName)) {
					status = ReadResultStatus.POST_MESSAGE;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				break;
			case MESSAGE:
				if (token != JsonToken.VALUE_NULL) {
					assert(token == JsonToken.VALUE_STRING);
					
					result.setMessage(parser.getText());
				}

				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// there is no other fields.
					status = ReadResultStatus.JEUS_ADMIN_RESULT_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				fieldName = parser.getCurrentName();
				
				if ("data".equals(fieldName)) {
					status = ReadResultStatus.DATA;
				} else if ("post-message".equals(fieldName)) {
					status = ReadResultStatus.POST_MESSAGE;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				break;
			// DATA handles the array start and the first table; TABLE_CLOSING handles each later
			// table and the array end.
			case DATA:
				assert(token == JsonToken.START_ARRAY);

				// TABLE-START
				
				token = parser.nextToken();
				
				if (token == JsonToken.END_ARRAY) {
					// data is empty.
					status = ReadResultStatus.DATA_CLOSING;
					break;
				}
				
				assert(token == JsonToken.START_OBJECT);

				// The table is added to the result before its fields are read, so setters on
				// tableData fill the object already in the list. tableData is reset to null
				// whenever a table closes.
				tableData = new TableData();
				result.addData(tableData);
				
				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// there is no fields.
					tableData = null;
					status = ReadResultStatus.TABLE_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				fieldName = parser.getCurrentName();
				
				if ("title".equals(fieldName)) {
					status = ReadResultStatus.TITLE;
				} else if ("header".equals(fieldName)) {
					status = ReadResultStatus.HEADER;
				} else if ("column-names".equals(fieldName)) {
					status = ReadResultStatus.COLUMN_NAMES;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				
				break;
			// Reached after a table object closes. The next token either ends the data array or
			// starts another table, so [{},{}] yields two empty TableData entries.
			case TABLE_CLOSING:
				if (token == JsonToken.END_ARRAY) {
					status = ReadResultStatus.DATA_CLOSING;
					break;
				}
				
				// tableObject start.
				assert(token == JsonToken.START_OBJECT);

				tableData = new TableData();
				result.addData(tableData);
				
				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// there is no fields.
					tableData = null;
					status = ReadResultStatus.TABLE_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				if ("title".equals(fieldName)) {
					status = ReadResultStatus.TITLE;
				} else if ("header".equals(fieldName)) {
					status = ReadResultStatus.HEADER;
				} else if ("column-names".equals(fieldName)) {
					status = ReadResultStatus.COLUMN_NAMES;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				break;
			case TITLE:
				if (token != JsonToken.VALUE_NULL) {
					assert(token == JsonToken.VALUE_STRING);
					
					tableData.setTitle(parser.getText());
				}

				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// there are only 'title'
					tableData = null;
					status = ReadResultStatus.TABLE_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				if ("header".equals(fieldName)) {
					status = ReadResultStatus.HEADER;
				} else if ("column-names".equals(fieldName)) {
					status = ReadResultStatus.COLUMN_NAMES;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				break;
			case HEADER:
				if (token != JsonToken.VALUE_NULL) {
					assert(token == JsonToken.VALUE_STRING);
					
					tableData.setHeader(parser.getText());
				}

				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// there are only 'title', 'header'
					tableData = null;
					status = ReadResultStatus.TABLE_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				if ("column-names".equals(fieldName)) {
					status = ReadResultStatus.COLUMN_NAMES;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				break;
			case COLUMN_NAMES:
				assert(token == JsonToken.START_ARRAY);
				
				while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
					// Unlike command options, null column names are kept as null entries so that
					// positions stay aligned with row values.
					if (token == JsonToken.VALUE_NULL) {
						tableData.addColumnName(null);
						continue;
					}
					
					assert(token == JsonToken.VALUE_STRING);
					tableData.addColumnName(parser.getText());
				}
				
				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// there are only 'title', 'header' and 'column-names'
					tableData = null;
					status = ReadResultStatus.TABLE_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				fieldName = parser.getCurrentName();
				
				if ("rows".equals(fieldName)) {
					status = ReadResultStatus.ROWS;
				} else if ("footer".equals(fieldName)) {
					status = ReadResultStatus.FOOTER;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				break;
			case ROWS:
				assert(token == JsonToken.START_ARRAY);
				
				// readRows consumes everything up to and including the rows END_ARRAY, so the next
				// token is the table's END_OBJECT or its footer field name.
				readRows(parser, tableData.getRows());
				
				token = parser.nextToken();

				if (token == JsonToken.END_OBJECT) {
					// there are 'title', 'header', 'column-names', 'rows'.
					tableData = null;
					status = ReadResultStatus.TABLE_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				if ("footer".equals(fieldName)) {
					status = ReadResultStatus.FOOTER;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				
				break;
			case FOOTER:
				if (token != JsonToken.VALUE_NULL) {
					assert(token == JsonToken.VALUE_STRING);
					
					tableData.setFooter(parser.getText());
				}

				// 'footer' is the last field.
				
				token = parser.nextToken();
				
				assert(token == JsonToken.END_OBJECT);
				
				status = ReadResultStatus.TABLE_CLOSING;
				break;
			// After the data array, only the closing brace or post-message may follow.
			case DATA_CLOSING:
				if (token == JsonToken.END_OBJECT) {
					// with 'data'
					status = ReadResultStatus.JEUS_ADMIN_RESULT_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				if ("post-message".equals(fieldName)) {
					status = ReadResultStatus.POST_MESSAGE;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				
				break;
			case POST_MESSAGE:
				if (token != JsonToken.VALUE_NULL) {
					assert(token == JsonToken.VALUE_STRING);
					
					result.setPostMessage(parser.getText());
				}
				
				token = parser.nextToken();

				if (token == JsonToken.END_OBJECT) {
					// no more fields after 'post-message'.
					status = ReadResultStatus.JEUS_ADMIN_RESULT_CLOSING;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				// After post-message, a data field or another post-message is also accepted; a
				// repeated post-message overwrites the earlier value.
				if ("data".equals(fieldName)) {
					status = ReadResultStatus.DATA;
				} else if ("post-message".equals(fieldName)) {
					status = ReadResultStatus.POST_MESSAGE;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				break;
			case JEUS_ADMIN_RESULT_CLOSING:
				// outer object ends.
				assert(token == JsonToken.END_OBJECT);
				
				status = ReadResultStatus.END;
				break;
			// Any token after the outer object has closed is rejected.
			case END:
				throw new IOException("invalid json text");
			}
		}
		
		return result;
	}
	
	/**
	 * Precondition: the parser has just returned the rows START_ARRAY. The method returns once it
	 * has consumed the matching END_ARRAY, filling rows with key-to-values entries in document
	 * order.
	 */
	static void readRows(JsonParser parser, LinkedHashMap<String, LinkedList> rows) throws IOException {
		ReadResultStatus status = ReadResultStatus.ROWS;

		JsonToken token = null;
		
		String fieldName = null;
		String rowKey = null;
		LinkedList row = null;
		
		while ((token = parser.nextToken()) != null) {
			switch(status) {
			case ROWS:
				// row starts.
				if (token == JsonToken.END_ARRAY) {
					// rows array ends.
					return;
				}
				
				assert(token == JsonToken.START_OBJECT);
				
				token = parser.nextToken();
				
				// An empty row object {} adds nothing and the loop waits for the next row or the
				// array end.
				if (token == JsonToken.END_OBJECT) {
					// empty row object.
					status = ReadResultStatus.ROWS;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				if ("row-key".equals(fieldName)) {
					status = ReadResultStatus.ROW_KEY;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				
				break;
			case ROW_KEY:
				// Row keys index the map, so a null key is rejected outright; a row with a key but
				// no "values" field adds nothing to the map.
				if (token == JsonToken.VALUE_NULL) {
					throw new IOException("row-key should not be null");
				}
				assert(token == JsonToken.VALUE_STRING);
				
				rowKey = parser.getText();
				
				token = parser.nextToken();
				
				if (token == JsonToken.END_OBJECT) {
					// row without 'values'.
					status = ReadResultStatus.ROWS;
					break;
				}
				
				assert(token == JsonToken.FIELD_NAME);
				
				fieldName = parser.getCurrentName();
				if ("values".equals(fieldName)) {
					status = ReadResultStatus.VALUES;
				} else {
					throw new IOException("unexpected field name : " + fieldName);
				}
				break;
			case VALUES:
				if (token == JsonToken.END_ARRAY) {
					// rows array ends.
					return;
				}
				
				assert(token == JsonToken.START_ARRAY);
				
				row = new LinkedList();
				// A repeated row key replaces the earlier values, but LinkedHashMap keeps the key
				// at its first insertion position.
				rows.put(rowKey, row);
				
				while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
					switch(token) {
					case VALUE_NULL:
						row.add(null);
						break;
					case VALUE_TRUE:
						row.add(Boolean.TRUE);
						break;
					case VALUE_FALSE:
						row.add(Boolean.FALSE);
						break;
					case VALUE_STRING:
						row.add(parser.getText());
						break;
					case VALUE_NUMBER_INT:
					// Numbers come back as whatever Number type the parser chooses, for example
					// Integer for 42, not the type the writer originally held.
					case VALUE_NUMBER_FLOAT:
						row.add(parser.getNumberValue());
						break;
					default:
						break;
					}
				}
				
				token = parser.nextToken();
				
				assert(token == JsonToken.END_OBJECT);
				
				status = ReadResultStatus.ROWS;
				
				break;
			}
		}
	}

	/**
	 * Mutable holder filled by readCommand and read by makeCommandArgs. The options list starts
	 * empty rather than null, and getOptions returns that live list.
	 */
	static class JeusAdminCommand {
		private String command;
		private LinkedList<String> options = new LinkedList<String>();
		private String argument;
		
		public String getCommand() {
			return command;
		}
		public void setCommand(String argCommand) {
			this.command = argCommand;
		}
		public LinkedList<String> getOptions() {
			return options;
		}
		public void addOption(String option) {
			this.options.add(option);
		}
		public String getArgument() {
			return argument;
		}
		public void setArgument(String argArgument) {
			this.argument = argArgument;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("JeusAdminCommand(");
			sb.append("command - " + command + ", ");
			sb.append("options - " + options + ", ");
			sb.append("argument - " + argument);
			sb.append(")");
			
			return sb.toString();
		}
	}
	
	/**
	 * Holder filled by readResult. error defaults to false, and the data list is created by the
	 * initializer, so getData never returns null.
	 */
	static class JeusAdminResult {
		private boolean error;
		private String message;
		private LinkedList<TableData> data;
		private String postMessage;
		
		{
			data = new LinkedList<TableData>();
		}
		
		public final boolean isError() {
			return error;
		}
		public final void setError(boolean argError) {
			this.error = argError;
		}
		public final String getMessage() {
			return message;
		}
		public final void setMessage(String argMessage) {
			this.message = argMessage;
		}
		public LinkedList<TableData> getData() {
			return data;
		}
		public void addData(TableData d) {
			this.data.add(d);
		}
		public final String getPostMessage() {
			return postMessage;
		}
		public final void setPostMessage(String argPostMessage) {
			this.postMessage = argPostMessage;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("JeusAdminResult(");
			sb.append("error - " + error + ", ");
			sb.append("message - " + message + ", ");
			sb.append("data - " + data + ", ");
			sb.append("postMessage - " + postMessage);
			sb.append(")");
			
			return sb.toString();
		}
	}
	
	/**
	 * One table read from the "data" array. rows maps each row key to its values in column order,
	 * and the instance initializer makes both collections non-null.
	 */
	static class TableData {
		private String title;
		private String header;
		private LinkedList<String> columnNames;
		private LinkedHashMap<String, LinkedList> rows;
		private String footer;
		
		{
			columnNames = new LinkedList<String>();
			rows = new LinkedHashMap<String, LinkedList>();
		}
		
		public final String getTitle() {
			return title;
		}
		public final void setTitle(String argTitle) {
			this.title = argTitle;
		}
		public final String getHeader() {
			return header;
		}
		public final void setHeader(String argHeader) {
			this.header = argHeader;
		}
		public LinkedList<String> getColumnNames() {
			return columnNames;
		}
		public void addColumnName(String cName) {
			this.columnNames.add(cName);
		}
		public LinkedHashMap<String, LinkedList> getRows() {
			return rows;
		}
		public void putRow(String rowKey, LinkedList row) {
			this.rows.put(rowKey, row);
		}
		public final String getFooter() {
			return footer;
		}
		public final void setFooter(String argFooter) {
			this.footer = argFooter;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("TableData(");
			sb.append("title - " + title + ", ");
			sb.append("header - " + header + ", ");
			sb.append("columnNames - " + columnNames + ", ");
			sb.append("rows - " + rows + ", ");
			sb.append("footer - " + footer);
			sb.append(")");
			
			return sb.toString();
		}
	}
	
	/**
	 * Shared zero-length array, used both as the toArray type token and as the result for input
	 * with no words.
	 */
	public static final String [] STRING_ARRAY_TYPE = new String[0];
	
	/**
	 * Splits on any run of whitespace and drops empty pieces, so "  a \t b " gives ["a", "b"]. An
	 * empty or all-whitespace string returns the shared empty array; a null string throws
	 * NullPointerException.
	 */
	public static String[] splitByWhitespaces(String s) {
		ArrayList<String> temp = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		
		int length = s.length();
		for(int i = 0 ; i < length ; i ++) {
			char ch = s.charAt(i);
			
			if (Character.isWhitespace(ch)) {
				if (word.length() > 0) {
					temp.add(word.toString());
				}
				word.setLength(0);
			} else {
				word.append(ch);
			}
		}
		
		if (word.length() > 0) {
			temp.add(word.toString());
		}
		
		if (temp.isEmpty()) {
			return JsonCommandUtil.STRING_ARRAY_TYPE;
		}
		
		return temp.toArray(JsonCommandUtil.STRING_ARRAY_TYPE);
	}

	/**
	 * Splits like the one-argument version but yields at most limit pieces, with the remainder
	 * kept as the last piece. For example, "a b  c d " with limit 2 gives ["a", "b  c d "].
	 */
	public static String[] splitByWhitespaces(String s, int limit) {
		ArrayList<String> temp = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		
		int length = s.length();
		for(int i = 0 ; i < length ; i ++) {
			char ch = s.charAt(i);
			
			if (Character.isWhitespace(ch)) {
				// Before limit-1 words have been collected, whitespace ends the current word as
				// usual.
				if (temp.size() < limit - 1) {
					if (word.length() > 0) {
						temp.add(word.toString());
					}
					word.setLength(0);
				} else if (temp.size() == limit - 1) {
					if (word.length() > 0) {
						word.append(ch);
					}
				} else {
					// With a limit of 0 or less, no branch above applies, so every character is
					// kept and the whole string, leading whitespace included, becomes a single
					// piece.
					word.append(ch);
				}
			} else {
				word.append(ch);
			}
		}
		
		if (word.length() > 0) {
			temp.add(word.toString());
		}
		
		if (temp.isEmpty()) {
			return JsonCommandUtil.STRING_ARRAY_TYPE;
		}
		
		return temp.toArray(JsonCommandUtil.STRING_ARRAY_TYPE);
	}
	
}
