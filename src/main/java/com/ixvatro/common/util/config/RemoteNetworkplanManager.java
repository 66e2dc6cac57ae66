/*
 * Keeps locally stored PDF network plans in step with a list from the server. updateNetworkPlans
 * matches the input against the list saved as JSON in an app preference, by key ignoring case and
 * by modificationStamp. A background task then deletes PDFs of plans no longer offered, downloads
 * new or newer ones, and the kept plans plus successful downloads are saved back.
 */
package com.ixvatro.common.util.config;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RemoteNetworkplanManager {

	private Context context;
	private ArrayList<NetworkPlan> removedNetworkPlans;
	private ArrayList<NetworkPlan> networkPlansToSave;
	private ArrayList<NetworkPlan> networkPlansToUpdate;
	private ArrayList<NetworkPlan> networkPlansToKeep;

	public final String REMOTE_SAVED_NETWORK_PLANS = "REMOTE_SAVED_NETWORK_PLANS";

	public RemoteNetworkplanManager(Context context) {
		this.context = context;
	}

	/**
	 * This method will determine
	 * <p/>
	 * which are the pdf network plans to be downloaded and stored (networkPlansToSave)
	 * <p/>
	 * which network plans exists in new remote server data and exists in saved on(networkPlansToKeep)
	 * <p/>
	 * which are the network plans to remove (removedNetworkPlans);
	 * <p/>
	 * Then store the valid network plans whose pdf are downloaded in shared pref
	 */

	public void updateNetworkPlans(ArrayList<NetworkPlan> networkPlansInp) {
		networkPlansToSave = new ArrayList<>();
		networkPlansToUpdate = new ArrayList<>();
		networkPlansToKeep = new ArrayList<>();
		ArrayList<NetworkPlan> savedNetworkPlans = loadStoredNetworkPlans();
		// This is the same list object, not a copy, so removing a kept plan here also hides it
		// from later inner searches; whatever remains is deleted.
		removedNetworkPlans = savedNetworkPlans;
		for (NetworkPlan networkPlanToCheck : networkPlansInp) {
			boolean isNetworkPlanExist = false;
			for (NetworkPlan savedNetworkPlan : savedNetworkPlans) {
				// A newer server stamp is an update: saved stamp 100 and server stamp 200 queue a
				// download while the saved entry stays in removedNetworkPlans, so the old PDF is
				// deleted before the new one is written under the same key. Equal or older stamps
				// keep the saved plan.
				if (networkPlanToCheck.key.equalsIgnoreCase(savedNetworkPlan.key) && networkPlanToCheck.modificationStamp > savedNetworkPlan.modificationStamp) {
					isNetworkPlanExist = true;
					networkPlansToSave.add(networkPlanToCheck);
					break;
				} else if (networkPlanToCheck.key.equalsIgnoreCase(savedNetworkPlan.key)) {
					isNetworkPlanExist = true;
					networkPlansToKeep.add(savedNetworkPlan);
					removedNetworkPlans.remove(savedNetworkPlan);
					break;
				}
			}
			if (!isNetworkPlanExist) {
				networkPlansToSave.add(networkPlanToCheck);
			}
		}


		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (NetworkPlan networkPlanToRemove : removedNetworkPlans) {
					deletePdfFromInterStorage(networkPlanToRemove.key);
				}
				ArrayList<NetworkPlan> notDownloadedAndSavedNetworkPlans = new ArrayList<>();
				for (NetworkPlan networkPlanToDownload : networkPlansToSave) {
					// Failed downloads are left out of the saved list, so the next update treats
					// them as new and retries.
					if (!DownloadPdf(networkPlanToDownload.downloadUrl, networkPlanToDownload.key)) {
						notDownloadedAndSavedNetworkPlans.add(networkPlanToDownload);
					}
				}

				for (NetworkPlan notDownloadedNetworkPlan : notDownloadedAndSavedNetworkPlans) {
					networkPlansToSave.remove(notDownloadedNetworkPlan);
				}

				networkPlansToSave.addAll(networkPlansToKeep);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs on the main thread after all deletions and downloads have finished, so the
				// preference is written once.
				saveNetworkPlans(networkPlansToSave);
			}
		}.execute();

	}

	public ArrayList<NetworkPlan> loadStoredNetworkPlans() {
		ArrayList<NetworkPlan> savedNetworkPlans;
		String savedNetworkArrayJson = ProfileManager.getInstance().getAppPreference(REMOTE_SAVED_NETWORK_PLANS, "");
		if ("".equalsIgnoreCase(savedNetworkArrayJson)) {
			savedNetworkPlans = new ArrayList<>();
		} else {
			Type type = new TypeToken<ArrayList<NetworkPlan>>() {
			}.getType();
			savedNetworkPlans = new Gson().fromJson(savedNetworkArrayJson, type);
		}
		return savedNetworkPlans;
	}

	private void saveNetworkPlans(ArrayList<NetworkPlan> inpList) {
		String jsonString = new Gson().toJson(inpList);
		ProfileManager.getInstance().setAppPreference(REMOTE_SAVED_NETWORK_PLANS, jsonString);
	}

	public File readPdfFromInternalStorage(String fileName){
		String pdfFilePath = context.getFilesDir() + "/" + fileName + ".pdf";
		return new File(pdfFilePath);
	}

	public boolean deletePdfFromInterStorage(String pdfFileName) {
		File filesDir = context.getFilesDir();
		File file = new File(filesDir, pdfFileName + ".pdf");
		return file.delete();
	}

	/**
	 * Returns true only after the whole body is written; any exception, including a failed
	 * connection or an error status making getInputStream throw, gives false. The file is opened
	 * before connecting, so a failure can leave an empty or partial PDF.
	 */
	public boolean DownloadPdf(String urlString, String fileName) {
		boolean isDownloadedAndSaved = false;
		try {
			FileOutputStream fileOutput = context.openFileOutput(fileName + ".pdf", Context.MODE_PRIVATE);
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			InputStream inputStream = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int bufferLength;
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
			// close the output stream when complete //
			fileOutput.close();
			return true;

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return isDownloadedAndSaved;
	}
}
