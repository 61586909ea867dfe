/*
 * Holds one log message per column name in a map, which toString renders as bracketed pairs. An
 * optional column list limits which names setMessage accepts: it can be given at construction, as
 * a comma-separated string or as a list, or set later. The message map lives across calls until
 * clear or setMessageMap replaces its contents.
 */
package com.biz.app.common.logging.log4j.message;

import com.biz.app.common.logging.log4j.exceptions.BizColumnNotExistException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 컬럼명별 로그 메시지를 보관하는 메시지 객체
 */
public class BizJDBCLogMessage {
	/**
	 * Keyed by column name; toString casts every key to String, so a map passed to setMessageMap
	 * must use String keys.
	 */
	private Map messageMap = new HashMap();
	/**
	 * An empty list turns the name check in setMessage off, so any column name is accepted until a
	 * list is set.
	 */
	private List columnList = Collections.EMPTY_LIST;

	public static BizJDBCLogMessage getJDBCLogMessasge(String columns) {
		return new BizJDBCLogMessage(columns);
	}

	public static BizJDBCLogMessage getJDBCLogMessasge(List columnList) {
		return new BizJDBCLogMessage(columnList);
	}

	public BizJDBCLogMessage() {
		columnList = Collections.EMPTY_LIST;
	}

	public BizJDBCLogMessage(String columns) {
		setColumnList(columns);
	}

	public BizJDBCLogMessage(List columnList) {
		this.columnList = columnList;
	}

	/**
	 * 쉼표로 구분된 컬럼명을 List 객체로 설정한다.
	 * 
	 * @param columns
	 */
	public void setColumnList(String columns) {
		// Each comma-separated token is trimmed, so "a, b ,c" gives [a, b, c]; a null argument
		// throws NullPointerException.
		String[] tokens = columns.split(",");
		columnList = new ArrayList();
		for (int i = 0, limit = tokens.length; i < limit; i++) {
			columnList.add(tokens[i].trim());
		}
	}

	public void setColumnList(List columnList) {
		this.columnList = columnList;
	}

	public List getColumnList() {
		return columnList;
	}

	/**
	 * 만들어진 메시지의 Map 을 반환한다.
	 * 
	 * @return Map
	 */
	public Map getMessageMap() {
		return messageMap;
	}

	/**
	 * 메시지 맵을 설정한다.
	 * 
	 * @param messageMap
	 */
	public void setMessageMap(Map messageMap) {
		this.messageMap = messageMap;
	}

	/**
	 * 컬럼명에 대해 메시지를 메시지 Map 에 설정한다.
	 * 컬럼 목록이 있으면 그 목록에 없는 컬럼명은 허용하지 않는다.
	 * 
	 * @param columnName
	 * @param message
	 */
	public void setMessage(String columnName, Object message) {
		// Only a non-empty column list is checked; a name that is already stored has its earlier
		// message replaced.
		if (columnList.size() > 0 && !columnList.contains(columnName)) {
			throw new BizColumnNotExistException(columnName + " 은 예약된 컬럼명이 아닙니다.\n" + columnList);
		} else {
			messageMap.put(columnName, message);
		}
	}

	/**
	 * 로깅 메시지 객체의 메시지 Map 을 삭제한다.
	 */
	public void clear() {
		messageMap.clear();
	}

	/**
	 * 설정된 메시지을 반환한다.
	 * 
	 * @return String
	 */
	public String toString() {
		StringBuffer value = new StringBuffer();
		// HashMap iteration order is unspecified, so pairs need not come out in column-list order.
		for (Iterator iterator = messageMap.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			// A null message is printed as an empty string, giving "[key, ]".
			String message = (messageMap.get(key) == null) ? "" : messageMap.get(key).toString();
			value.append("[").append(key).append(", ").append(message).append("]");
		}
		return value.toString();
	}
}
