package org.talrenex.amtools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Logger;
import org.talrenex.attendancemanager.core.SMS;

/**
 * SMSGroupNotifier
 * 
 * Command line tool to send SMS to students with faults of a given type on a
 * given date or period.
 * 
 * Parameters: - The <code>--group</code> parameter specifies the group to
 * which we make the report
 * 
 * @see Group
 * - The <code>--type</code> parameter indicates the type of the report
 *      element. It is an integer between 1 and 4. And it is interpreted as
 *      follows:
 *      <ol>
 *      <li>Faults type A</li>
 *      <li>Faults type B</li>
 *      <li>Faults type C</li>
 *      <li>Faults type D</li>
 *      </ol>
 * - The <code>--date</code> parameter indicates the day. - The
 *      <code>--message</code> parameter contains the message with or without
 *      the student information. Following (meta)parameters are interpreted as
 *      follows :
 *      <ol>
 *      <li>%n is the name of the student</li>
 *      <li>%a is the first surname of the student</li>
 *      <li>%b is the second surname of the student</li>
 *      <li>%c is the whole name of the student: name, first surname and second
 *      surname</li>
 *      <li>%d is the date given in <code>--date</code> parameter</li>
 *      <li>%e is the date given in date_end</li>
 *      <li>%f is the miss count of the student</li>
 *      </ol>
 *      </p>
 *      The <code>--test</code> parameter is only for testing.</p>
 * 
 */

public class SMSGroupNotifierv2 {

	private DatabaseStorage db = new DatabaseStorage();
	private AttendancemanagerApplication app = new AttendancemanagerApplication();
	/**
	 * The bundle is loaded when the object is built. Its "locale" key fixes the short date format
	 * used both to parse --date and --date_end and to print %d and %e.
	 */
	private ResourceBundle rb = ResourceBundle
			.getBundle("AttendanceManager");
	private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
			new Locale(rb.getString("locale")));
	private SMS sms = new SMS();
	private Options options = new Options();
	private ResultSet resultset;
	private int missCount;
	private String smsphone;

	private int test = 0;
	private int group;
	private int type;
	private Date date;
	private Date date_end = null;
	private String message;
	private String singular_message = null;

	private Time time = null;

	public static void main(String[] args) {
		SMSGroupNotifierv2 app = new SMSGroupNotifierv2();

		// Parsing command line
		app.checkParameters(args);

		try {
			app.doit();
		} catch (SQLException e) {

			e.printStackTrace();
			System.exit(10);
		}

	}

	public void checkParameters(String[] args) {

		// Creating options

		options.addOption(
				"test",
				false,
				AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_OPTIONS_TEST"));
		options.addOption("singular_message", true,
				AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_OPTIONS_SINGULARMESSAGE"));
		options.addOption(
				"time",
				true,
				AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_OPTIONS_TIME")
						+ " "
						+ new Time(System.currentTimeMillis()));
		options.addOption("date_end", true, AttendancemanagerApplication.locale
				.getString("SMSGROUPNOTIFIER_OPTIONS_DATEEND"));

		// OptionBuilder keeps static state between calls. Each withArgName/hasArg/withDescription
		// sequence must end in create() before the next option is started.
		OptionBuilder.withArgName("group");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription(AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_OPTIONS_GROUP"));
		Option group = OptionBuilder.create("group");
		group.setRequired(true);
		options.addOption(group);

		OptionBuilder.withArgName("type");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription(AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_OPTIONS_TYPE"));
		Option type = OptionBuilder.create("type");
		type.setRequired(true);
		options.addOption(type);

		OptionBuilder.withArgName("date");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(AttendancemanagerApplication.locale
				.getString("SMSGROUPNOTIFIER_OPTIONS_DATE") + " " + df.format(new Date()));
		Option date = OptionBuilder.create("date");
		date.setRequired(true);
		options.addOption(date);

		OptionBuilder.withArgName("message");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription(AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_OPTIONS_MESSAGE"));
		Option message = OptionBuilder.create("message");
		message.setRequired(true);
		options.addOption(message);

		// Parsing command line
		CommandLineParser parser = new GnuParser();
		CommandLine cmd = null;

		// A parse error, including a missing required option, lists the groups so the user can
		// pick a valid id, then exits with status 2. System.exit does not return, so cmd is
		// non-null below.
		try {
			cmd = parser.parse(options, args);
		} catch (Exception e) {
			printGroups();
			printUsage();
			System.exit(2);
		}

		if (cmd.hasOption("test"))
			test = 1;

		try {
			this.group = Integer.parseInt(cmd.getOptionValue("group"));
		} catch (Exception e) {
			printUsage(AttendancemanagerApplication.locale
					.getString("SMSGROUPNOTIFIER_ERROR_IDGROUP"));
			System.exit(3);
		}
		try {
			this.type = Integer.parseInt(cmd.getOptionValue("type"));
			// Values outside 1..4 are sent to the same catch as a non-numeric value, giving exit
			// status 4.
			if (this.type < 1 || this.type > 4)
				throw new Exception();
		} catch (Exception e) {
			printUsage(AttendancemanagerApplication.locale
					.getString("SMSGROUPNOTIFIER_ERROR_MISS"));
			System.exit(4);
		}

		try {
			this.date = df.parse(cmd.getOptionValue("date"));
		} catch (ParseException e) {

			printUsage(AttendancemanagerApplication.locale
					.getString("SMSGROUPNOTIFIER_ERROR_DATE")+df.format(new Date()));
			System.exit(5);
		}

		try {
			// Without date_end the period collapses to the single day given in --date, which is
			// also what %e prints.
			if (cmd.hasOption("date_end"))
				this.date_end = df.parse(cmd.getOptionValue("date_end"));
			else
				this.date_end = this.date;
		} catch (Exception e) {

			printUsage(AttendancemanagerApplication.locale
					.getString("SMSGROUPNOTIFIER_ERROR_DATE")+df.format(new Date()));
			System.exit(6);
		}

		this.message = cmd.getOptionValue("message");
		if (!checkSmsText(this.message)) {
			printUsage(AttendancemanagerApplication.locale
					.getString("SMSGROUPNOTIFIER_ERROR_SMS"));
			System.exit(7);
		}
		if (cmd.hasOption("singular_message")) {
			this.singular_message = cmd.getOptionValue("singular_message");
			if (!checkSmsText(singular_message)) {
				printUsage(AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_ERROR_SMS"));
				System.exit(8);
			}
		}
		if (cmd.hasOption("time")) {
			// --time and --date_end are mutually exclusive. When a time is given, only the start
			// date is used for the query. Exit status 8 is shared with the singular message and
			// time errors.
			if (cmd.hasOption("date_end")) {
				printUsage(AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_ERROR_TIMEDATEEND"));
				System.exit(8);

			}
			try {
				// Time.valueOf only accepts hh:mm:ss and throws IllegalArgumentException
				// otherwise.
				this.time = Time.valueOf(cmd.getOptionValue("time"));
			} catch (Exception e) {
				printUsage(AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_ERROR_TIME")
						+ " "
						+ new Time(System.currentTimeMillis()));
				System.exit(8);
			}
		}

	}

	/**
	 * This method execute the main part of the SMGroupNotifier app, using the
	 * parameters read in checkParameters
	 * 
	 * 
	 * @throws SQLException
	 */
	public void doit() throws SQLException {
		// A time selects the report overload that takes a date and a time. Otherwise the date
		// range overload is used.
		if (time != null)
			resultset = db.studentReport5(group, type, date, time);
		else
			resultset = db.studentReport5(group, type, date,date_end);
		String msg;

		while (resultset.next()) {
			int c = resultset.getInt("misscount");
			// Only when a singular message was given and the count is exactly 1 is the singular
			// text used. Every other count, including 0, falls back to the general message.
			if (singular_message != null && c == 1)
				msg = replace(singular_message);
			else
				msg = replace(message);

			// missCount and smsphone are set as a side effect of replace() in the line above, so
			// this check must come after the message is built. Rows with a count of 0 or less are
			// skipped without any output.
			if (missCount > 0) {

				if (!checkLengthSmsText(msg)) {
					System.err
							.println("SMS No enviado. Longitud excesiva. MSG="
									+ msg);
					continue;
				}

				if (smsphone == null) {
					System.err
							.println("SMS No enviado. Tel\u00e9fono nulo. MSG="
									+ msg);
					continue;
				}

				// Test mode only prints the number and message; sendSMS is never called.
				if (test == 1) {
					System.err.println("Modo TEST. N\u00famero: " + smsphone
							+ " MSG=" + msg);

				} else if (sms.sendSMS(smsphone, msg)) {
					System.out.println("SMS enviado. N\u00famero: " + smsphone
							+ " MSG=" + msg);

				} else {
					System.err
							.println("SMS No enviado. Error en el env\u00edo. N\u00famero: "
									+ smsphone + " MSG=" + msg);

				}
			}
		}
	}

	/**
	 * Checks that every % in the text is followed by one of the supported
	 * (meta)parameters n, a, b, c, d, e or f.
	 * 
	 * @param text
	 * @return true if the text is valid
	 */
	public boolean checkSmsText(String text) {
		// aux holds "%" right after a percent sign. After a valid letter it becomes "%n", "%a" and
		// so on, which no longer equals "%", so the next '%' starts a fresh check. For example
		// "Hola %n, %f" and "50%" are accepted, while "%x" and "%%" are rejected. A '%' at the
		// very end is accepted.
		String aux = "";

		for (int i = 0; i < text.length(); i++) {

			if (aux.compareTo("%") == 0) {
				if (text.charAt(i) == 'n' || text.charAt(i) == 'a'
						|| text.charAt(i) == 'b' || text.charAt(i) == 'c'
						|| text.charAt(i) == 'd' || text.charAt(i) == 'e'
						|| text.charAt(i) == 'f') {
					aux += text.charAt(i);
				} else {
					return false;
				}

			} else {
				if (text.charAt(i) == '%') {
					aux = "%";
				}

			}

		}

		return true;
	}

	/**
	 * Checks that the text fits in the configured maximum number of SMS.
	 * 
	 * @param text
	 * @return true if the text is not too long
	 */
	public boolean checkLengthSmsText(String text) {
		// The limit is read from the bundle on every call. A value that is not an integer throws
		// NumberFormatException here.
		int sms_n = Integer.parseInt(rb.getString("sms_max_number"));

		// A single SMS allows 70 characters. Several allow 63 each, so a value of 3 gives 189. A
		// value of 0 or less rejects every non-empty text.
		if (sms_n == 1) {
			if (text.length() > 70) {
				Logger.log(AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_LOG_LONGSMS") + text);
				System.out
						.println(AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_ERROR_LONGSMS")
								+ text);
				return false;

			}
		} else {
			if (text.length() > 63 * sms_n) {
				Logger.log(AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_LOG_LONGSMS") + text);
				System.out
						.println(AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_ERROR_LONGSMS")
								+ text);
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		return "SMSGroupNotifierv2 [db=" + db + ", app=" + app + ", rb=" + rb
				+ ", df=" + df + ", test=" + test + ", group=" + group
				+ ", type=" + type + ", date=" + date + ", date_end="
				+ date_end + ", message=" + message + ", singular_message="
				+ singular_message + ", time=" + time + ", sms=" + sms + "]";
	}

	/**
	 * This method print in the console all groups present in the database
	 * 
	 */
	public void printGroups() {
		Collection<Group> grupos = db.allGroups();
		System.out.println(AttendancemanagerApplication.locale
				.getString("SMSGROUPNOTIFIER_GROUPINFO"));
		for (Group gr : grupos)
			System.out.println(gr.getID() + " -- " + gr.getName() + " -- "
					+ gr.getComment());

	}

	/**
	 * This method show the user the usage of the SMSGroupNotifier CLI program
	 * 
	 */
	public void printUsage() {
		printUsage(null);
	}

	/**
	 * This method show the user the usage of the SMSGroupNotifier CLI program
	 * and show the user an error
	 * 
	 * @param err
	 *            error text to print to the user
	 */
	public void printUsage(String err) {
		if (err != null) {
			// Errors and the instructions from printHelp go to standard error, while the option
			// table goes to standard output.
			System.err.println("\n" + err + "\n");
		}
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("SMSGroupNotifier", options, true);
		System.out.println();
		printHelp();
	}

	/**
	 * This method show the user a brief explanation to use the SMSGroupNotifier
	 * 
	 */
	public void printHelp() {

		System.err
				.println(AttendancemanagerApplication.locale
						.getString("SMSGROUPNOTIFIER_HELP_INSTRUCTIONS")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_OPTIONAL")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_TEST")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_LISTGROUP")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_DATE")
						+ df.format(new Date())
						+ "\n\n"
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_TYPESOFFAULTSA")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_TYPESOFFAULTSB")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_PARAMETERS")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSN")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSA")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSB")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSC")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSD")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_PARAMETERSF")
						+ AttendancemanagerApplication.locale
								.getString("SMSGROUPNOTIFIER_HELP_EXAMPLE"));

	}

	public String replace(String s) {

		String result = null;
		try {
			missCount = resultset.getInt("misscount");
			smsphone = resultset.getString("student.smsphone");
			// String.replace substitutes every occurrence of each placeholder. %c joins name,
			// first surname and second surname with single spaces.
			result = s
					.replace("%n", resultset.getString("student.name"))
					.replace("%a", resultset.getString("student.surname1"))
					.replace("%b", resultset.getString("student.surname2"))
					.replace(
							"%c",
							resultset.getString("student.name") + " "
									+ resultset.getString("student.surname1")
									+ " "
									+ resultset.getString("student.surname2"))
					.replace("%d", df.format(date))
					.replace("%e", df.format(date_end))
					.replace("%f", missCount + "");
		} catch (SQLException e) {
			e.printStackTrace();
			// Any column read failure ends the program with exit status 10.
			System.exit(10);
		}

		return result;
	}
}
