/*
 * Serializable holder for an operation outcome: a status starting at 0, plus an optional message
 * and result array, all public fields.
 */
package com.biz.app.support;

import java.io.Serializable;

public class ResultMessage implements Serializable {
    private static final long serialVersionUID = 3258125856231928119L;
    
    public int status;
    public String message;
    public Object[] result;
    
    /** Creates a new instance of ResultMessage */
    public ResultMessage() {
        this.status = 0;
        this.message = null;
        this.result = null;
    }
}
