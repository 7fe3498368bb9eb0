package pluto.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import pluto.io.FileElement;

public class ZipFileManager {

	/**
	 * Decides by the ".zip" suffix alone, ignoring case; a null name yields false rather than an
	 * exception.
	 */
	public static boolean isCompressed(String file_name ){
		if ( file_name == null ) return false;
		return file_name.toLowerCase().endsWith(".zip");
	}

	public static String makeZip(String base, String fileName) throws Exception {
		return makeZip(base , fileName  , true);
	}

	/**
	 * The entry is named fileName, so "a.txt" in "/data" becomes "/data/a.txt.zip" holding one
	 * entry "a.txt". The returned path joins with "/" rather than File.separator.
	 */
	public static String makeZip(String base, String fileName , boolean keepOriginal ) throws Exception {
		File f = new File(base + File.separator + fileName);
		FileInputStream fis = new FileInputStream(f);

		String zipFileName = fileName + ".zip";
		ZipOutputStream zos = null;
		try {
		zos = new ZipOutputStream(new FileOutputStream(base + File.separator + zipFileName));
		ZipEntry ze = new ZipEntry(fileName);
		zos.putNextEntry(ze);

		byte[] b = new byte[128];
		while (true) {
			int i = fis.read(b);
			if (i <= 0) break;
			zos.write(b, 0, i);
			zos.flush();
		}

		} finally {
			// The nested finally closes zos even if closing fis throws; closing zos is also what
			// writes the end of the archive.
			try { fis.close(); } finally { if ( zos != null ) zos.close(); }
		}

		// The source is deleted only after both streams are closed and the archive is complete.
		if ( keepOriginal == false ) {
			f.delete();
		}
		return base+"/"+zipFileName;
	}

	public static String unZip ( String zipFile , String destBase , boolean keepZipFile ) throws Exception {
		return unZip( zipFile , destBase , null , keepZipFile );
	}

	/**
	 * Only the first entry is read and any later entries are ignored. A null or blank newFile
	 * falls back to the entry's own name.
	 */
	public static String unZip ( String zipFile , String destBase , String newFile , boolean keepZipFile ) throws Exception {

		if( zipFile == null || !zipFile.toLowerCase().endsWith(".zip" ) ) throw new Exception ( " Not a zip file" );
		InputStream is = null ;
		boolean fromHttp = false ;
		if( zipFile.toLowerCase().startsWith("http://")) {
			FileElement fe = FileElement.getFileElement(zipFile);
			is = fe.getStream();
			fromHttp = true;
		}else {
			is = new FileInputStream(new File(zipFile));
		}
		ZipInputStream zis = new ZipInputStream(is);
		FileOutputStream fos = null;
		try {
		ZipEntry ze = zis.getNextEntry();

		if ( newFile == null || newFile.trim().equals("")) {
			newFile = ze.getName();	
			// The check runs before any output file is created, so a name such as "../x" that
			// resolves outside destBase aborts the call without writing anything.
			if ( !isInside( new File(destBase + File.separator) , new File(destBase + File.separator + newFile) ) ) {
				zis.close();
				throw new Exception ( " Invalid zip entry name:" + newFile );
			}
		}
		fos = new FileOutputStream(destBase + File.separator + newFile);

		byte[] b = new byte[128];
		while (true) {
			int i = zis.read(b);
			if (i <= 0) break;
			fos.write(b, 0, i);
			fos.flush();
		}

		} finally {
			try { zis.close(); } finally { if ( fos != null ) fos.close(); }
		}
		// Remote archives are never deleted, whatever keepZipFile says.
		if ( keepZipFile == false && fromHttp  == false ) {
			File f = new File(zipFile);
			f.delete();
		}
		// Returns the bare file name, not the path under destBase.
		return newFile;
	}

	/**
	 * Both paths are canonicalised first, so ".." segments and links are resolved before
	 * comparing. The trailing separator stops "/data/out" from matching a sibling such as
	 * "/data/output/x".
	 */
	private static boolean isInside ( File base , File target ) throws Exception {
		String basePath = base.getCanonicalPath();
		if ( !basePath.endsWith(File.separator) ) basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
}
