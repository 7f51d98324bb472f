/*
 * Names the elements and attributes shared by the code that reads and writes the configuration and
 * cache XML.
 */
package com.syratec.ual;

/**
 * Contains xml-tags, using in config- and cache-files, and their attributes.
 */
public final class Tag {

	public static final String OSNAME = "osname";
	/**
	 * NAME and VALUE are the attributes that ElementUtils.getElementProperties reads as each
	 * property's key and value.
	 */
	public static final String NAME = "name";
	public static final String APP = "application";
	public static final String MAIN_CLASS = "main-class";
	public static final String TYPE = "type";
	public static final String VALUE = "value";
	public static final String CONFIG = "config";
	public static final String CACHE = "cache";
	public static final String PROP = "property";
	public static final String RES = "resource";
	public static final String VERSION = "version";
	public static final String PATH = "path";
	public static final String ABSPATH = "absolutePath";
	public static final String UPDATE = "update";
	public static final String ROOT= "root";
}
