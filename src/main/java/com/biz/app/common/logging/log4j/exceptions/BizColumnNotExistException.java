/*
 * Unchecked exception for a column name that is not in a message's allowed column list;
 * BizJDBCLogMessage.setMessage throws it, so callers need not declare it.
 */
package com.biz.app.common.logging.log4j.exceptions;

public class BizColumnNotExistException
    extends RuntimeException
{
    
    public BizColumnNotExistException()
    {
        super();
    }
    
    public BizColumnNotExistException(String exceptionMessage)
    {
        super(exceptionMessage);
    }
    
    public BizColumnNotExistException(String exceptionMessage, Throwable t)
    {
        super(exceptionMessage, t);
    }
}
