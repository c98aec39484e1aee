/*
 * Static helpers that copy files into streams, zip archives and other files, and read or write
 * whole text files. addFolderToZip walks a directory tree recursively and, for each plain file,
 * opens a zip entry, streams the bytes through writeFileToZip and closes the entry, so the caller
 * owns the ZipOutputStream and must finish it. The text helpers report failure by returning null
 * or false after printing the stack trace, while the copy helpers let IOException escape to the
 * caller.
 */
package app.dialog;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
	/**
	 * Entry names are built from zipPath plus the folder's own name plus "/", so zipPath should be
	 * empty or end with "/"; e.g. zipPath "" and folder "logs" holding a.txt gives entry
	 * "logs/a.txt". Returns false when the folder is null or does not exist. Empty directories
	 * produce no entry at all.
	 */
	public static boolean addFolderToZip(final File folder, final String zipPath, final ZipOutputStream zip) throws IOException {
		if (folder != null && folder.exists()) {
			
			for(File file : folder.listFiles()) {
				if (file.isDirectory()) {
					addFolderToZip(file, zipPath + folder.getName() + "/", zip);
				} else {
					zip.putNextEntry(new ZipEntry(zipPath + folder.getName() + "/" + file.getName()));
					FileUtils.writeFileToZip(file, zip);
					zip.closeEntry();
				}
			}
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both streams are closed only after the loop ends normally; the method either returns true or
	 * throws.
	 */
	public static boolean copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
	  
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream, which ends the loop, and the 1024-byte buffer keeps
		// memory use fixed whatever the file size.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

		return true;
	}
	
	/**
	 * The caller's stream is written to but neither flushed nor closed here; only the input file
	 * is closed.
	 */
	public static boolean copyFileToStream(File src, OutputStream outStream) throws IOException {
		InputStream in = new FileInputStream(src);
	  
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			outStream.write(buf, 0, len);
		}
		in.close();

		return true;
	}
	
	/**
	 * Writes into whichever entry is currently open on the zip stream, so putNextEntry must come
	 * before this call and closeEntry after it, as addFolderToZip does.
	 */
	public static boolean writeFileToZip(File src, ZipOutputStream outStream) throws IOException {
		InputStream in = new FileInputStream(src);
	  
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			outStream.write(buf, 0, len);
		}
		in.close();

		return true;
	}

	/**
	 * Lines are joined with their line breaks dropped, so a file holding "a" and "b" on two lines
	 * reads back as "ab". Returns null if the file cannot be opened or a read fails. The context
	 * parameter is not used.
	 */
	public static String readFileText(Context p_context, File p_file) {
		/** Read the contents of a file and return the text as a string **/
		BufferedReader reader = null;
		try {
		    reader = new BufferedReader(new FileReader(p_file));
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		    return null;
		}
		    
		String jsonTxt = "";
		try {
			String line = reader.readLine();
			while (line != null) {
				jsonTxt += line;
				line = reader.readLine();
			}
		} catch (IOException e) {
		    e.printStackTrace();
		    jsonTxt = null;
		}
		try {
			reader.close();
		} catch (IOException e) {
			// Ignore
		}

		return jsonTxt;
	}

	/**
	 * Overwrites any existing file. Returns false if opening or writing fails; flush and close are
	 * both attempted, and a failure in either turns the result false.
	 */
	public static boolean writeFileText(final Context context, final File file, final String fileData) {
		// returns true if no error

		BufferedWriter writer = null;
		try {
            writer = new BufferedWriter(new FileWriter(file));
		} catch(IOException exp) {
			exp.printStackTrace();
			return false;
		}
		try {
			writer.write(fileData);
		} catch (IOException e1) {
			e1.printStackTrace();
			try {
				writer.close();
			} catch(IOException closeExp) {
				// Not much we can do here
			}
			return false;
		}

		boolean success = true;
		try {
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}	
}
