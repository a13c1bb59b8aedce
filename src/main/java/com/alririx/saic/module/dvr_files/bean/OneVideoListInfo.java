/*
 * Gson maps the JSON from XmlToJson onto these nested classes by field name, so the upper-case
 * names must match the keys exactly. The chain LIST, ALLFile, File leads to the one file's name,
 * path and size.
 */
package com.alririx.saic.module.dvr_files.bean;

/**
 * Gson bean of the recorder's file list (cmd 3015) when it holds one file, so ALLFile is an
 * object: {"LIST":{"ALLFile":{"File":{"NAME":..,"FPATH":..,"SIZE":..}}}}.
 * Several files: see VideoListInfo.
 */
public class OneVideoListInfo {
	/**
	 * Null when the reply has no LIST key, so a getLIST() chain then fails in the caller.
	 */
	private LISTBean LIST;

	public LISTBean getLIST() {
		return LIST;
	}

	public static class LISTBean {
		private ALLFileBean ALLFile;

		public ALLFileBean getALLFile() {
			return ALLFile;
		}

		public static class ALLFileBean {
			private FileBean File;

			public FileBean getFile() {
				return File;
			}

			/**
			 * The file on the recorder's card.
			 */
			public static class FileBean {
				/** 文件名 */
				private String NAME;
				/** 设备上的路径 */
				private String FPATH;
				/** 大小(字节) */
				private int SIZE;

				public String getNAME() {
					return NAME;
				}

				public String getFPATH() {
					return FPATH;
				}

				public int getSIZE() {
					return SIZE;
				}
			}
		}
	}
}
