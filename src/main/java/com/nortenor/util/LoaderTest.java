/*
 * Prints a fixed confirmation message to standard output whenever an instance is constructed.
 */
package com.nortenor.util;

public class LoaderTest{
	
	public LoaderTest(){
		System.out.println("Loader OK ...");
	}

}
