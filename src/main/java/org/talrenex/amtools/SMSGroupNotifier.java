/*
 * Texts each student of one group who has a chosen kind of absence on one date. main runs
 * checkParameters, which also answers --help and --list-groups, and then doit. doit queries a
 * per-student report, takes the count column for the fault type, fills a message template and
 * sends it through SMS, tallying successes and failures. A leading --test sets the shared test
 * field, which shifts every argument index by one and makes doit print messages instead of sending
 * them, so checkParameters must run before doit.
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
import org.talrenex.attendancemanager.core.Logger;
import org.talrenex.attendancemanager.core.SMS;

public class SMSGroupNotifier {

	private DatabaseStorage db = new DatabaseStorage();
	private AttendancemanagerApplication app = new AttendancemanagerApplication();
	/**
	 * main works on this one instance, so the test offset set by checkParameters is still in place
	 * when doit runs.
	 */
	private static SMSGroupNotifier app_sms = new SMSGroupNotifier();
	private ResourceBundle rb = ResourceBundle.getBundle("AttendanceManager");
	/**
	 * Short date format for the locale named by the bundle's "locale" key; the date argument must
	 * match it, and help and error texts show today's date in it as an example.
	 */
	private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(rb.getString("locale")));
	/**
	 * 0 normally and 1 after --test; it is added to every argument index, so args[0+test] is the
	 * group ID in both modes.
	 */
	private int test = 0;
	private SMS sms = new SMS();

	/**
	 * 	Exit codes:
	 * 	
	 * 1 Some SMS could not be sent
	 * 2 Incorrect number of parameters
	 * 3 Incorrect group ID
	 * 4 Incorrect fault type
	 * 5 Incorrect date
	 * 6 Incorrect SMS message
	 * 7 Database error
	 * 
	 * @param args
	 */
	public static void main(String[] args){
		// checkParameters returns true, returns false after --help or --list-groups, or ends the
		// JVM with codes 2 to 6, so doit only sees arguments that passed those checks.
		if(app_sms.checkParameters(args)){		
			try {
				app_sms.doit(args);
			} catch (SQLException e) {
				e.printStackTrace();
				// Database failures map to exit code 7.
				System.exit(7);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Main Function
	 * @param args command line arguments
	 * @throws SQLException Database error
	 * @throws ParseException Parse error in date
	 */
	public void doit(String[] args) throws SQLException,ParseException{
		// The date is kept as typed because the same string is substituted for %d.
		String fecha = args[2+test];
		int err = 0;
		int corr = 0;
		String fallidos = "";
		String tipofalta = "";
		// Maps fault type 1 to 4 onto the report column holding that count; checkParameters has
		// already limited the value to this range.
		if(args[1+test].compareTo("1") == 0) tipofalta = "misscount";
		else if(args[1+test].compareTo("2") == 0) tipofalta = "excusedcount";
		else if(args[1+test].compareTo("3") == 0) tipofalta = "delaycount";
		else if(args[1+test].compareTo("4") == 0) tipofalta = "expulsioncount";
		
		Date dfecha = df.parse(fecha);
		ResultSet resultset = null;
		try {
			// The same date is passed as both bounds, so the report covers that single day.
			resultset = db.studentReport1(Integer.parseInt(args[0+test]),dfecha, dfecha);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		while(resultset.next()) {
			int n_veces = resultset.getInt(tipofalta);
			String text = "";
			// With the optional second template, a student whose count is exactly 1 gets it and
			// every other student gets the first; e.g. counts 1 and 3 yield template two and
			// template one respectively.
			if(n_veces == 1 && args.length == 5+test){
				// Placeholders: %n name, %a and %b the two surnames, %c all three joined by
				// spaces, %d the date argument, %f the count for the chosen fault type.
				text = args[4+test].replace("%n", resultset.getString("student.name"))
						   .replace("%a",resultset.getString("student.surname1"))
						   .replace("%b",resultset.getString("student.surname2"))
						   .replace("%c", resultset.getString("student.name")+
								" "+resultset.getString("student.surname1")+
								" "+resultset.getString("student.surname2"))
						   .replace("%d", fecha)
						   .replace("%f", resultset.getInt(tipofalta)+"");
			}else{									 
				text = args[3+test].replace("%n", resultset.getString("student.name"))
						   .replace("%a",resultset.getString("student.surname1"))
						   .replace("%b",resultset.getString("student.surname2"))
						   .replace("%c", resultset.getString("student.name")+
								" "+resultset.getString("student.surname1")+
								" "+resultset.getString("student.surname2"))
						   .replace("%d", fecha)
						   .replace("%f", resultset.getInt(tipofalta)+"");
			}
			// Students with a zero count get no message, though their text was still built.
			if(n_veces >0){
				if(test == 0){
					if(checkLengthSmsText(text)){
						// A null phone counts as a failure without any send attempt; otherwise the
						// result of sendSMS decides.
						if(resultset.getString("student.smsphone") != null && sms.sendSMS(resultset.getString("student.smsphone"), text)){ 
							corr++;
						}else{
							err++;
							// Each failure appends a line "name surnames -- phone -- text" to the
							// summary shown at the end.
							fallidos = fallidos+resultset.getString("student.name")+
											   " "+resultset.getString("student.surname1")+
											   " "+resultset.getString("student.surname2")+
											   " -- "+resultset.getString("student.smsphone")+
											   " -- "+text+"\n";
						}
					}else{
						// A text over the length limit is also counted and listed as a failure,
						// without any send attempt.
						err++;
						fallidos = fallidos+resultset.getString("student.name")+
								   " "+resultset.getString("student.surname1")+
								   " "+resultset.getString("student.surname2")+
								   " -- "+resultset.getString("student.smsphone")+
								   " -- "+text+"\n";
					}
				}else System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_INFO_PHONE")+resultset.getString("student.smsphone")+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_INFO_MESSAGE")+text);
			}
		}

		if(test == 0){
			// Prints sent and failed totals; if anything failed, the failure list follows and the
			// process exits with code 1.
			System.out.print(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_SMSINFO_SEND")+corr+AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_SMSINFO_ERROR")+err);
			if(err>0){
				System.out.println(" :\n"+fallidos);
				System.exit(1);
			}
		}
	}

	/**
	 * Check the command line arguments
	 * @param args command line arguments
	 */
	public boolean checkParameters(String[] args){
		// --test is only recognised as the first argument; it raises the minimum argument count
		// from 4 to 5.
		if(args.length>0 && args[0].compareTo("--test") == 0) test = 1;
		// With too few arguments, only a lone --help or --list-groups is accepted; anything else
		// prints an error and exits with code 2.
		if(args.length < 4+test){
			if(args.length == 1 && args[0].compareTo("--help") == 0) 
				System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_INSTRUCTIONS")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_OPTIONAL")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_TEST")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_LISTGROUP")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_DATE")+
						df.format(new Date())+
						"\n\n"+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_TYPESOFFAULTSA")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_TYPESOFFAULTSB")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERS")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSN")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSA")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSB")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSC")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSD")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSF")+
						AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_HELP_EXAMPLE"));
			else if(args.length == 1 && args[0].compareTo("--list-groups") == 0){
                // Lists each group's ID, name and comment so the user can find the ID that goes in
                // the first argument.
                Collection<Group> grupos = db.allGroups();
                System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_GROUPINFO"));
                for(Group gr : grupos){
	                System.out.println(gr.getID()+" -- "+gr.getName()+" -- "+gr.getComment());
                } 
                return false;
			}else{
				System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_ERROR_PARAMETERS"));
				System.exit(2);
			}
			return false;
		}

		try{
			// Only checks that the group ID parses as an integer.
			Integer.parseInt(args[0+test]);
		}catch(Exception e){
			System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_ERROR_IDGROUP"));
			System.exit(3);
			return false;
		}
		
		try{
			int tipo_falta = Integer.parseInt(args[1+test]);
			if(tipo_falta<1 || tipo_falta>4){
				System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_ERROR_MISS"));
				System.exit(4);
				return false;
			}
		}catch(Exception e){
			System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_ERROR_MISS"));
			System.exit(4);
			return false;
		}
		
		try{
			// Parsed only to validate the format here; doit parses the same string again.
			df.parse(args[2+test]);
		}catch(Exception e){
			System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_ERROR_DATE")+df.format(new Date()));
			System.exit(5);
			return false;
		}
		
		// Exactly one argument beyond the minimum selects the two-template form, and both
		// templates must pass checkSmsText.
		if(args.length==5+test){
			if(checkSmsText(args[3+test]) && checkSmsText(args[4+test])) return true;
			else{
				System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_ERROR_SMS"));
				System.exit(6);
				return false;
			}
		}else{
			if(checkSmsText(args[3+test])) return true;
			else{
				System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_ERROR_SMS"));
				System.exit(6);
				return false;
			}
		}

	}
	
	/**
	 * Check if the SMS message is correctly formated
	 * @param text SMS text message
	 */
	public boolean checkSmsText(String text){
		// aux becomes "%" after a percent sign and gains the letter when it is valid, e.g. "%n"
		// leaves aux "%n", so the next '%' starts a new check; "%%" or "%x" return false.
		String aux = "";
		
		for(int i=0; i<text.length(); i++){
			if(aux.compareTo("%") == 0){
				if(text.charAt(i) == '%'){
					return false;
				}else if(text.charAt(i) == 'n' || text.charAt(i) == 'a' || 
						 text.charAt(i) == 'b' || text.charAt(i) == 'c' ||
						 text.charAt(i) == 'd' || text.charAt(i) == 'f'){
					aux += text.charAt(i);
				}else return false;
			}else if(text.charAt(i) == '%'){
				aux = "%";
			}
		}
		return true;
	}
	
	/*
	 * Check if SMS message has a correct length 
	 * @param text SMS message
	 */
	public boolean checkLengthSmsText(String text){
		// Reads from the bundle how many message parts a text may use.
		int sms_n = Integer.parseInt(rb.getString("sms_max_number"));

		// One part allows 70 characters; more parts allow 63 each, e.g. 3 parts allow 189.
		if(sms_n == 1){
			if(text.length()>70){
				// An over-long text is logged and printed before the method returns false.
				Logger.log(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_LOG_LONGSMS")+text);
				System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_ERROR_LONGSMS")+text);
				return false;
			}
		}else{
			if(text.length()> ((sms_n)*63)){
				Logger.log(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_LOG_LONGSMS")+text);
				System.out.println(AttendancemanagerApplication.locale.getString("SMSGROUPNOTIFIER_ERROR_LONGSMS")+text);
				return false;
			}
		}
		return true;
	}
}
