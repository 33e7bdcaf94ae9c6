/*
 * Writes a console Result to a string with JsonCommandUtil.writeResult and parses it back with
 * readResult, then checks each part that comes back. The check covers the error flag, the message,
 * the post message, the count of tables, and the first table's title, header, footer, column names
 * and rows.
 */
package jeus.tool.jsoncommand.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.tool.jsoncommand.servlet.JsonCommandUtil.JeusAdminResult;
import jeus.tool.jsoncommand.servlet.JsonCommandUtil.TableData;

import org.junit.Test;

public class JsonCommandUtilTest {
	/**
	 * readResult gives back what writeResult wrote, with a value of each kind and a second, empty
	 * table.
	 */
	@Test
	public void readsBackWrittenResult() throws Exception {
		TabularData table = new TabularData("title", "header", "footer", Arrays.asList("string", "int", "double", "boolean", "null"));
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("string", "text");
		values.put("int", 7);
		values.put("double", 2.5);
		values.put("boolean", true);
		// A null cell must come back as null in the last slot of the row, not as a missing entry.
		values.put("null", null);
		table.get().put("row", values);
		Result result = new Result(true, "message");
		result.getData().add(table);
		// This table has no title, header, footer or columns, and only the table count of 2 checks
		// it, so an empty table must still round-trip.
		result.getData().add(new TabularData(null, null, null, Collections.<String>emptyList()));

		StringWriter writer = new StringWriter();
		JsonGenerator g = new JsonFactory().createGenerator(writer);
		JsonCommandUtil.writeResult(g, result);
		// The generator buffers its output, so without the flush the writer could hold incomplete
		// JSON when it is parsed.
		g.flush();
		JeusAdminResult read = JsonCommandUtil.readResult(new JsonFactory().createParser(writer.toString()));

		assertTrue(read.isError());
		assertEquals("message", read.getMessage());
		assertNull(read.getPostMessage());
		assertEquals(2, read.getData().size());
		TableData t = read.getData().get(0);
		assertEquals(Arrays.asList("title", "header", "footer"), Arrays.asList(t.getTitle(), t.getHeader(), t.getFooter()));
		assertEquals(table.getDisplayNames(), t.getColumnNames());
		// The map of cells comes back as a list in display-name order: "text", 7, 2.5, true, null.
		assertEquals(Collections.singletonMap("row", Arrays.asList("text", 7, 2.5, true, null)), t.getRows());
	}
}
