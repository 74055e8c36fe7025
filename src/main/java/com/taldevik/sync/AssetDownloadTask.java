/*
 * Fetches a remote script with an HTTP GET, writes the body to the script document's temp file,
 * then moves it into place and refreshes the document's metadata from serverMetadata. start()
 * resets the flags and calls requestDownload. requestDownload copies the account manager,
 * metadata, isNew flag and document into an inner AsyncTask and runs it with fetchURLString. The
 * background step decides success by itself: a 200 reply whose content and metadata are both
 * stored sets mSucceeded, and every other path fills errorMessage. onPostExecute only turns
 * mSucceeded into notifyCompleted or notifyFailedWithError.
 */
package com.taldevik.sync;

import android.os.AsyncTask;
import android.os.Build;

import com.taldevik.script.ScriptDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/*
 * Task which attempts a download of a remote doc.
 */
public class AssetDownloadTask extends CXSyncTask {
	
	CXAccountManager delegateAccountManager;
	CXServerConfig delegateServerConfig;

	boolean mSucceeded=false;   
    
	boolean mInProgress = false;
	
	public String fetchURLString = null; 	
	/**
	 * When true, the title and type are also saved through
	 * saveDownloadedMetadataWithScriptTitleAndScriptType; when false, only the JSON metadata is
	 * merged.
	 */
	public  boolean isNew = false;
	public ScriptDocument scriptDocument = null;

	/**
	 * Must hold string keys "type" and "title" for a 200 reply to count as success. Its "type"
	 * value is overwritten in place with the local type name, and the object changed is the one
	 * the caller set.
	 */
	public JSONObject serverMetadata = null;
	
	
	public void requestDownload() {
		
		
		InnerAsyncTask	download_task = new InnerAsyncTask();
		
		if (delegateAccountManager == null)
			moan("got no delegate account manager");
		
		if (delegateServerConfig == null)
			moan("got no delegate Server Config");

		download_task.delegateAccountManager = delegateAccountManager;
		
		// The inner task receives these references at launch, so assigning new values to the outer
		// fields after start() does not affect a download that is already running.
		download_task.serverMetadata = serverMetadata;
		
		download_task.isNew = isNew;
		download_task.scriptDocument = scriptDocument;	
		
		// Backgrounded task models async networking 
		// have to explictly tell the system to parrallelize on HoneyCom & up
		
		
		this.deviceUserAgentString = delegateAccountManager.getDeviceUserAgentString();
		
		
    	
		moan("Download requesting " + fetchURLString);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			download_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fetchURLString);
		else 
			download_task.execute(fetchURLString);
		
		
	}

	String deviceUserAgentString = null;
	
	
	/*
	 * Background thread to perform network requests.
	 */
	private class InnerAsyncTask extends AsyncTask<String, Void, String> {	
	
		CXAccountManager  delegateAccountManager;
		ScriptDocument scriptDocument;
		JSONObject serverMetadata;
		boolean isNew;
		
		/**
		 * Returns the text after "taldevikType=". For example, "doc; taldevikType=screenplay" splits
		 * into two parts and gives "screenplay". With no marker the whole string is returned, and
		 * with the marker twice the three parts fall back to "screenplay".
		 */
		private String simpleTypeForBigType(String type_string)
		{
			moan("Splitting type " + type_string);

			String returnValue = null;
			
			// split keeps a leading empty part and drops trailing empty parts. So
			// "taldevikType=screenplay" gives "" and "screenplay" and returns "screenplay", while
			// "doc; taldevikType=" gives only "doc; " and returns that text.
			String[] type_string_parts  =  type_string.split("taldevikType=");   // simple_type handle any prefix
		
			if (type_string_parts.length == 2)
				returnValue = type_string_parts[1];
			else if (type_string_parts.length == 1)
				returnValue = type_string_parts[0];
			else 
				returnValue = "screenplay"; // default
			

			
			moan("Returning type " + returnValue);
			
			return returnValue;
		}
		
		@Override
		protected String doInBackground(String... urls) {

			// Naming the pool thread makes this work easy to pick out in thread dumps and logs.
			Thread.currentThread().setName("AssetDownloadTask");
			
			
			for (String url : urls) {
				
				DefaultHttpClient client = new DefaultHttpClient();
				
				HttpGet get = new HttpGet(url);
						
				String userAgentString = deviceUserAgentString;
				
				if (userAgentString == null  )
					userAgentString = client.getParams().getParameter("http.useragent").toString();
				
				moan("Found user agent " + userAgentString);
				
				get.setHeader(CXAccountManager.getUserAgentString(), String.format("%s %s", userAgentString, CXAccountManager.getAndroidUserAgentString()));
				// Unlike the delete request, the GET also carries the data-version header pair
				// from CXAccountManager.
				get.setHeader(CXAccountManager.getCXDataVersionKeyString(),CXAccountManager.getCXDataVersionValueString());

				Cookie cxCookie = CXAccountManager.getCXCookie();
				if (null != cxCookie)
					client.getCookieStore().addCookie(cxCookie);					
				else
					moan("Null session request get()");
				

				HttpResponse response;
				int response_code;

				// Starts true and is cleared by a failed move or a metadata error; it is copied
				// into mSucceeded only on the 200 path.
				boolean writeSuccess = true;
				
				try {
					response = client.execute(get);

					response_code = response.getStatusLine().getStatusCode();

					moan(String.format("Download Web Request Status --> %d <--", response_code));
					
					// Any other status, such as 404, skips the file write and puts the code into
					// errorMessage.
					if (response_code == 200 ) {
						moan(String.format("Download successful status 200"));
						InputStream is = response.getEntity().getContent();
						
						moan(String.format("Download about to create temp file |%s|", scriptDocument.getTempFile()));
						
						// The body is streamed into the temp file first, and the local script is
						// replaced only through updateScriptContentFromTempfile after the write
						// loop has finished.
						File tempFile = scriptDocument.getTempFile();
						
						OutputStream out =  new FileOutputStream(tempFile)   ;
					          
				        byte buf[]=new byte[1024];
				        int len;
				        
				        // read returns -1 at end of stream; the > 0 test also ends the loop on a
				        // zero-length read.
				        while((len=is.read(buf))>0)
				            out.write(buf,0,len);
				        
		
				        out.close();			

						is.close();
					
						if (isNew) {
							
							
							moan("DOWNLOAD NEW   --- request move of |" + tempFile + "|  in scriptDocument");
							
							// A false return skips the metadata step and fails the task.
							if (false == scriptDocument.updateScriptContentFromTempfile(tempFile)) {
								errorMessage = "Could Not Overwrite Local Script File";
								writeSuccess = false;
								
							}
							else 
								try {
								
									// For example, a type of "doc; taldevikType=screenplay"
									// becomes "screenplay". localTypeForSimpleType maps that to
									// the app's type name, which then replaces "type" in
									// serverMetadata before it is saved.
									String simpleTypeString =  simpleTypeForBigType(serverMetadata.getString("type"));
									String simpleTitleString = serverMetadata.getString("title");
									String simpleApplicationTypeName = localTypeForSimpleType(simpleTypeString);
									
									serverMetadata.put("type", simpleApplicationTypeName);
									
									scriptDocument.saveDownloadedMetadataWithScriptTitleAndScriptType(simpleTitleString, simpleApplicationTypeName);
									scriptDocument.updateMetadataWithJSONWithSave(serverMetadata);
									
								} catch (Exception e) {
									errorMessage = String.format("Download Failed Error Saving Metadata | %s |", e.getMessage());
									writeSuccess = false;
								}
						}
							
						
						else { 
							
							moan("DOWNLOAD Update   --- request move of |" + tempFile + "|  in scriptDocument");
							
							if (false == scriptDocument.updateScriptContentFromTempfile(tempFile)) {
								moan("Download UPDATE: COuld Not OVerwrite Local Script File");
								errorMessage = "Could Not Overwrite Local Script File";
								writeSuccess = false;
								
							}
							else 
							try {
								
								// The update path reads the title only to require that it exists;
								// unlike the new-document path, it does not save title and type
								// separately.
								String simpleTypeString = simpleTypeForBigType(serverMetadata.getString("type")); 
								// fails if the title is missing
								serverMetadata.getString("title");
								String simpleApplicationTypeName = localTypeForSimpleType(simpleTypeString);
								
								serverMetadata.put("type", simpleApplicationTypeName);									
								scriptDocument.updateMetadataWithJSONWithSave(serverMetadata);
								
							} catch (Exception e) {
								moan("Download UPDATE: Error saving metadata");
								errorMessage = String.format("Download Failed Error Saving Metadata | %s |", e.getMessage());
								writeSuccess = false;
							}
							
						}

						mSucceeded = writeSuccess;
					} else {
						mSucceeded= false;
						errorMessage = String.format("Download Web Request Status --> %d <--", response_code);
					}
						

				} catch (Exception e) {
					// Network errors, a reply without an entity, a null scriptDocument and file
					// errors all end up here.
					moan("Download Failed *** bail");
					mSucceeded = false;
					errorMessage = String.format("Download Failed | %s |", e.getMessage());
				}

			}

			
			mInProgress = false;
			
			// The returned text is not used; onPostExecute works only from mSucceeded and
			// errorMessage.
			return "";

		}

		@Override
		protected void onPostExecute(String result) {

			
			if (mSucceeded) 
				notifyCompleted();
			else 
				notifyFailedWithError(errorMessage);

			
		}



	
	}

	@Override
	public void start() {
		mInProgress = true;
		mSucceeded = false;
		notifyStarted(); // meaningless, but consistent with other sync tasks
		
		requestDownload(); // starts background async task and returns 
	}

	/**
	 * Only clears the flag and notifies listeners; a download that is already running goes on, and
	 * it can still finish and notify later.
	 */
	@Override
	public void cancel() {
		mInProgress = false;
		notifyCancelled();
	}

	@Override
	public boolean hasSucceeded() {
		return mSucceeded;
	}

	@Override
	public boolean inProgress() {
		return mInProgress;
	}

	// end of class
}
