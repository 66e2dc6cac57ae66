/*
 * Callbacks for a loaded page's title, link and HTML, load errors, and progress.
 */
package unnamed;

public interface S3DWebListener {

	public void onPageLoaded(String title, String link, String htmlSource);
	
	public void onReceivedError(int errorCode, String description,
			String failingUrl);
	
	public void onProgressChanged(int progress);
	
}
