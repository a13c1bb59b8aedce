/*
 * Gson target for a multi-file listing, mapped by field name. ALLFile is a list whose entries each
 * wrap one File, so a caller walks LIST, then ALLFile, then each entry's File.
 */
package com.alririx.saic.module.dvr_files.bean;

import java.util.List;

/**
 * Gson bean of the recorder's file list (cmd 3015) when it holds several files:
 * {"LIST":{"ALLFile":[{"File":{"NAME":..,"FPATH":..,"SIZE":..}},...]}}.
 * With one file ALLFile is an object: see OneVideoListInfo.
 */
public class VideoListInfo {
	private LISTBean LIST;

	public LISTBean getLIST() {
		return LIST;
	}

	public static class LISTBean {
		/**
		 * Gson can't read a single object into this list, so callers pick this class only when the
		 * JSON text shows an array.
		 */
		private List<ALLFileBean> ALLFile;

		public List<ALLFileBean> getALLFile() {
			return ALLFile;
		}

		public static class ALLFileBean {
			private FileBean File;

			public FileBean getFile() {
				return File;
			}

			/**
			 * One file on the recorder's card.
			 */
			public static class FileBean {
				/** 文件名, e.g. 2026_12_15_101530_00.MOV */
				private String NAME;
				/** 设备上的路径, e.g. A:\CARDV\MOVIE\RO\... for a locked video */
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
