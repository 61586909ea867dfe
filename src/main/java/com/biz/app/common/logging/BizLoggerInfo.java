/*
 * Holds a logger name and its level text, with no setters, ordered by name so that a list of them
 * can be sorted with Collections.sort.
 */
package com.biz.app.common.logging;

/**
 * <b>Logger의 정보를 담고있는 bean</b>
 * 
 */
public class BizLoggerInfo implements Comparable {
    private String name;
    private String level;

    public BizLoggerInfo(String name, String level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Compares by name only; an object of another type throws ClassCastException.
     */
    public int compareTo(Object o) {
        BizLoggerInfo other = (BizLoggerInfo) o;
        return name.compareTo(other.name);
    }

    /**
     * Gives, for example, [com.biz, DEBUG].
     */
    public String toString() {
        StringBuffer info = new StringBuffer("[");
        info.append(this.name).append(", ").append(this.level).append("]");
        return info.toString();
    }

}
