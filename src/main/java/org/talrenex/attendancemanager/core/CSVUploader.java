package org.talrenex.attendancemanager.core;

import com.csvreader.CsvReader;
import com.vaadin.ui.Label;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;
import com.vaadin.ui.Window.Notification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;

/**
 * Vaadin upload receiver and listener. It buffers the whole file in memory, then builds one Entity
 * per CSV row by passing that row's values, in constructorProperties order, to the given
 * constructor.
 * Buffers a CSV upload in memory, then builds one entity per record through the given constructor
 * and stores it with add().
 */
public class CSVUploader implements Upload.Receiver, Upload.FinishedListener {

    private static ResourceBundle locale = AttendancemanagerApplication.locale;
    private CsvReader incsv = null;
    public int successfulRecordsCounter;
    public int failedRecordsCounter;
    private ByteArrayOutputStream baos;
    public String MIMEType;
    private Constructor<? extends Entity> entitieConstructor = null;
    private String[] constructorProperties = null;
    private String alert;
    /** The main window of the session that uploads, where the alerts are shown. */
    private Window window;

    /**
     * constructorProperties must list the constructor's String parameters in order; they are also
     * the required leading header names.
     */
    public CSVUploader(Constructor<? extends Entity> entitieConstructor, String[] constructorProperties) {
        this.entitieConstructor = entitieConstructor;
        this.constructorProperties = constructorProperties;
    }

    /**
     * Counters and buffer are reset on every upload. A file named *.csv counts as "text/csv",
     * whatever type the browser gives it; any other type gets a null stream instead of the
     * buffering one.
     * Uploaded file should be handled in the output stream.
     *
     * @see com.vaadin.ui.Upload.Receiver#receiveUpload(java.lang.String,
     *      java.lang.String)
     */
    public OutputStream receiveUpload(String filename, String MIMEType) {
        Logger.log("CSVUploader("+filename+", "+MIMEType+")");
        // Reset state left by any previous upload
        successfulRecordsCounter = 0;
        failedRecordsCounter = 0;
        baos = new ByteArrayOutputStream();
        // Only CSV uploads get a stream; anything else is rejected with null.
        OutputStream outputStream = null;
        this.MIMEType = filename.toLowerCase().endsWith(".csv") ? "text/csv" : MIMEType;
        // The MIME type must equal "text/csv" exactly; any other type gets a null stream.
        if (this.MIMEType.equals("text/csv")) {
            outputStream = new CSVImporterOutputStream();
        }
        return outputStream;
    }

    /**
     * Copies every byte into baos. Parsing waits until uploadFinished, when the whole file is
     * present.
     * Writes the uploaded bytes into the in-memory buffer.
     */
    private class CSVImporterOutputStream extends OutputStream {

        public CSVImporterOutputStream() {
        }

        @Override
        public void write(int b) {
            // Writes into whichever buffer the latest receiveUpload created.
            baos.write(b);
        }
    }

    /**
     * After upload has finished, import the records from the uploaded file.
     */
    public void uploadFinished(Upload.FinishedEvent event) {
    	try
    	{
        	Logger.log("CSVUploader.uploadFinished()");
        	window = event.getUpload().getApplication().getMainWindow();
        	Logger.log("baos.size: "+baos.size());
        	Logger.log("File content:\n"+baos.toString());
            // The buffer is parsed as comma-separated UTF-8 text.
            incsv = new CsvReader(new ByteArrayInputStream(baos.toByteArray()), ',', Charset.forName("UTF-8"));
            incsv.readHeaders();
            String [] headers = incsv.getHeaders();
            // The header row must start with constructorProperties, in the same order; extra
            // trailing columns are allowed. With {"name","code"}, "name,code,notes" passes but
            // "code,name" is rejected.
            // Extra trailing columns are allowed; fewer columns than properties aborts the import.
            if( headers.length < constructorProperties.length ) {
                if( MIMEType.equals("text/csv") ) {
                    raiseAlert();
                }
                throw new Exception("Invalid format: not enough columns !!!");
            }
            for( int i = 0 ; i < constructorProperties.length ; i++ ) {
                if(! constructorProperties[i].equals(headers[i]) ) {
                    // A header that starts with a UTF-8 byte order mark (U+FEFF, kept by the
                    // reader) is reported as carrying a BOM instead of as a format error.
                    if( headers[i].length() > 0 && headers[i].charAt(0) == '\uFEFF' ) {
                        window.showNotification("ERROR",
                                locale.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_BOM"),
                                Notification.TYPE_ERROR_MESSAGE);
                        throw new Exception("El fichero contiene un BOM");
                    }
                    if( MIMEType.equals("text/csv") ) {
                        raiseAlert();
                    }
                    throw new Exception("Invalid format: "+headers[i]);
                }
            }
            // Each value is looked up by header name. add() returning nonzero counts as success;
            // zero counts as failure.
            while (incsv.readRecord()) {
                String[] properties = new String[constructorProperties.length];
                for( int i = 0 ; i < constructorProperties.length ; i++ ) {
                    // Values are fetched by header name, so the order of the record's columns no
                    // longer matters here.
                    properties[i] = incsv.get(constructorProperties[i]);
                }
                // The cast to Object[] passes the String array as the argument array, so each element
                // becomes one constructor argument. A row the constructor refuses counts as failed
                // and the import goes on with the next one.
                Entity e;
                try {
                    e = entitieConstructor.newInstance((Object[]) properties);
                } catch (InvocationTargetException refused) {
                    failedRecordsCounter++;
                    continue;
                }
                Logger.log("Built: " + e);
                // add() returning 0 counts as a failed record; any other value counts as a
                // success.
                if (e.add() != 0) {
                    successfulRecordsCounter++;
                } else {
                    failedRecordsCounter++;
                }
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
    
    /**
     * The notification body is whatever string was last passed to setAlert.
     */
    public void raiseAlert() {
        Label alertLabel = new Label();
        alertLabel.setValue(alert);
        alertLabel.setContentMode(Label.CONTENT_XHTML);
    	window.showNotification(
                "CSV INCOMPATIBLE",
                (String)alertLabel.getValue(),
                Notification.TYPE_WARNING_MESSAGE);
    }

    public Label getLabelFromString(String message) {
        Label label = new Label();
        label.setValue(message);
        label.setContentMode(Label.CONTENT_XHTML);
        return label;
    }
}
