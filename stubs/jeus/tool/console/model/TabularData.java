/*
 * Stand-in for the console's TabularData, one table of a Result: rows keyed by row key, each row
 * mapping a column name to its value in the order of the display names.
 */
package jeus.tool.console.model;

import java.util.LinkedHashMap;
import java.util.List;

public class TabularData {
	private String title;
	private String header;
	private String footer;
	private List<String> displayNames;
	private LinkedHashMap<String, LinkedHashMap<String, Object>> rows = new LinkedHashMap<String, LinkedHashMap<String, Object>>();

	public TabularData(String argTitle, String argHeader, String argFooter, List<String> argDisplayNames) {
		this.title = argTitle;
		this.header = argHeader;
		this.footer = argFooter;
		this.displayNames = argDisplayNames;
	}

	public String getTitle() {
		return title;
	}
	public String getHeader() {
		return header;
	}
	public List<String> getDisplayNames() {
		return displayNames;
	}
	/**
	 * The live rows: a command puts its rows here.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, Object>> get() {
		return rows;
	}
	public String getFooter() {
		return footer;
	}
}
