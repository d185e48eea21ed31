package org.talrenex.attendancemanager.core;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import com.vaadin.Application;
import com.vaadin.terminal.StreamResource;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import org.talrenex.attendancemanager.AttendancemanagerApplication;

/**
 * Photo upload for the student windows: an Upload and the image it keeps. The uploaded photo is
 * held in memory until the window reads it with getBytePhotoArray.
 */
@SuppressWarnings("serial")
public class MyUploader extends CustomComponent implements Upload.Receiver, Upload.SucceededListener {

	private Upload upload;
	private Embedded image = new Embedded();
	private ByteArrayOutputStream baos;
	private String mimeType;
	private byte[] photo = null;

	public MyUploader() {
		upload = new Upload(null, this);
		upload.setButtonCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADBUTTON_CAPTION"));
		upload.addListener(this);
		image.setType(Embedded.TYPE_IMAGE);
		image.setHeight("150px");
		image.setVisible(false);
		VerticalLayout layout = new VerticalLayout();
		layout.addComponent(upload);
		layout.addComponent(image);
		setCompositionRoot(layout);
	}

	/**
	 * The current photo: the last upload, or the photo set by setImagePanel; null when there is
	 * none.
	 */
	public byte[] getBytePhotoArray() {
		return photo;
	}

	/**
	 * Shows the student's stored photo and keeps it as the current photo, so an edit without a new
	 * upload keeps it. Without a stored photo the image is hidden.
	 */
	public void setImagePanel(Student student, Application app) {
		photo = student.getBytePhotoArray();
		StreamResource resource = student.getImageResource(app, String.valueOf(student.getID()));
		if (resource != null) {
			image.setSource(resource);
			image.setVisible(true);
		} else {
			image.setVisible(false);
		}
	}

	public void setImageVisibility(boolean visible) {
		image.setVisible(visible);
	}

	public OutputStream receiveUpload(String filename, String MIMEType) {
		baos = new ByteArrayOutputStream();
		mimeType = MIMEType;
		return baos;
	}

	/**
	 * The uploaded bytes become the current photo and are shown.
	 */
	public void uploadSucceeded(Upload.SucceededEvent event) {
		photo = baos.toByteArray();
		StreamResource resource = new StreamResource(new Student.PhotoSource(photo), "photo", getApplication());
		resource.setMIMEType(mimeType);
		image.setSource(resource);
		image.setVisible(true);
	}

	/**
	 * The windows are reused, so closing one forgets its photo; the next student does not get it.
	 */
	@Override
	public void detach() {
		super.detach();
		photo = null;
		image.setVisible(false);
	}

}
