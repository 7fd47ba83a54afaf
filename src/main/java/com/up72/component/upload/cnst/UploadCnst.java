/*
 * Shared upload constants: the web-relative root folder, date formats for per-day folders and
 * backup names, and one Random used for generated file names.
 */
package com.up72.component.upload.cnst;

import java.text.SimpleDateFormat;
import java.util.Random;

public class UploadCnst {
	
	public static final String UPLOAD_ROOT = "/upload/";
	// yyyy/MM/dd格式日期
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd");
	// yyyyMMddHHmmssSSS格式化时间
	public static final SimpleDateFormat SDF_MILLIS = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	
	public static final Random RAN = new Random();

}
