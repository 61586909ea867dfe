/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi;

/**
 * Toolkit handle; the stand-in needs no start-up work.
 */
public class GpkiApi {
}
