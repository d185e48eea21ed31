package org.talrenex.amtools;

import com.itextpdf.text.DocumentException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.core.CreatePDF;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Mailer;
import org.talrenex.attendancemanager.core.Teacher;

/**
 * Clase para mandar los inis detallados de todos los alumnos/as de un grupo
 * entre las fechas especificadas al email del tutor, u otras direcciones de
 * correo
 * 
 */
public class MailGroupReport {
	private DatabaseStorage database = new DatabaseStorage();
	private CreatePDF pdf = new CreatePDF();
	private ResourceBundle rb = ResourceBundle.getBundle("AttendanceManager");
	private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(rb.getString("locale")));
	private Mailer mail = new Mailer();
	
	/**
	 * MAIN
	 * @param args
	 */
	public static void main(String[] args) {
		MailGroupReport app = new MailGroupReport();
		// Six arguments send to the group's tutor; a seventh gives the destination address
		// explicitly. The order is group id, start date, end date, subject, body, report type.
		if(args.length==6){
			app.doit(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5]);
		}else if(args.length==7){
			try {
				app.doit(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5], args[6]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			System.out.println("Numero de argumentos incorrecto!!");
		}
	}

	/**
	 * Envía el pdf al email del tutor del grupo
	 * @param idgroup
	 * @param date1
	 * @param date2
	 * @param subject
	 * @param msgText
	 * @param report
	 */
	private void doit(int idgroup,String date1,String date2,String subject,String msgText,String report) {
		
		Teacher tutor=this.database.getGroupTeacher(idgroup);
		try {
			doit(idgroup,date1,date2,subject,msgText,report,tutor.getEmail());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Envía el pdf al email indicado con el cuerpo de mensaje y asunto indicados
	 * @param idgroup
	 * @param date1
	 * @param date2
	 * @param subject
	 * @param msgText
	 * @param report
	 * @param email
	 * @throws MalformedURLException
	 * @throws DocumentException
	 * @throws IOException
	 * @throws ParseException 
	 * @throws SQLException 
	 */
	private void doit(int idgroup,String date1,String date2,String subject,String msgText,String report, String email) 
			throws MalformedURLException, DocumentException, IOException, ParseException, SQLException {		
		// Every branch that continues replaces this empty stream with the generated PDF.
		ByteArrayOutputStream byteArrayOutputStreamPDF = new ByteArrayOutputStream();
		// The address is validated before any report is built; an invalid one exits with code 1.
		if (!this.mail.isValidEmailAddress(email)) {
			System.out.println("Dirección de e-mail incorrecta --> " + email);
			System.exit(1);
		}else{
			String[] to = { email };
			this.mail.setTo(to);
		}
		int op=Integer.parseInt(report);
		
		// For example, group 12 gives "Report_12.pdf" as the attachment name.
		String filename = "Report_" + idgroup + ".pdf";
		Date dfecha1=null,dfecha2=null;
		
		// Both dates are parsed before the report type is checked, so an unparsable end date fails
		// for every type.
		dfecha1=df.parse(date1);		
		dfecha2=df.parse(date2);	
	
		// Every type uses the date range. Any other value exits with code 1.
		if(op==1){
			byteArrayOutputStreamPDF = this.pdf.createReport1(idgroup, dfecha1, dfecha2);
		
		}else if(op==2){
			byteArrayOutputStreamPDF = this.pdf.createReport2(idgroup, dfecha1, dfecha2);
			
		}else if(op==3){
			byteArrayOutputStreamPDF = this.pdf.createReport3(idgroup, dfecha1, dfecha2);
			
		}else{
			System.out.println("Tipo de de informe incorrecto");
			System.exit(1);
		}
		byte[] byteArrayPDF = byteArrayOutputStreamPDF.toByteArray();			
		this.mail.setSubject(subject);
		this.mail.setBodyText(msgText);
		this.mail.addMailAttachment(byteArrayPDF, "application/pdf", filename);
		this.mail.sendMail();
	}
}
