/*
 * Stand-in for the console's Result, the outcome of one command: an error flag, a message and
 * the tables that the command filled.
 */
package jeus.tool.console.model;

import java.util.ArrayList;
import java.util.List;

public class Result {
	private boolean error;
	private String message;
	private List<TabularData> data = new ArrayList<TabularData>();

	public Result(boolean argError, String argMessage) {
		this.error = argError;
		this.message = argMessage;
	}

	public boolean isError() {
		return error;
	}
	public String getMessage() {
		return message;
	}
	/**
	 * The live list: a command adds its tables to it.
	 */
	public List<TabularData> getData() {
		return data;
	}
	/**
	 * The commands of this stand-in write no message after their tables.
	 */
	public String getPostMessage() {
		return null;
	}
}
