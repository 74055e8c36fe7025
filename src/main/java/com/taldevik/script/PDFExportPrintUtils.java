/*
 * Turns a script into a PDF on a remote typesetting service and lets the user print or save it.
 * generateTypesetPDF serializes and uploads in the background, writes the reply to a temp file in
 * the external cache, then on the UI thread offers print or export on KitKat and later, or export
 * alone before that. The export dialog copies the temp file into a Taldevik folder and opens it
 * with a PDF viewer; the dialogs delete the temp file on cancel and after a finished copy, while
 * printing marks it for deletion at exit.
 */
package com.taldevik.script;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taldevik.script.activity.CXPDFGenerationInterface;
import com.taldevik.scripthelper.Script;
import com.taldevik.scripthelper.ScriptSerializer;
import com.taldevik.scripthelper.StringUtils;
import com.taldevik.sync.CXAccountManager;
import com.taldevik.sync.CXServerConfig;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;

public class PDFExportPrintUtils {

	/**
	 * Convert a Script document into a PDF with the Typeset tool.  AsyncTask is used to run the
	 * operation on a background thread, cxPDFGenerationInterface is notified when generation fails.
	 */
	public static void generateTypesetPDF(final Context context, final Script script, final Spanned spannedScript,
										  final String defaultFileName, final CXPDFGenerationInterface cxPDFGenerationInterface){
		// Indeterminate progress dialog shown on the calling thread before the task starts;
		// onPostExecute dismisses it on success and failure alike.
		final ProgressDialog progressDialog = ProgressDialog.show(context, "Generating PDF", "Please wait while your PDF is generated...", true);
		
		// A null result means failure; any non-null File is a PDF already written to disk.
		new AsyncTask<Object, Object, File>(){

			@Override
			protected File doInBackground(Object... params) {
				try {
					//Do the pre-work of getting the High level Taldevik HTML
					StringWriter writer = new StringWriter();
					ScriptSerializer.serializeToWriter(script, spannedScript, writer);
					String taldevikHtml = writer.toString();
					
					// Order matters: serialize script plus spans to Taldevik XHTML, convert that to
					// typeset HTML, then POST it.
					String typesetHtml = StringUtils.typesetHTMLFromTaldevikXHTML(taldevikHtml);
					
					// Each request identifies the device through the account manager's user agent
					// string.
					HttpURLConnection conn = (HttpURLConnection) CXServerConfig.getTypesetGenerationURL().openConnection();
					conn.setRequestProperty("User-Agent",  CXAccountManager.defaultManager(context).getDeviceUserAgentString());
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// Body bytes are UTF-8 to match the declared charset; closing the stream ends
					// the body before the response code is read.
					DataOutputStream os = new DataOutputStream(conn.getOutputStream());
					os.write(typesetHtml.getBytes("UTF-8"));
					os.flush();
					os.close();

					// Only HTTP 200 produces a file; any other status falls through to the null
					// return without reading the body.
					int resultCode = conn.getResponseCode();

					if (resultCode == HttpURLConnection.HTTP_OK) {
						// The temp file gets a taldevik_print prefix and .pdf suffix in the app's
						// external cache directory, and is later deleted or handed on to the print
						// or export path.
						File tempFile = File.createTempFile("taldevik_print", ".pdf", context.getExternalCacheDir());
						FileOutputStream out = new FileOutputStream(tempFile);

						conn.getContentLength();

						byte[] buffer = new byte[4096];
						int len;

						// Copies the response in chunks of up to 4096 bytes until read returns 0
						// or -1.
						while ((len = conn.getInputStream().read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}

						out.close();

						return tempFile;
					}

				} catch (IOException e) {}
				// Reached on a non-200 reply and on any IOException, which is swallowed, so the
				// caller learns only that generation failed.
				return null;
			}
			
			@Override
			protected void onPostExecute(final File tempFile){
				progressDialog.dismiss();
				if (tempFile != null) {
					// PrintManager needs API 19, so older devices skip the choice and go straight
					// to export.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						PDFExportPrintUtils.afterPDFGenerationShowPrintOrExportChoiceDialog(context, tempFile, defaultFileName, cxPDFGenerationInterface);
					} else {
						PDFExportPrintUtils.exportPDFDocument(context, tempFile, defaultFileName, cxPDFGenerationInterface);
					}
				} else {
					cxPDFGenerationInterface.onPDFGenerationFailed();
				}
			}
			
		}.execute();
		
	}
	
	/**
	 * Three-way choice on the finished temp file: print hands it to the print framework, export
	 * passes it on to the filename dialog, and the cancel button or dismissing the dialog deletes
	 * it.
	 */
	private static void afterPDFGenerationShowPrintOrExportChoiceDialog(final Context context, final File tempFile, final String defaultFileName, final CXPDFGenerationInterface interfaceToCallback){
		AlertDialog.Builder choiceDlg = new AlertDialog.Builder(context);
		choiceDlg.setTitle("Print or Export");
		choiceDlg.setMessage("Select print to send the new PDF directly to print.  Choose export to save to the Taldevik folder in external storage and view the new PDF.");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			choiceDlg.setPositiveButton(R.string.print, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PDFExportPrintUtils.printPDFDocument(context, tempFile);
				}
			});
		}
		choiceDlg.setNegativeButton(R.string.export, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PDFExportPrintUtils.exportPDFDocument(context, tempFile, defaultFileName, interfaceToCallback);				
			}
		});
		choiceDlg.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tempFile.delete();				
			}
		});
		choiceDlg.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				tempFile.delete();
			}
		});
		choiceDlg.show();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void printPDFDocument(final Context context, final File pdfFile) {
		// Passes the existing PDF through byte for byte instead of rendering pages, so the print
		// framework only receives a finished file.
		PrintDocumentAdapter pda = new PrintDocumentAdapter() {

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
					CancellationSignal cancellationSignal, WriteResultCallback callback) {
				OutputStream output = null;
				InputStream input = null;
				try {
					input = new FileInputStream(pdfFile);
					output = new FileOutputStream(destination.getFileDescriptor());
					byte[] buf = new byte[1024];
					int bytesRead;

					while ((bytesRead = input.read(buf)) > 0) {
						output.write(buf, 0, bytesRead);
					}

					// Reports all pages written, because the whole file is copied whatever page
					// ranges were requested.
					callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						input.close();
						output.close();
						// deleteOnExit only schedules removal for when the VM exits; the file
						// stays in the cache until then.
						pdfFile.deleteOnExit();
					} catch (IOException ioe){
						ioe.printStackTrace();
					}
				}
			}

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
					CancellationSignal cancellationSignal, LayoutResultCallback callback,
					Bundle metadata) {

				// Stops before building document info when the framework has already cancelled the
				// layout.
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
					return;
				}

				PrintDocumentInfo info = new PrintDocumentInfo.Builder(pdfFile.getName())
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
				.build();
				// Passing true says the layout changed, which makes the framework call onWrite for
				// the content.
				callback.onLayoutFinished(info, true);
				
			}
		};
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		String jobName = context.getString(R.string.app_name) + " Document";
		printManager.print(jobName, pda, null);
	}
	
	/**
	 * Asks for a file name, copies the temp PDF into "Taldevik" under external storage, then opens
	 * it. defaultFileName must be non-null because its length sets the cursor.
	 */
	private static void exportPDFDocument(final Context context, final File tempFile, final String defaultFileName, final CXPDFGenerationInterface interfaceToCallback) {
		//Create a filename dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Select Filename");
		builder.setMessage("Select a filename for your exported PDF file");
		// The inflated layout supplies the EditText with id scriptNameText that is prefilled after
		// show and read back in the export handler.
		View dialogView = LayoutInflater.from(context).inflate(R.layout.name_file_dialog, null);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Target folder is Taldevik directly under the external storage root; mkdir
				// creates only that last level.
				File exportDir = new File(Environment.getExternalStorageDirectory(), "Taldevik");
				// An existing path skips creation and goes straight to the outer else branch.
				if (!exportDir.exists() && !exportDir.isDirectory()) {
					// If the folder cannot be made, an error dialog ends the export, and both
					// closing it with OK and cancelling it delete the temp file.
					if (!exportDir.mkdir())
					{
						AlertDialog.Builder exportBadDirDialog = new AlertDialog.Builder(context);
						exportBadDirDialog.setTitle("Export Directory Failure");
						exportBadDirDialog.setMessage("There was a problem accessing/creating the 'Taldevik' folder in your external files directory.  The filesystem may be write-protected or a file with the same name may already exist.  If you cannot correct this issue please contact support.");
						exportBadDirDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								tempFile.delete();
							}
						})
						.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								tempFile.delete();
							}
						})
						.show();
					} else {
						//We have a good export dir
						AlertDialog nameDialog = (AlertDialog)dialog;
						// The dialog passed to the click handler is the filename dialog, so the
						// cast and lookup reach the name the user typed.
						EditText fileNameText = (EditText)nameDialog.findViewById(R.id.scriptNameText);
						String exportFileName = fileNameText.getText().toString();

						// The typed name gets .pdf appended, so entering report yields report.pdf
						// in the Taldevik folder.
						File newPDFFile = new File(exportDir, exportFileName + ".pdf");
						try {
							// A new name is created, filled from the temp file and opened; an
							// existing name instead asks whether to overwrite or rename.
							if (!newPDFFile.exists() && newPDFFile.createNewFile()){
								FileUtils.copy(tempFile, newPDFFile);
								PDFExportPrintUtils.openPDF(context, newPDFFile);
								tempFile.delete();
							} else if (newPDFFile.exists()) {
								//Alert that the file exists and that it should be overwritten or renamed
								AlertDialog.Builder fileExistsDialog = new AlertDialog.Builder(context);
								fileExistsDialog.setTitle("File Exists")
								.setMessage("A file already exists with that name.")
								.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// Overwrite copies over the existing file; the temp
											// file is deleted even when the copy throws.
											FileUtils.copy(tempFile, newPDFFile);
											PDFExportPrintUtils.openPDF(context, newPDFFile);											
										} catch (IOException ioe) {
											ioe.printStackTrace();
										}
										tempFile.delete();
									}
								})
								.setNegativeButton(R.string.rename, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Rename reopens this whole dialog with the original
										// default name, not the rejected one, and passes the temp
										// file along.
										PDFExportPrintUtils.exportPDFDocument(context, tempFile, defaultFileName, interfaceToCallback);
										dialog.dismiss();
									}
								})
								.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										tempFile.delete();
									}
								})
								.show();
							}
						} catch (IOException ioe) {
							// An IOException while creating or copying deletes the temp file and
							// ends the export without telling the user.
							ioe.printStackTrace();
							tempFile.delete();
						}					
					}
				} else {
					//We have a good export dir
					AlertDialog nameDialog = (AlertDialog)dialog;
					// Same steps as the branch after a successful mkdir, for a folder that already
					// existed.
					EditText fileNameText = (EditText)nameDialog.findViewById(R.id.scriptNameText);
					String exportFileName = fileNameText.getText().toString();

					File newPDFFile = new File(exportDir, exportFileName + ".pdf");
					try {
						if (!newPDFFile.exists() && newPDFFile.createNewFile()){
							FileUtils.copy(tempFile, newPDFFile);
							PDFExportPrintUtils.openPDF(context, newPDFFile);
							tempFile.delete();
						} else if (newPDFFile.exists()) {
							//Alert that the file exists and that it should be overwritten or renamed
							AlertDialog.Builder fileExistsDialog = new AlertDialog.Builder(context);
							fileExistsDialog.setTitle("File Exists")
							.setMessage("A file already exists with that name.")
							.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										FileUtils.copy(tempFile, newPDFFile);
										PDFExportPrintUtils.openPDF(context, newPDFFile);										
									} catch (IOException ioe) {
										ioe.printStackTrace();
									}
									tempFile.delete();
								}
							})
							.setNegativeButton(R.string.rename, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PDFExportPrintUtils.exportPDFDocument(context, tempFile, defaultFileName, interfaceToCallback);
									dialog.dismiss();
								}
							})
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									tempFile.delete();
								}
							})
							.show();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
						tempFile.delete();
					}
				}
				
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				tempFile.delete();
			}
		})
		.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				tempFile.delete();
			}
		});
		// show() returns the built dialog, and only then do its views exist, so the prefill
		// happens after showing.
		AlertDialog nameExportDialog = builder.show();
		EditText editText = (EditText)nameExportDialog.findViewById(R.id.scriptNameText);
		editText.setText(defaultFileName);
		// Cursor goes to the end of the default name so typing appends to it.
		editText.setSelection(defaultFileName.length());
		editText.requestFocus();
	}
	
	private static void openPDF(Context context, File pdf) {
		// A file Uri built from the exported path is passed to any activity that views
		// application/pdf.
		Uri uri = Uri.fromFile(pdf);

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			context.startActivity(intent);
		} catch(ActivityNotFoundException e) {
			Toast.makeText(context, "No Application available to view PDF.  Please install an application capable of viewing PDF files on your device.", Toast.LENGTH_SHORT).show();
		}
	}

}
