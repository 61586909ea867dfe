/*
 * Splits a string into trimmed tokens at any of the given delimiter characters.
 */
package com.nortenor.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtil{
	
	static public String[] spiltWith(String pSrc,String pChars){
		StringTokenizer st=new StringTokenizer(pSrc,pChars);
		ArrayList array=new ArrayList();
		while(st.hasMoreTokens()){
			// Consecutive delimiters produce no empty tokens, so "a,,b" with "," gives a and b.
			array.add(st.nextToken().trim());			
		}
		String[] result=new String[array.size()];
		array.toArray(result);
		return result;
	}

	
}
