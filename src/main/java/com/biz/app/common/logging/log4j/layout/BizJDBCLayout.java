package com.biz.app.common.logging.log4j.layout;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout of BizJDBCAppender: the INSERT of one row into table <code>Table</code> with one "?" per
 * name of <code>Columns</code> (comma separated; the same names as db-logging.columns.column).
 */
public class BizJDBCLayout extends Layout {
	private String table;

	private List columnList = new ArrayList();

	public void setTable(String table) {
		this.table = table;
	}

	public void setColumns(String columns) {
		columnList = new ArrayList();
		String[] tokens = columns.split(",");
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].trim().length() > 0) {
				columnList.add(tokens[i].trim());
			}
		}
	}

	/**
	 * Column names in the order of the "?" of {@link #format()}.
	 */
	public List getColumnList() {
		return columnList;
	}

	/**
	 * The INSERT statement.
	 */
	public String format() {
		StringBuffer sql = new StringBuffer("INSERT INTO ").append(table).append(" (");
		StringBuffer values = new StringBuffer(") VALUES (");
		for (int i = 0; i < columnList.size(); i++) {
			if (i > 0) {
				sql.append(", ");
				values.append(", ");
			}
			sql.append(columnList.get(i));
			values.append("?");
		}
		return sql.append(values).append(")").toString();
	}

	public String format(LoggingEvent event) {
		return format();
	}

	public boolean ignoresThrowable() {
		return true;
	}

	public void activateOptions() {
	}
}
