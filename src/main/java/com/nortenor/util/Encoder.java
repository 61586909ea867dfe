/*
 * Declares codecs that write encoded or decoded bytes, from an array range or a string, to an
 * output stream.
 */
package com.nortenor.util;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder{
	    
    int encode(byte[] pData,int pos,int n, OutputStream ous ) throws IOException ;

    int decode(byte[] pData,int pos,int n, OutputStream ous ) throws IOException ;
    
    int decode(String pStr, OutputStream ous ) throws IOException ;
    
};
