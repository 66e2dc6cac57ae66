/*
 * Shows a PDF in a MuPDF reader view, downloading it over HTTP when no local copy younger than
 * thirty days exists in baseDir. onCreateView builds the URL from baseUrl plus the name given to
 * setFilenameToLoad, then calls showPdfFromUrl with the last path segment as the local file name.
 * showPdfFromUrl either starts a background download or opens the cached file. showPdfFromFile
 * opens the document with MuPDFCore and then adds a reader view to the root layout on the UI
 * thread. pageIndex and pageCount, updated by the menu handler and by the reader view's page
 * callback, decide which previous/next menu items are enabled.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.MDVLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class PdfViewerFragment extends MdvFragment {
	public static final String TAB_TAG = "pdf_viewer";
	// Fields
	private static final int ACTION_PREVIOUS_PAGE = 0, ACTION_NEXT_PAGE = 1;
	/**
	 * Document currently shown, set only by showPdfFromFile; onPause deletes it when
	 * deleteLocalFileUponExit is true.
	 */
	private File file;
	/**
	 * Stays null when opening failed or the document reported zero pages; released in onDestroy.
	 */
	private MuPDFCore core;
	private MuPDFReaderView mDocView;
	/**
	 * Holds the absolute path only briefly: openFile overwrites it with the bare file name.
	 */
	private String mFilePath;
	/**
	 * pageIndex is zero-based; pageCount stays 0 until a document opens, which leaves both menu
	 * buttons disabled.
	 */
	private int pageCount, pageIndex;
	private RelativeLayout rootView;
	/**
	 * cookie, when non-null, is sent as the Cookie request header of the download.
	 */
	private String fileNameToLoad, cookie;
	private final String baseUrl, label;
	private final File baseDir;
	private boolean deleteLocalFileUponExit = false;

	public PdfViewerFragment(AppFragmentController controller, File baseDir, String baseUrl, String label) {
		super(controller);

		this.sectionTag = TAB_TAG;
		this.baseDir = baseDir;
		this.baseUrl = baseUrl;
		this.label = label;
	}

	/**
	 * Downloads the file from the given url, saves it into the baseDir using the given filename
	 * and eventually opens it (showPdfFromFile). 
	 * 
	 * @param urlString
	 * @param fileName
	 */
	protected void downloadFromUrl(final String urlString, final String fileName) {
		// Runs on its own thread so the network transfer stays off the UI thread. The local file
		// shadows the field, which only showPdfFromFile sets.
		Runnable r = new Runnable() {
			public void run() {
				File file = null;
				try {
					if (!baseDir.exists()) {
						baseDir.mkdirs();
					}

					URL url = new URL(urlString);
					file = new File(baseDir, fileName);
					long startTime = System.currentTimeMillis();
					MDVLogger.d("PdfViewFragment", "Download begining");
					MDVLogger.d("PdfViewFragment", "Download url:" + url);
					MDVLogger.d("PdfViewFragment", "Downloaded file name:" + fileName);

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					if (cookie != null) {
						conn.setRequestProperty("Cookie", cookie);
					}

					InputStream is = conn.getInputStream();

					BufferedInputStream bis = new BufferedInputStream(is);
					// The whole response body is collected in memory, starting at 5000 bytes of
					// capacity and growing as needed, before anything is written to disk.
					ByteArrayBuffer baf = new ByteArrayBuffer(5000);
					int current = 0;
					// Reads one byte per call through the buffered stream until read() returns -1
					// at end of stream.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}

					// FileOutputStream replaces any existing file of the same name.
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(baf.toByteArray());
					fos.flush();
					fos.close();

					MDVLogger.d("PdfViewFragment", "Downloaded in" + (System.currentTimeMillis() - startTime) + "ms");
				}
				catch (Exception e) {
					MDVLogger.e("PdfViewFragment", "Error: " + e);
				}

				if (file != null) {
					// Called on this background thread; showPdfFromFile posts its view work to the
					// UI thread itself.
					showPdfFromFile(file);
				}
			}
		};

		Thread th = new Thread(r);
		th.start();
	}

	/**
	 * Returns the downloaded file, or null if it isn't downloaded yet.
	 * 
	 * @param filename
	 * @return
	 */
	protected File getDownloadedFile(String filename) {
		// Returns null both when the directory is missing and when the file inside it is missing.
		if (!baseDir.exists()) {
			return null;
		}
		else {
			File file = new File(baseDir, filename);
			if (file != null && file.exists()) {
				return file;
			}
			else {
				return null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Add the next/previous menu items.
		menu.add(Menu.FIRST, ACTION_PREVIOUS_PAGE, Menu.NONE, null).setIcon(R.drawable.previous_disabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Order Menu.FIRST (1) after Menu.NONE (0) puts "next" to the right of "previous"; both
		// start with their disabled icons.
		menu.add(Menu.FIRST, ACTION_NEXT_PAGE, Menu.FIRST, null).setIcon(R.drawable.next_disabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_pdf_viewer, container, false);

		if (fileNameToLoad != null) {
			String url = "";
			// With baseUrl null, the file name is used as the whole URL; for example
			// "docs/plan.pdf" is fetched as is and cached as "plan.pdf".
			if (baseUrl != null) {
				url += baseUrl;
			}
			url += fileNameToLoad;

			String filename = fileNameToLoad;
			// Only the last segment is kept, so names in different directories with the same final
			// segment share one cache file.
			if (filename.contains("/")) {
				filename = filename.substring(filename.lastIndexOf("/") + 1);
			}
			showPdfFromUrl(url, filename);
		}

		return this.rootView;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		int id = item.getItemId();
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}
		else if (id == ACTION_NEXT_PAGE) {
			// Whenever the reader view calls onMoveToChild after this move, pageIndex is set again
			// there.
			mDocView.moveToNext();
			//move to next page in doc and updat.
			pageIndex++;
			getActivity().supportInvalidateOptionsMenu();
		}
		else if (id == ACTION_PREVIOUS_PAGE) {
			mDocView.moveToPrevious();
			pageIndex--;
			getActivity().supportInvalidateOptionsMenu();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Both items are disabled first and enabled only within range; with pageCount 3, index 0
		// enables only next and index 2 only previous.
		menu.findItem(ACTION_PREVIOUS_PAGE).setEnabled(false);
		menu.findItem(ACTION_NEXT_PAGE).setEnabled(false);

		if (pageIndex > 0) {
			// Enable 'previous page' button.
			menu.findItem(ACTION_PREVIOUS_PAGE).setEnabled(true);
			menu.findItem(ACTION_PREVIOUS_PAGE).setIcon(R.drawable.previous);
		}

		if (pageIndex < (pageCount - 1)) {
			// Enable 'next page' button.
			menu.findItem(ACTION_NEXT_PAGE).setEnabled(true);
			menu.findItem(ACTION_NEXT_PAGE).setIcon(R.drawable.next);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		// file is the field, set by showPdfFromFile to the document being shown.
		if (deleteLocalFileUponExit && file != null) {
			file.delete();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the native document before the fragment goes away.
		if (core != null)
			core.onDestroy();
		core = null;
		super.onDestroy();
	}

	/**
	 * Despite the parameter name, the value is appended to baseUrl, so it may be a relative name.
	 */
	public void setFilenameToLoad(String url) {
		this.fileNameToLoad = url;
	}

	public void setFilenameToLoad(String url, String cookie) {
		this.fileNameToLoad = url;
		this.cookie = cookie;
	}

	protected void showPdfFromFile(File file) {
		this.file = file;
		this.mFilePath = file.getAbsolutePath();
		core = openFile(mFilePath);

		// A document with zero pages is treated the same as one that failed to open.
		if (core != null && core.countPages() == 0)
			core = null;

		if (core == null || core.countPages() == 0 || core.countPages() == -1) {
			Log.e("KA", "Document Not Opening");
		}
		
		if (core != null) {
			// pageCount is read here, before the UI runnable runs, so onPrepareOptionsMenu sees it
			// once the view exists.
			pageCount = core.countPages();
			
			// This method may be called from the download thread, so creating and attaching views
			// is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The anonymous subclass tracks page changes made by swiping as well as by the
					// menu, and refreshes the menu so button states follow.
					mDocView = new MuPDFReaderView(getActivity()) {
						// Save the last page the user saw.
						@Override
						protected void onMoveToChild(int i) {
							if (core == null)
								return;
							pageIndex = i;
							getActivity().supportInvalidateOptionsMenu();
							super.onMoveToChild(i);
						}
					};
					
					pageIndex = mDocView.getDisplayedViewIndex();
					
					mDocView.setAdapter(new MuPDFPageAdapter(getActivity(), core));
					rootView.addView(mDocView);
				}
			});
		}
	}

	private MuPDFCore openFile(String path) {
		int lastSlashPos = path.lastIndexOf('/');
		// For example "/data/pdfs/plan.pdf" becomes "plan.pdf"; a path without '/' is kept whole.
		mFilePath = new String(lastSlashPos == -1 ? path : path.substring(lastSlashPos + 1));

		try {
			// Assigns the field as well as returning it; an exception returns null without
			// touching the field.
			core = new MuPDFCore(getActivity(), path);
		}
		catch (Exception e) {
			Log.e("KA", e.getMessage());
			return null;
		}

		return core;
	}

	protected void showPdfFromUrl(String url, String filename) {
		// Try to get downloaded file.
		File file = getDownloadedFile(filename);
		// The age limit is 1000*60*60*24*30 = 2,592,000,000 ms (thirty days); the long literal
		// keeps the product from overflowing int, whose maximum is 2,147,483,647.
		if (file == null || !file.exists() || (System.currentTimeMillis() - file.lastModified() > (1000l * 60 * 60 * 24 * 30))) {
			// Download again if file doesn't exist or is older than one month.
			downloadFromUrl(url, filename);
		}
		// A stale file is not shown here; it is shown once the new download finishes.
		else if (file != null) {
			// File already downloaded!
			showPdfFromFile(file);
		}
	}

	protected void updateActionBarTitle() {
		String actionbarTitle = "";
		if (label != null) {
			actionbarTitle += label + " ";
		}
		// The title is the label plus a trailing space, or an empty string when label is null.
		getAppFragmentController().setActionBarTitle(this, actionbarTitle);
	}

	public boolean isDeleteLocalFileUponExit() {
		return deleteLocalFileUponExit;
	}

	public void setDeleteLocalFileUponExit(boolean deleteLocalFileUponExit) {
		this.deleteLocalFileUponExit = deleteLocalFileUponExit;
	}

}
