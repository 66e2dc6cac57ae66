/*
 * Writes tagged debug lines to the platform log. When HermesControl.DEBUGGING_MODE_ENABLED is set,
 * it also appends them to a per-day file under the HERMES folder on external storage. Later it
 * packs those files into zip archives and posts each archive to a configured server. The d, i, w
 * and e methods all go through log, which shares the static file, the formats and the five-minute
 * error throttle, and its class lock serializes them. uploadLogFiles drives uploading: it zips the
 * loose .log files, deletes them, then sends every archive in the zips folder through
 * uploadLargeFile2Server.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Log {
	
	final static  String URL_SERVER ="/HermesSimulator/HermesFilesReceiver?api_key=API_KEY";
	
	
	static DateFormat dateFormat = new SimpleDateFormat("MM-dd");

	/**
	 * Resolved once when the class loads, so the month-day in the name, e.g. hermes_03-05.log,
	 * stays that of the load day for the life of the process, even past midnight.
	 */
	static File file  = new File(Environment.getExternalStorageDirectory(), "/HERMES/hermes_"+dateFormat.format(new Date())+".log");
		
	static String lineSeparator = System.getProperty("line.separator");
	
	static DateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Elapsed-realtime of the last reported write failure; starting at 0 lets the first failure be
	 * reported at once.
	 */
	static long lastExceptionTimestamp = 0;
	
	public static int d (String tag, String msg) {
		log ("D", tag, msg);
		return android.util.Log.d(tag, msg);
	}

	/**
	 * Deletes depth-first, removing each child before its parent; the first entry that cannot be
	 * deleted stops the walk and returns false, leaving the rest in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		
		// The directory is now empty so delete it
		return dir.delete();


	}

	/**
	 * Removes the whole HERMES folder including zips; any exception is printed and reported as
	 * false.
	 */
	public static boolean deleteLogDir(){
		
		boolean  success = false;
		
		try {
			File root = new File(Environment.getExternalStorageDirectory(), "/HERMES");
			success = deleteDir(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		return success;
	}
	
	
	public static int e (String tag, String msg) {
		log ("E", tag, msg);
		return android.util.Log.e(tag, msg);
	}
	
	public static int i (String tag, String msg) {
		log ("I", tag, msg);
		return android.util.Log.i(tag, msg);
	}
	
	/**
	 * Returns at once when debugging mode is off, so nothing reaches the file, while the platform
	 * log call in each wrapper still runs.
	 */
	private static synchronized void log (String key, String tag, String msg) {
		if (HermesControl.DEBUGGING_MODE_ENABLED == false) {
			return;
		}
		
		try {
			// Frame 4 is counted from the stack capture through this method and its d/e/i/w
			// wrapper, so it names the outside caller only when log is reached through one of
			// those wrappers.
			String callerMethodName = Thread.currentThread().getStackTrace()[4].getMethodName();
			StringBuilder sb = new StringBuilder();
			sb.append("[").append(logTimeFormat.format(new Date()));
			sb.append(" ").append(tag).append("#").append(callerMethodName).append("]");
			sb.append("(").append(Thread.currentThread().getId()).append(")");
			// Example line: [14:03:22 RouteHelper#routeCheck](12) D: distance from route: ...
			sb.append(" ").append(key).append(": ").append(msg).append(lineSeparator);
			
			// Creates the folders and the empty file on first use, or again after deleteLogDir or
			// an upload removed it.
			if (file.exists() == false) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			if (file != null && file.exists() == true && file.canWrite()) {
				// Opens in append mode and closes after each line, so no handle is held between
				// calls.
				FileWriter fw = new FileWriter(file, true);
				fw.write(sb.toString());
				fw.flush();
				fw.close();
			}
		} 
		catch (IOException e) {
			// Wenn die SDCard voll ist bekommt man hier eine IOException
			
			if (SystemClock.elapsedRealtime()-lastExceptionTimestamp >= 300000){
				// Reports at most one failure per 300000 ms (five minutes), so a full card does
				// not flood the platform log on every line.
				lastExceptionTimestamp = SystemClock.elapsedRealtime();
				try {
					android.util.Log.e("Log", "Couldn't not write to: "+file.getCanonicalPath(), e);
				} catch (IOException e1) {
					android.util.Log.e("Log", "Couldn't not write to log file.");
				}
			}
		}
	}
	
	public static int uploadLargeFile2Server (File filename) {
		
		final String URL= AppConfig.getInstance().HERMES_LogUploadBaseUrl + URL_SERVER;

		// Stays 500 when execute throws, so callers treat a network error like a server error.
		int statusCode = 500;

		HttpResponse response = null;

		HttpPost httpPost = new HttpPost(URL);
		HttpClient   httpclient=new DefaultHttpClient();  
		httpclient.getParams().setParameter("http.socket.timeout", 90000);

		//FileEntity is apache API
		FileEntity fileEntity=  new FileEntity(filename, "binary/octet-stream");
		// Chunked transfer streams the file without sending its length up front; the bare name
		// travels in the FILENAME_STR header.
		fileEntity.setChunked(true);
		httpPost.setEntity(fileEntity);
		httpPost.addHeader("FILENAME_STR", filename.getName());

		try {
			response =httpclient.execute(httpPost);
			statusCode = response.getStatusLine().getStatusCode();

		} catch (Exception e) {
			MDVLogger.e("LogHermes", e.getMessage(),  e );
		} 

		return  statusCode;
	}
	
	public static void uploadLogFiles(Context context){
		
		File root = Environment.getExternalStorageDirectory();
		
		File log_directory = new File(root, "/HERMES");
		
		// Lists only direct children of HERMES, filtered by MyFileFilter.
		File[] filesToZip = log_directory.listFiles(new MyFileFilter());
		
		File uploadLogFile;
		
		File fileLocation = new File (root.getAbsolutePath()+"/HERMES/zips");
		
		if(!fileLocation.exists()){
			fileLocation.mkdirs();
		}
		
		Calendar cal = Calendar.getInstance();
		Random r = new Random();
		int randomNumber = r.nextInt(10000000);
		
		int day  = cal.get(Calendar.DATE);
		// Calendar.MONTH counts from 0, so on 5 March at 14:03:22 with random value 1234567 the
		// file becomes _5_2_14_3_22__1234567android.zip.
		int month = cal.get(Calendar.MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		
		String date = "" + day + "_"+month+"_"+hour+"_"+minute+"_"+seconds+"_";
						
		uploadLogFile = new File (root.getAbsolutePath()+"/HERMES/zips","_"+date+"_"+randomNumber+"android.zip");
		
		try {
			if (filesToZip != null) {
				zipFiles(filesToZip, uploadLogFile);
				
				// Originals are deleted only after zipFiles returned without an IOException; on
				// failure they stay for the next run.
				for (File f: filesToZip){
					f.delete();
				}
			}
		} catch (IOException e) {
			Log.e("Log", "Zipping failed: "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		// Lists the whole zips folder, so archives that failed earlier are retried along with the
		// new one.
		File[] filesToSend = new File (root.getAbsolutePath()+"/HERMES/zips").listFiles();
		if (filesToSend == null)
			return;
		int resultServerResponse = -1;
		int errors = 0;
		for (File f: filesToSend){
			resultServerResponse = uploadLargeFile2Server(f);
			
			// Only HTTP 200 counts as success; any other code, including the 500 default, keeps
			// the archive.
			if (resultServerResponse == HttpURLConnection.HTTP_OK) {
				f.delete();
			} else {
				Log.e("Log", "Couldn't upload zip file to server. ");
				errors++;
			}
			
			// Stops after the sixth failed upload; the remaining archives wait for a later call.
			if (errors > 5 ) break;		
		}
	}

	static class MyFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// Rejects any path containing sent_data or zips and anything not ending in .log, so
			// archives are never zipped again.
			return !pathname.getAbsolutePath().contains("sent_data") && !pathname.getAbsolutePath().contains("zips") && pathname.getAbsolutePath().endsWith(".log");
		}
		
	}
	
	/**
	 * Writes each given file as a flat entry named by its lowercased file name, copying it in
	 * 2048-byte chunks; each input is closed after its copy, and close finishes the archive.
	 */
	private static void zipFiles(File[] files, File zipFile) throws IOException {
        
		int BUFFER_SIZE = 2048;
		
		BufferedInputStream origin;
        FileOutputStream dest = new FileOutputStream(zipFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                dest));
        byte data[] = new byte[BUFFER_SIZE];

        for (int i = 0; i < files.length; i++) {
            d("Compress", "Adding: " + files[i]);
            FileInputStream fi = new FileInputStream(files[i]);
            origin = new BufferedInputStream(fi, BUFFER_SIZE);

            // umlauts in the entry name are replaced
            String fileName = files[i].getName().toLowerCase().replaceAll("\u00c3\u00a4", "ae").replaceAll("\u00c3\u00b6", "oe").replaceAll("\u00c3\u00bc", "ue").replaceAll("\u00c3\u009f", "ss");

            ZipEntry entry = new ZipEntry(fileName);
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
        }

        out.flush();
        out.close();
    }

	public static int w (String tag, String msg) {
		log ("W", tag, msg);
		return android.util.Log.w(tag, msg);
	}
}
