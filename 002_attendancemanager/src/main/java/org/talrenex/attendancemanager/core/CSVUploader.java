package org.talrenex.attendancemanager.core;

import com.csvreader.CsvReader;
import com.vaadin.ui.Label;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window.Notification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;

/**
 * Buffers a CSV upload in memory, then builds one entity per record through the given constructor
 * and stores it with add().
 */
public class CSVUploader implements Upload.Receiver, Upload.FinishedListener {
	private static ResourceBundle locale = AttendancemanagerApplication.locale;
	private static DatabaseStorage storage = AttendancemanagerApplication.storage;
	private CsvReader incsv;
	public int successfulRecordsCounter;
	public int failedRecordsCounter;
	public String MIMEType;
	private ByteArrayOutputStream baos;
	private Constructor<? extends Entity> entitieConstructor;
	private String[] constructorProperties;
	private String alert;

	
	/**
	 * constructorProperties must list the constructor's String parameters in order; they are also
	 * the required leading header names.
	 */
	public CSVUploader(Constructor<? extends Entity> entitieConstructor, String[] constructorProperties) {
        this.entitieConstructor = entitieConstructor;
        this.constructorProperties = constructorProperties;
    }

    /**
     * Uploaded file should be handled in the output stream.
     *
     * @see com.vaadin.ui.Upload.Receiver#receiveUpload(java.lang.String,
     *      java.lang.String)
     */
	@Override
    public OutputStream receiveUpload(String filename, String MIMEType) {
		Logger.log("CSVUploader(" + filename + ", " + MIMEType + ")");
        // Reset state left by any previous upload
		successfulRecordsCounter = 0;
		failedRecordsCounter = 0;
		baos = new ByteArrayOutputStream();
		
		// Only CSV uploads get a stream; anything else is rejected with null.
        OutputStream pos = null;
        this.MIMEType = MIMEType;
        
        // The MIME type must equal "text/csv" exactly; any other type gets a null stream.
        if (MIMEType.equals("text/csv")) {
        	pos = new CSVImporterOutputStream();
		}

        return pos;
    }

    /**
     * After upload has finished, import the records from the uploaded file.
     */
	@Override
	public void uploadFinished(Upload.FinishedEvent event) {
		try {
			Logger.log("CSVUploader.uploadFinished()");
			Logger.log("baos.size: " + baos.size());
			Logger.log("File content:\n" + baos.toString());
			incsv = new CsvReader(new ByteArrayInputStream(baos.toByteArray()), ',', Charset.forName("UTF-8"));
			
			incsv.readHeaders();
			String[] headers = incsv.getHeaders();
			
			// Extra trailing columns are allowed; fewer columns than properties aborts the import.
			if (headers.length < constructorProperties.length) {
				if (MIMEType.equals("text/csv")) {raiseAlert();}
				throw new Exception("Invalid format: not enough columns !!!");
			}
			
	
			for (int i = 0; i < constructorProperties.length; i++) {
				if (!constructorProperties[i].equals(headers[i])) {
					// A header whose characters 2 to 4 equal the expected name is reported as
					// carrying a BOM instead of as a format error.
					if (constructorProperties[i].equals(headers[i].substring(2, 5))) {
						AttendancemanagerApplication.adminWindow.showNotification("ERROR", locale.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_BOM"), Notification.TYPE_ERROR_MESSAGE);
						throw new Exception("El fichero contiene un BOM");
					} else {
						if (MIMEType.equals("text/csv")) {raiseAlert();}
						throw new Exception("Invalid format: " + headers[i]);
					}
				}
			}
			
			String[] properties;
			while (incsv.readRecord()) {
				properties = new String[constructorProperties.length]; 
				for (int i = 0; i < constructorProperties.length; i++) {
					// Values are fetched by header name, so the order of the record's columns no
					// longer matters here.
					properties[i] = incsv.get(constructorProperties[i]);
				}
				// The double cast passes the String array as the argument array, so each element
				// becomes one constructor argument.
				Entity e = entitieConstructor.newInstance((Object[]) (Object) properties);
				Logger.log("Built: " + e);
				// add() returning 0 counts as a failed record; any other value counts as a
				// success.
				if (e.add() != 0) successfulRecordsCounter++;
				else failedRecordsCounter++;
			}
	
			incsv.close();
		} catch (Exception e) {
			System.err.println("CSVUploader.uploadFinished(): Error !!!");
			e.printStackTrace();
		}
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getAlert() {
		return alert;
	}
	
	public void raiseAlert() {
		Label alertLabel = new Label();
		alertLabel.setValue(alert);
		alertLabel.setContentMode(Label.CONTENT_XHTML);
		AttendancemanagerApplication.adminWindow.showNotification("CSV INCOMPATIBLE", (String) alertLabel.getValue(), Notification.TYPE_WARNING_MESSAGE);
	}

	
	/** Writes the uploaded bytes into the in-memory buffer.
	 *
	 */
	private class CSVImporterOutputStream extends OutputStream {
		@Override
		public void write(int b)  {
			// Writes into whichever buffer the latest receiveUpload created.
			baos.write(b);
		}
	}
	
	public Label getLabelFromString(String message){
		Label label = new Label();
		label.setValue(message);
		label.setContentMode(Label.CONTENT_XHTML);
		return label;
	}
	
}
