/*
 * Command-line tool that emails each student of a group about the absences, excused absences,
 * delays or expulsions recorded on one date. main calls checkParameters, which validates the
 * arguments, handles --help and --list-groups, and sets the test offset. Only when it returns true
 * does doit run: it reads the report rows from DatabaseStorage for that single date and fills the
 * subject and body templates for each student. Both methods share the test field, so
 * checkParameters must run before doit. Most failures end the process through System.exit, with
 * codes 1 to 7.
 */
package org.talrenex.amtools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Mailer;

/**
 * Clase para el envío de correos a un grupo de alumnos/as avisándoles de sus
 * faltas, retrasos o expulsiones.
 * 
 * Información: --help
 */
public class MailGroupNotifier {
	private DatabaseStorage db = new DatabaseStorage();
	private AttendancemanagerApplication app = new AttendancemanagerApplication();
	/**
	 * Single instance used by main, so the test value set in checkParameters is still there when
	 * doit reads it.
	 */
	private static MailGroupNotifier app_mail = new MailGroupNotifier();
	private ResourceBundle rb = ResourceBundle.getBundle("AttendanceManager");
	/**
	 * The date format comes from the bundle's "locale" key and is used both to validate and to
	 * parse the date argument, so both accept exactly the same input.
	 */
	private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,new Locale(rb.getString("locale")));
	/**
	 * Argument offset: 1 when the first argument is --test, 0 otherwise. Every args index is
	 * shifted by it, and a nonzero value makes doit print each mail instead of sending it.
	 */
	private int test=0;	
	/**
	 * One Mailer is reused for every student; doit overwrites its recipients, subject and body on
	 * each row.
	 */
	private Mailer mail = new Mailer();
	
	/**************************************************************************
	 * MAIN
	 * 
	 *************************************************************************/
	public static void main(String[] args) {
		// checkParameters returns false after printing help or the group list, and exits the
		// process on invalid input, so doit only sees validated arguments.
		if(app_mail.checkParameters(args)){
			try {
				app_mail.doit(args);
			} catch (SQLException e) {
				e.printStackTrace();
				System.exit(7);
			} catch (ParseException e) {
				// A parse error is only printed; main then returns without calling System.exit.
				e.printStackTrace();
			} 
		}
	}

	/**************************************************************************
	 * Método principal
	 * 
	 * @throws SQLException
	 * @throws ParseException
	 *************************************************************************/
	public void doit(String[] args) throws SQLException, ParseException {
		// Argument layout after the offset: group id, fault type, date, subject template, plural
		// body template, and an optional body template for a count of one.
		String fecha=args[2+test];
		int err=0;
		int corr=0;
		String fallidos="";
		String tipofalta="";
		
		// Comprobamos que tipo de falta.
		if(args[1+test].compareTo("1")==0){
			tipofalta="misscount";
		}else if(args[1+test].compareTo("2")==0){
			tipofalta="excusedcount";
		}else if(args[1+test].compareTo("3")==0){
			tipofalta="delaycount";
			
		}else if(args[1+test].compareTo("4")==0){
			tipofalta="expulsioncount";			
		}
		
		Date dfecha = df.parse(fecha);
		ResultSet resultset=null;
		try {
			// The parsed date is passed as both the start and the end of the range, so the counts
			// cover that single day.
			resultset = this.db.studentReport1(Integer.parseInt(args[0+test]),
					dfecha, dfecha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		while (resultset.next()) {
			// This count decides which body template is used; a student whose count is 0 matches
			// no branch and gets no mail.
			int n_veces = resultset.getInt(tipofalta);
			String subject="";
			String bodyText="";		
			String studentMail = resultset.getString("student.email");
			if (!this.mail.isValidEmailAddress(studentMail)) {
				++err;
				// bodyText is still empty here, so each failure line ends with "-- ". The
				// accumulated list is printed in the final summary.
				fallidos+=resultset.getString("student.name")+" "+resultset.getString("student.surname1")+" "+resultset.getString("student.surname2")+" -- "+resultset.getString("student.email")+" -- "+bodyText+"\n";
				System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERROR_MAILADDRESS")+"--> "+studentMail);
				continue;
			}else{
				// Every mail goes to the two fixed local addresses as well as to the student.
				String[] toAdresses = { "tutor@localhost", "root@localhost",studentMail};
				this.mail.setTo(toAdresses);	
			}
			// se comprueban los parámetros, %n,%a,%b,%c,%f,%d
			// %n->nombre, %a->apellido1, %b->apellido2, %c->nombre completo, %f->numero de faltas, %d->fecha
			if (n_veces == 1 && args.length==6+test) {
				// Hay alumno con una falta en las fechas especificadas, se lee el texto para una falta.
				if(test==0){
					// A count of one uses the optional sixth template, args[5+test]. For example,
					// the subject "Falta de %c el %d" becomes the full name and the date argument
					// exactly as typed.
					subject = args[3+test].replace("%n", resultset.getString("student.name"))
								.replace("%a",resultset.getString("student.surname1"))
								.replace("%b",resultset.getString("student.surname2"))
								.replace("%c",resultset.getString("student.name")+" "+resultset.getString("student.surname1")+" "+resultset.getString("student.surname2"))
								.replace("%d",fecha)
								.replace("%f",resultset.getInt(tipofalta)+"");
					bodyText = args[5+test].replace("%n", resultset.getString("student.name"))
								.replace("%a",resultset.getString("student.surname1"))
								.replace("%b",resultset.getString("student.surname2"))
								.replace("%c",resultset.getString("student.name")+" "+resultset.getString("student.surname1")+" "+resultset.getString("student.surname2"))
								.replace("%d",fecha)
								.replace("%f",resultset.getInt(tipofalta)+"");
					this.mail.setSubject(subject);
					this.mail.setBodyText(bodyText);
					this.mail.sendMail();
					++corr;
				}else{										
					// In test mode the filled mail is printed instead of sent, and corr is not
					// incremented.
					subject = args[3+test].replace("%n", resultset.getString("student.name"))
								.replace("%a",resultset.getString("student.surname1"))
								.replace("%b",resultset.getString("student.surname2"))
								.replace("%c",resultset.getString("student.name")+" "+resultset.getString("student.surname1")+" "+resultset.getString("student.surname2"))
								.replace("%d",fecha)
								.replace("%f",resultset.getInt(tipofalta)+"");
					bodyText = args[5+test].replace("%n", resultset.getString("student.name"))
								.replace("%a",resultset.getString("student.surname1"))
								.replace("%b",resultset.getString("student.surname2"))
								.replace("%c",resultset.getString("student.name")+" "+resultset.getString("student.surname1")+" "+resultset.getString("student.surname2"))
								.replace("%d",fecha)
								.replace("%f",resultset.getInt(tipofalta)+"");
					this.mail.setSubject(subject);
					this.mail.setBodyText(bodyText);
					System.out.println(this.mail.toString());
				}
			} else if (n_veces == 1 && args.length==5+test){
				// A count of one with no singular template aborts the whole run with exit code 2,
				// even if mails were already sent to earlier rows.
				System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERRORMESSAGEPARAMETER_PART1")+" "+ resultset.getString("student.name") +" "+AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERRORMESSAGEPARAMETER_PART2"));					
				System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERROR_PARAMETERS"));
				System.exit(2);
			}else if(n_veces > 1){
				if(test==0){
					// A count above one uses the plural template, args[4+test]; %f becomes the
					// count, for example "3".
					subject = args[3+test].replace("%n",resultset.getString("student.name"))
								.replace("%a",resultset.getString("student.surname1"))
								.replace("%b",resultset.getString("student.surname2"))
								.replace("%c",resultset.getString("student.name")+" "+resultset.getString("student.surname1")+" "+resultset.getString("student.surname2"))
								.replace("%d",fecha).replace("%f",resultset.getInt(tipofalta)+"");					
					bodyText = args[4+test].replace("%n", resultset.getString("student.name"))
								.replace("%a",resultset.getString("student.surname1"))
								.replace("%b",resultset.getString("student.surname2"))
								.replace("%c",resultset.getString("student.name")+" "+resultset.getString("student.surname1")+" "+resultset.getString("student.surname2"))
								.replace("%d",fecha).replace("%f",resultset.getInt(tipofalta)+"");
					this.mail.setSubject(subject);
					this.mail.setBodyText(bodyText);
					this.mail.sendMail();
					++corr;
				}else{
					subject = args[3+test].replace("%n", resultset.getString("student.name"))
								.replace("%a",resultset.getString("student.surname1"))
								.replace("%b",resultset.getString("student.surname2"))
								.replace("%c",resultset.getString("student.name")+" "+resultset.getString("student.surname1")+" "+resultset.getString("student.surname2"))
								.replace("%d",fecha).replace("%f",resultset.getInt(tipofalta)+"");
					bodyText = args[4+test].replace("%n",resultset.getString("student.name"))
												.replace("%a",resultset.getString("student.surname1"))
												.replace("%b",resultset.getString("student.surname2"))
												.replace("%c",resultset.getString("student.name")+" "+resultset.getString("student.surname1")+" "+resultset.getString("student.surname2"))
												.replace("%d",fecha).replace("%f",resultset.getInt(tipofalta)+"");
					this.mail.setSubject(subject);
					this.mail.setBodyText(bodyText);						
					System.out.println(this.mail.toString());
				}
			}
		}			
		// The sent/failed summary is printed only outside test mode.
		if(test==0){
			System.out.print(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_MAILINFO_SEND")+corr+
				AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_MAILINFO_ERROR")+err);
			
			if(err>0){
				System.out.println(" :\n"+fallidos);
				// Exit code 1 reports that at least one student had an invalid address; the mails
				// to the other students have already been sent.
				System.exit(1);
			}
		}
	}	
	
	/**
	 * Comprueba los parámetros del main
	 * 
	 * @param args
	 * @return true si los parámetros son correctos
	 */
	public boolean checkParameters(String[] args) {
		// --test is only recognised as the first argument, and it raises the required argument
		// count by one.
		if(args.length>0){if(args[0].compareTo("--test")==0){test=1;}}
		if (args.length < 5+test) {								
			// With too few arguments, only a lone --help or --list-groups is accepted; anything
			// else, including a lone --test, exits with code 2.
			if (args.length == 1 && args[0].compareTo("--help") == 0) {		
				// Si hay un parámetro --help dice como se usa el programa
				System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_HELP_INSTRUCTIONS")
						+ AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_HELP_OPTIONAL")
								+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_TEST")
										+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_LISTGROUP")+ 
										AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_DATE")+ df.format(new Date())+"\n\n"						
						+ AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_TYPESOFFAULTSA")
						+ AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_TYPESOFFAULTSB")
						+AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_HELP_PARAMETERS")	
						+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSN")	
						+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSA")
						+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSB")
						+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSC")
						+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSD")
						+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSF")
						+AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_HELP_EXAMPLE"));
				}else if(args.length == 1 
						&& args[0].compareTo("--list-groups")==0){

					// Lists each group as "id -- name -- comment" so a user can find the id to
					// pass as the first real argument.
					Collection<Group> grupos = this.db.allGroups();
					System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_GROUPINFO"));
					for (Group gr : grupos) {
						System.out.println(gr.getID() + " -- " + gr.getName()+ " -- " + gr.getComment());
					}
				}else{
					System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERROR_PARAMETERS"));									
					System.exit(2);
				}return false;			
			}
		try{
			// Exit code 3 if the group id is not an integer.
			Integer.parseInt(args[0+test]);
		}catch(Exception e){
			System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERROR_IDGROUP"));
			System.exit(3);
			return false;
		}
		
		try{
			// Exit code 4 for a non-numeric fault type or one outside 1 to 4.
			int tipo_falta=Integer.parseInt(args[1+test]);
			if(tipo_falta<1 || tipo_falta>4){
				System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERROR_MISS"));			
				System.exit(4);
				return false;
			}
		}catch(Exception e){
			System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERROR_MISS"));			
			System.exit(4);
			return false;
		}
		try{
			df.parse(args[2+test]);
		}catch(Exception e){
			// The error message appends today's date in the expected format as an example.
			System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERROR_DATE") + df.format(new Date()));
			System.exit(5);
			return false;
		}
		
		// Exactly 6+test arguments means a singular template is present, so all three templates
		// are checked. Any other count takes the two-template branch.
		if (args.length == 6+test) {	
			if(checkBodyText(args[3+test])&& checkBodyText(args[4+test]) && checkBodyText(args[5+test])){// Comprobación textoAsunto y textosFaltas
				return true;
			}else{
				System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERROR_TEXT"));			
				System.exit(6);
				return false;
			}		
		}else{
			if(checkBodyText(args[3+test])&& checkBodyText(args[4+test])){// Comprobación textoAsunto y textosFaltas
				return true;
			}else{
				System.out.println(AttendancemanagerApplication.locale.getString("MAILGROUPNOTIFIER_ERROR_TEXT"));			
				System.exit(6);				
				return false;
			}		
		}
	}
	
	/**
	 * Comprueba que el texto sólo usa los marcadores permitidos tras '%'
	 * 
	 * @param bodyText
	 * @return true si el texto es correcto
	 */
	public boolean checkBodyText(String bodyText){
		//%n nombre, %a apellido1, %b apellido2, %c nombre completo, %f número de faltas, %d fecha
		String aux ="";
		// Each '%' must be followed by one of n, a, b, c, d or f. For example, "%f faltas el %d"
		// passes, while "50% de" and "%%" fail.
		for(int i = 0;i<bodyText.length();i++){
			// aux is "%" only right after an unconsumed '%'. Appending the marker character makes
			// it "%n" and the like, which ends that state until the next '%'.
			if(aux.compareTo("%")==0){
				if(bodyText.charAt(i)=='%' || (bodyText.charAt(i)!='n' && bodyText.charAt(i)!='a' && bodyText.charAt(i)!='b' && bodyText.charAt(i)!='c' && bodyText.charAt(i)!='d' && bodyText.charAt(i)!='f')){
					return false;
				}else{
					aux+=bodyText.charAt(i);
				}
			}else{
				if(bodyText.charAt(i)=='%'){
					aux="%";
				}
			}
		}
		// A '%' as the very last character leaves aux at "%" but still reaches this line, so
		// "100%" is accepted.
		return true;	
	}	
}
