/*
 * Serves an in-memory byte stream as a Vaadin download that the browser saves as a file. getStream
 * wraps the rewound source stream in a DownloadStream that carries the stored MIME type and
 * filename, plus an attachment Content-Disposition header.
 */
package org.talrenex.attendancemanager.core;

import com.vaadin.Application;
import com.vaadin.terminal.DownloadStream;
import com.vaadin.terminal.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class DownloadResource extends StreamResource {
    private final String filename;
    private final String mimeType;
    
    public DownloadResource(ByteArrayInputStream source, Application application, String filename, String mimeType) throws FileNotFoundException {
        // The source is wrapped before the superclass call, so getStreamSource() in getStream
        // returns this wrapper.
        super(new FileStreamResource(source), filename, application);
        this.filename = filename;
        this.mimeType = mimeType;
    }
    
    @Override
    public DownloadStream getStream() {
        DownloadStream downloadStream = new DownloadStream(getStreamSource().getStream(), mimeType, filename);
        // The attachment disposition makes the browser save the content under filename instead of
        // showing it inline.
        downloadStream.setParameter("Content-Disposition", "attachment;filename=\""+filename+"\"");
        return downloadStream;
    }
    
    /**
     * Every call returns the same stream object, rewound to its start, so each download gets the
     * whole content.
     */
    private static class FileStreamResource implements StreamSource {
        private final ByteArrayInputStream inputStream;
        
        public FileStreamResource(ByteArrayInputStream source) throws FileNotFoundException {
            inputStream = source;
        }
        
        public InputStream getStream() {
            inputStream.reset();
            return inputStream;
        }
    }
}
