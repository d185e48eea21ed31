/*
 * Checks the exit codes, printed output and sent messages of MailGroupReport, MailGroupNotifier,
 * SMSGroupNotifier and SMSGroupNotifierv2. Before each test, the database gets one group with
 * three students and their misses, a GreenMail server is started and the SMS record file is reset;
 * after each test, both servers are stopped. Each test starts tools through start and collects
 * them through end. It then inspects mails through GreenMail and texts through the lines of the
 * record file.
 */
package org.talrenex.amtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.talrenex.attendancemanager.DatabaseTestCase;
import org.talrenex.smsgateway.SmsGateway;

/**
 * The four command-line tools, each run as its own process (they end with System.exit) against the
 * test database, a GreenMail SMTP server on port 3125 and the SMS gateway stand-in.
 */
public class ToolsTest extends DatabaseTestCase {

	/** Every marker of the tools, for checking that each one is filled in. */
	private static final String MARKERS = "%n|%a|%b|%c|%d|%f";
	/**
	 * The file the SMS gateway writes each sent text to; it is deleted before each test, so a
	 * missing file means no SMS went out.
	 */
	private static final File RECORD = new File("target/tools-test-sms.txt");

	private GreenMail mail;
	private SmsGateway sms;

	/**
	 * Group 1 (1A, tutor Tom, tutor1@localhost), on Monday 3/10/25 in three classblocks (8-9, 9-10,
	 * 10-11): Ana one miss (8-9), Bruno three, Carla (no address, no phone) two (8-9, 9-10); Ana also
	 * misses on 3/11/25.
	 */
	@Before
	public void data() throws Exception {
		// Every miss is of type 1. The day after the main day holds one more of Ana's misses,
		// which runs on the main day alone leave out, while the period run of SMSGroupNotifierv2
		// counts it.
		sql("INSERT INTO teacher (login,password,fullname,email) VALUES ('tutor',SHA1('pw'),'Tom','tutor1@localhost')",
				"INSERT INTO term (name,start,end) VALUES ('Spring','2025-03-01','2025-03-31')",
				"INSERT INTO `group` (name,comment,teacher_idteacher) VALUES ('1A','first',2)",
				"INSERT INTO subject (name) VALUES ('Maths')",
				"INSERT INTO student (surname1,surname2,name,email,smsphone) VALUES ('Pi','Roig','Ana','ana@localhost',"
						+ "'600000001'),('Sol','Mar','Bruno','bruno@localhost','600000002'),('Vidal','Puig','Carla',NULL,NULL)",
				"INSERT INTO student_has_group VALUES (1,1),(2,1),(3,1)",
				"INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,day_of_week,start,end)"
						+ " VALUES (1,2,1,1,2,'08:00','09:00'),(1,2,1,1,2,'09:00','10:00'),(1,2,1,1,2,'10:00','11:00')",
				"INSERT INTO miss (student_idstudent,classblock_idclassblock,date,type) VALUES (1,1,'2025-03-10',1),"
						+ "(2,1,'2025-03-10',1),(2,2,'2025-03-10',1),(2,3,'2025-03-10',1),(3,1,'2025-03-10',1),"
						+ "(3,2,'2025-03-10',1),(1,1,'2025-03-11',1)");
		// Bound to the port that each tool process is given by the -Dmail.smtp.port option in
		// start.
		mail = new GreenMail(new ServerSetup(3125, "127.0.0.1", "smtp"));
		mail.start();
		// The old record is removed and its path is set as a system property before
		// SmsGateway.start(), so the property is in place when the gateway starts.
		Files.deleteIfExists(RECORD.toPath());
		System.setProperty("sms-gateway.record_file", RECORD.getPath());
		sms = SmsGateway.start();
	}

	@After
	public void stop() {
		// Both are stopped after every test so the next test can start them again on the same
		// port.
		mail.stop();
		sms.stop();
	}

	/** A finished run of a tool: its exit code and its merged output. */
	private static class Run {
		int code;
		String out;
	}

	/** Starts the tool with the arguments, as from a shell, on this test's classpath. */
	private static Process start(String tool, String... args) throws Exception {
		// Uses the same Java installation and classpath as the test, sets the SMTP port for the
		// child, and prefixes the tool's simple name with the package.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dmail.smtp.port=3125", "org.talrenex.amtools." + tool));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so Run.out holds both and failures show
		// up in assertion messages.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	private static Run end(Process p) throws Exception {
		Run r = new Run();
		// The output is read to its end before waitFor, so a tool that prints a lot cannot block
		// on a full pipe while the test waits for it.
		r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		r.code = p.waitFor();
		return r;
	}

	private static Run run(String tool, String... args) throws Exception {
		return end(start(tool, args));
	}

	/** The recorded SMS, one "number TAB text" a line; none when nothing was sent. */
	private static List<String> texts() throws Exception {
		// A record file that was never created yields an empty list.
		return RECORD.exists() ? Files.readAllLines(RECORD.toPath()) : new ArrayList<String>();
	}

	/** The mails sent to the address, as subject and whole message (once per recipient). */
	private String mails(String address) throws Exception {
		// The subject and whole message of each mail are joined in order, so startsWith on the
		// result checks the first mail's subject.
		String all = "";
		for (MimeMessage m : mail.getReceivedMessagesForDomain(address)) {
			all += m.getSubject() + "\n" + GreenMailUtil.getWholeMessage(m) + "\n";
		}
		return all;
	}

	@Test
	public void mailGroupReportMailsThePdfToTheTutorOrTheGivenAddress() throws Exception {
		// The run with only the sixth argument mails the group's tutor, and the run with an extra
		// address mails that address instead; each receives exactly one mail with the PDF
		// attachment.
		Run tutor = run("MailGroupReport", "1", "3/1/25", "3/31/25", "Report 1A", "Attached", "3");
		Run other = run("MailGroupReport", "1", "3/1/25", "3/31/25", "Report 1A", "Attached", "1", "head@localhost");
		assertEquals(tutor.out, 0, tutor.code);
		assertEquals(other.out, 0, other.code);
		for (String to : new String[] {"tutor1@localhost", "head@localhost"}) {
			MimeMessage[] got = mail.getReceivedMessagesForDomain(to);
			assertEquals(1, got.length);
			String whole = GreenMailUtil.getWholeMessage(got[0]);
			assertTrue(whole, whole.contains("filename=Report_1.pdf") && whole.contains("JVBERi0")); // base64 "%PDF-"
		}
	}

	@Test
	public void mailGroupNotifierMailsEachStudentWithFaultsSingularOrPlural() throws Exception {
		// Arguments are group, type, date, subject, plural text and singular text. Ana's single
		// fault takes the singular text and Bruno's three take the plural one. MARKERS between
		// bars shows each marker's value in order: first name, first surname, second surname, full
		// name, date and fault count.
		Run r = run("MailGroupNotifier", "1", "1", "3/10/25", "Faults %c", "many " + MARKERS, "one " + MARKERS);
		assertEquals(r.out, 1, r.code); // Carla has no address
		// Carla is reported in the output with a null address.
		assertTrue(r.out, r.out.contains("Carla Vidal Puig -- null"));
		assertTrue(mails("ana@localhost").contains("one Ana|Pi|Roig|Ana Pi Roig|3/10/25|1"));
		assertTrue(mails("bruno@localhost").contains("many Bruno|Sol|Mar|Bruno Sol Mar|3/10/25|3"));
		assertTrue(mails("bruno@localhost").startsWith("Faults Bruno Sol Mar\n"));
		assertTrue(mails("ana@localhost").contains("To: tutor@localhost, root@localhost, ana@localhost"));
		assertEquals(6, mail.getReceivedMessages().length); // two mails, each to three mailboxes
	}

	@Test
	public void smsGroupNotifierTextsEachStudentWithFaultsSingularOrPlural() throws Exception {
		// Each phone number is recorded with 34 in front, so 600000001 becomes 34600000001.
		Run r = run("SMSGroupNotifier", "1", "1", "3/10/25", "many " + MARKERS, "one " + MARKERS);
		assertEquals(r.out, 1, r.code); // Carla has no phone
		assertEquals(Arrays.asList("34600000001\tone Ana|Pi|Roig|Ana Pi Roig|3/10/25|1",
				"34600000002\tmany Bruno|Sol|Mar|Bruno Sol Mar|3/10/25|3"), texts());
	}

	@Test
	public void smsGroupNotifierv2TextsFaultsOfAPeriodOrOfTheClassblockAtATime() throws Exception {
		// Over the two-day period Ana has two faults, so she now gets the plural text with count
		// 2; %e shows the period's end and %d its start.
		Run period = run("SMSGroupNotifierv2", "-group", "1", "-type", "1", "-date", "3/10/25", "-date_end", "3/11/25",
				"-message", "many %e " + MARKERS, "-singular_message", "one %e " + MARKERS);
		assertEquals(period.out, 0, period.code);
		assertEquals(Arrays.asList("34600000001\tmany 3/11/25 Ana|Pi|Roig|Ana Pi Roig|3/10/25|2",
				"34600000002\tmany 3/11/25 Bruno|Sol|Mar|Bruno Sol Mar|3/10/25|3"), texts());
		// Cleared so the next assertion sees only the second run's texts.
		Files.delete(RECORD.toPath());
		// With -time and no end date, only the classblock running at that time counts, here the
		// second one, so Bruno has one fault and takes the singular text. This run still ends with
		// 0 although Carla has no phone.
		Run time = run("SMSGroupNotifierv2", "-group", "1", "-type", "1", "-date", "3/10/25", "-time", "09:30:00",
				"-message", "many %c", "-singular_message", "one %c %f");
		assertEquals(time.out, 0, time.code);
		assertEquals(Arrays.asList("34600000002\tone Bruno Sol Mar 1"), texts()); // only Bruno (and Carla) missed 9-10
	}

	@Test
	public void testModeSendsNothingButPrintsTheMessages() throws Exception {
		// The first two tools take --test, while SMSGroupNotifierv2 takes -test.
		Run m = run("MailGroupNotifier", "--test", "1", "1", "3/10/25", "s", "many %c", "one %c");
		Run s = run("SMSGroupNotifier", "--test", "1", "1", "3/10/25", "many %c", "one %c");
		Run v2 = run("SMSGroupNotifierv2", "-test", "-group", "1", "-type", "1", "-date", "3/10/25", "-message", "many %c");
		assertEquals(m.out, 0, m.code);
		assertTrue(m.out, m.out.contains("one Ana Pi Roig") && m.out.contains("many Bruno Sol Mar"));
		assertTrue(s.out, s.out.contains("one Ana Pi Roig") && s.out.contains("many Bruno Sol Mar"));
		// SMSGroupNotifierv2 prints the number without the 34 prefix, followed by MSG= and the
		// text.
		assertTrue(v2.out, v2.out.contains("600000001 MSG=many Ana Pi Roig"));
		assertEquals(0, mail.getReceivedMessages().length);
		assertFalse(RECORD.exists());
	}

	@Test
	public void withoutASingularTextMailStopsAndSmsUsesThePluralText() throws Exception {
		// Both runs leave out the singular text. MailGroupNotifier stops with 2 before sending any
		// mail, while SMSGroupNotifier falls back to the plural text for Ana and ends with 1
		// because of Carla.
		Run m = run("MailGroupNotifier", "1", "1", "3/10/25", "s", "many %f");
		Run s = run("SMSGroupNotifier", "1", "1", "3/10/25", "many %f");
		assertEquals(m.out, 2, m.code);
		assertEquals(0, mail.getReceivedMessages().length); // Ana, the first, has one fault
		assertEquals(s.out, 1, s.code);
		assertEquals(Arrays.asList("34600000001\tmany 1", "34600000002\tmany 3"), texts());
	}

	@Test
	public void helpAndListGroupsEndWithZero() throws Exception {
		for (String tool : new String[] {"MailGroupNotifier", "SMSGroupNotifier"}) {
			// Groups are listed as id -- name -- comment.
			Run list = run(tool, "--list-groups");
			Run help = run(tool, "--help");
			assertEquals(0, list.code);
			assertTrue(list.out, list.out.contains("1 -- 1A -- first"));
			assertEquals(0, help.code);
			// The help text shows the tool's --list-groups usage line.
			assertTrue(help.out, help.out.contains(tool + " --list-groups"));
		}
	}

	@Test
	public void badArgumentsGiveTheirExitCodes() throws Exception {
		// Codes by cause: 2 for missing text or an unknown option; 3 for a bad group; 4 for a bad
		// type (5, 0 or 9 here); 5 for a date not in month/day/year form; 6 for a bad marker such
		// as %x or %% in a notifier text, or a bad end date for v2; 7 for an unknown marker in
		// v2's message; 8 for a bad singular marker, a time such as 9:30, or a time given together
		// with an end date. MailGroupReport ends with 1 for a bad address or a sixth argument of
		// 4.
		String[][] cases = { // expected code, tool, arguments
				{"1", "MailGroupReport", "1", "3/1/25", "3/31/25", "s", "b", "1", "no address"},
				{"1", "MailGroupReport", "1", "3/1/25", "3/31/25", "s", "b", "4", "head@localhost"},
				{"2", "MailGroupNotifier", "1", "1", "3/10/25", "s"},
				{"3", "MailGroupNotifier", "x", "1", "3/10/25", "s", "t"},
				{"4", "MailGroupNotifier", "1", "5", "3/10/25", "s", "t"},
				{"5", "MailGroupNotifier", "1", "1", "2025-03-10", "s", "t"},
				{"6", "MailGroupNotifier", "1", "1", "3/10/25", "s", "50%x"},
				{"2", "SMSGroupNotifier", "1", "1", "3/10/25"},
				{"3", "SMSGroupNotifier", "x", "1", "3/10/25", "t"},
				{"4", "SMSGroupNotifier", "1", "0", "3/10/25", "t"},
				{"5", "SMSGroupNotifier", "1", "1", "2025-03-10", "t"},
				{"6", "SMSGroupNotifier", "1", "1", "3/10/25", "t", "%%"},
				{"2", "SMSGroupNotifierv2", "-group", "1", "-type", "1", "-date", "3/10/25", "-message", "t", "-bad"},
				{"3", "SMSGroupNotifierv2", "-group", "x", "-type", "1", "-date", "3/10/25", "-message", "t"},
				{"4", "SMSGroupNotifierv2", "-group", "1", "-type", "9", "-date", "3/10/25", "-message", "t"},
				{"5", "SMSGroupNotifierv2", "-group", "1", "-type", "1", "-date", "x", "-message", "t"},
				{"6", "SMSGroupNotifierv2", "-group", "1", "-type", "1", "-date", "3/10/25", "-date_end", "x", "-message", "t"},
				{"7", "SMSGroupNotifierv2", "-group", "1", "-type", "1", "-date", "3/10/25", "-message", "%x"},
				{"8", "SMSGroupNotifierv2", "-group", "1", "-type", "1", "-date", "3/10/25", "-message", "t",
						"-singular_message", "%g"},
				{"8", "SMSGroupNotifierv2", "-group", "1", "-type", "1", "-date", "3/10/25", "-message", "t", "-time", "9:30"},
				{"8", "SMSGroupNotifierv2", "-group", "1", "-type", "1", "-date", "3/10/25", "-message", "t", "-time",
						"09:30:00", "-date_end", "3/11/25"}};
		// All processes are started before any is waited for, so the cases run side by side and
		// the second loop collects them in order.
		Process[] runs = new Process[cases.length];
		for (int i = 0; i < cases.length; i++) {
			runs[i] = start(cases[i][1], Arrays.copyOfRange(cases[i], 2, cases[i].length));
		}
		for (int i = 0; i < cases.length; i++) {
			Run r = end(runs[i]);
			// The message carries the case and the tool's output.
			assertEquals(Arrays.toString(cases[i]) + "\n" + r.out, Integer.parseInt(cases[i][0]), r.code);
		}
		// None of the failing runs may send anything.
		assertEquals(0, mail.getReceivedMessages().length);
		assertFalse(RECORD.exists());
	}
}
