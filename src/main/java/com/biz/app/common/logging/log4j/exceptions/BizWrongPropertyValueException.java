/*
 * Unchecked exception that carries an optional message and cause, so methods can throw it without
 * declaring it in their throws clause.
 */
package com.biz.app.common.logging.log4j.exceptions;

public class BizWrongPropertyValueException
    extends RuntimeException
{
    public BizWrongPropertyValueException()
    {
        super();
    }
    public BizWrongPropertyValueException(String exceptionMessage)
    {
        super(exceptionMessage);
    }
    public BizWrongPropertyValueException(String exceptionMessage, Throwable t)
    {
        super(exceptionMessage, t);
    }
}
