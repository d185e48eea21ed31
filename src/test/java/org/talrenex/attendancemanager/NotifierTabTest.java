/*
 * Drives the Notifier tab (NotifierEmailSmsLayout). search picks a group, a fault type and a date
 * period, then reads the preview texts the tab builds; the send tests go on to send them by SMS or
 * mail and read the receipts PDF. The data holds one term and one class block, with misses of
 * types 1 to 3 on chosen dates, so each test can predict which students get a preview and what it
 * counts. Each test starts with the tab opened as admin. open can log in again as another user,
 * replacing app and tab, which every helper reads. The SMS and mail servers are started only
 * inside the tests that use them and are stopped in finally blocks.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.vaadin.terminal.StreamResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;

import org.junit.Before;
import org.junit.Test;
import org.talrenex.attendancemanager.screenlayouts.NotifierEmailSmsLayout;
import org.talrenex.smsgateway.SmsGateway;

/**
 * The Notifier tab. Group 1A (tutor Tom): Ann (misses on 3/3 and 3/4, one on 3/10), Bob (excused on
 * 3/3, a miss on 2/28), Cat (delay on 3/5, miss on 3/7), Dan (miss on 3/6; no phone, no e-mail).
 * Group 2B (tutor Uma): Eve, with a miss on 3/3.
 */
public class NotifierTabTest extends DatabaseTestCase {

	/**
	 * The session and tab from the last open call; receipts reads this app's main window.
	 */
	private AttendancemanagerApplication app;
	private NotifierEmailSmsLayout tab;

	@Before
	public void data() throws Exception {
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('tom',SHA1('pw'),'Tom Tutor'),('uma',SHA1('pw'),'Uma Ulm')",
				"INSERT INTO term (name,start,end) VALUES ('Spring','2025-02-01','2025-03-31')",
				"INSERT INTO `group` (name,teacher_idteacher) VALUES ('1A',2),('2B',3)",
				"INSERT INTO student (surname1,surname2,name,email,smsphone) VALUES ('Alpha','Avery','Ann','ann@x.org','611'),"
						+ "('Brown','Bell','Bob','bob@x.org','622'),('Coll','Cruz','Cat','cat@x.org','633'),('Dunn','Dahl','Dan',NULL,NULL),"
						+ "('Eton','Eck','Eve','eve@x.org','655')",
				"INSERT INTO student_has_group VALUES (1,1),(2,1),(3,1),(4,1),(5,2)",
				"INSERT INTO subject (name) VALUES ('Maths')",
				"INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,day_of_week,start,end)"
						+ " VALUES (1,2,1,1,2,'09:00','10:00')",
				"INSERT INTO miss (student_idstudent,classblock_idclassblock,date,type) VALUES (1,1,'2025-03-03',1),(1,1,'2025-03-04',1),"
						+ "(1,1,'2025-03-10',1),(2,1,'2025-03-03',2),(2,1,'2025-02-28',1),(3,1,'2025-03-05',3),(3,1,'2025-03-07',1),"
						+ "(4,1,'2025-03-06',1),(5,1,'2025-03-03',1)");
		open("admin");
	}

	private void open(String login) {
		// Only admin has a different password; every other inserted teacher uses pw.
		app = login(login, login.equals("admin") ? "admin" : "pw");
		tab = all(app.getMainWindow(), NotifierEmailSmsLayout.class).get(0);
	}

	private AbstractSelect groups() {
		return field(tab, AbstractSelect.class, locale.getString("GROUPMANAGERLAYOUT_GROUPSPANEL_CAPTION"));
	}

	private Table previews() {
		// The previews sit in the messagesmisspanel's componentstable, and each row's message
		// property holds a component, not text.
		return member(member(tab, "messagesmisspanel"), "componentstable");
	}

	/** Chooses group, fault type and period, and returns the preview texts. */
	private List<String> search(String group, int type, String start, String end) throws Exception {
		AbstractSelect groups = groups();
		for (Object id : groups.getItemIds()) {
			// Matched by caption; an unknown group name selects nothing and leaves the previous
			// choice without failing.
			if (group.equals(groups.getItemCaption(id))) {
				groups.setValue(id);
			}
		}
		// In the asserted texts, type 1 gives "missed", 2 gives "excused miss(es)" and 3 gives
		// "was late"; type 4 gives no previews with this data.
		field(tab, AbstractSelect.class, locale.getString("MESSAGELAYOUT_OPTIONSCOMBOBOX_CAPTION")).setValue(type);
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
		field(tab, PopupDateField.class, locale.getString("NOTIFIEREMAILSMS_STARTDATE_CAPTION")).setValue(ymd.parse(start));
		field(tab, PopupDateField.class, locale.getString("NOTIFIEREMAILSMS_ENDDATE_CAPTION")).setValue(ymd.parse(end));
		Table previews = previews();
		List<String> texts = new ArrayList<String>();
		for (Object id : previews.getItemIds()) {
			// Each preview component has a bodytextfield whose value is the text that would be
			// sent.
			TextField body = member(previews.getItem(id).getItemProperty("message").getValue(), "bodytextfield");
			texts.add((String) body.getValue());
		}
		return texts;
	}

	/** The text of the receipts PDF that the last send opened. */
	private String receipts() throws Exception {
		List<?> opened = member(app.getMainWindow(), "openList");
		assertEquals(1, opened.size());
		StreamResource pdf = member(opened.get(0), "resource");
		assertTrue(pdf.getFilename().endsWith(".pdf"));
		// Only the first page is read; the filename only has to end in .pdf.
		return PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getStreamSource().getStream()), 1);
	}

	/**
	 * For 3/3 to 3/7, Ann has misses on 3/3 and 3/4 (3/10 is outside), giving 2. Cat has one miss
	 * on 3/7; her 3/5 delay is type 3 and is not counted. Dates print as day/month/year.
	 */
	private static final String ANN = "Ann Alpha missed 2 class(es) from 03/03/2025 to 07/03/2025.",
			CAT = "Cat Coll missed 1 class(es) from 03/03/2025 to 07/03/2025.";

	@Test
	public void sendsSmsToStudentsWithMissesInThePeriod() throws Exception {
		// Bob is absent because his 3/3 fault is excused and his 2/28 miss is outside the period.
		// Dan gets a preview even without phone or e-mail.
		assertEquals(Arrays.asList(ANN, CAT, "Dan Dunn missed 1 class(es) from 03/03/2025 to 07/03/2025."),
				search("1A", 1, "2025-03-03", "2025-03-07"));
		// Dan has no phone: the user ticks "Do not send" on his preview
		CheckBox skip = member(previews().getItem(2).getItemProperty("message").getValue(), "sendcheckbox");
		skip.setValue(true);
		File record = new File("target/notifier-sms.txt");
		record.delete();
		// Set just before start so the gateway started here writes to this file, which was deleted
		// first so it holds only this send.
		System.setProperty("sms-gateway.record_file", record.getPath());
		SmsGateway gateway = SmsGateway.start();
		try {
			button(tab, locale.getString("NOTIFIEREMAILSMS_BUTTON_SENDSMS_CAPTION_PREVIEWPANEL")).click();
		} finally {
			// Stopped even when the click throws, so another test can start a gateway again.
			gateway.stop();
		}
		// Dan was skipped, so only two lines are written, in preview order, each number with 34 in
		// front.
		assertEquals(Arrays.asList("34611\t" + ANN, "34633\t" + CAT), Files.readAllLines(record.toPath(), StandardCharsets.UTF_8));
		String pdf = receipts();
		// A preview ticked "Do not send" is not counted as attempted, so attempted is 2, not 3.
		assertTrue(pdf, pdf.contains("Messages attempted: 2") && pdf.contains("Delivered: 2") && pdf.contains("611")
				&& pdf.contains("633"));
	}

	@Test
	public void mailsStudentsWithMissesInThePeriodAndReceiptsTheOneWithoutAddress() throws Exception {
		// Same search as above, but Dan's preview is left to send this time.
		search("1A", 1, "2025-03-03", "2025-03-07");
		// The tab must mail to this host and port for the messages to be caught.
		GreenMail mail = new GreenMail(new ServerSetup(3125, "127.0.0.1", "smtp"));
		mail.start();
		List<String> got = new ArrayList<String>();
		try {
			button(tab, locale.getString("NOTIFIEREMAILSMS_BUTTON_SENDMAIL_CAPTION_PREVIEWPANEL")).click();
			for (Message m : mail.getReceivedMessages()) {
				got.add(m.getAllRecipients()[0] + " " + m.getSubject() + " " + GreenMailUtil.getBody(m));
			}
		} finally {
			mail.stop();
		}
		// Dan has no e-mail, so only two messages arrive.
		assertEquals(2, got.size());
		assertTrue(got.get(0), got.get(0).startsWith("ann@x.org Attendance notice") && got.get(0).contains(ANN));
		assertTrue(got.get(1), got.get(1).startsWith("cat@x.org Attendance notice") && got.get(1).contains(CAT));
		String pdf = receipts();
		// Dan still counts as attempted and not delivered: 3 attempted, 2 delivered, 1 not
		// delivered.
		assertTrue(pdf, pdf.contains("Messages attempted: 3") && pdf.contains("Delivered: 2") && pdf.contains("Not delivered: 1")
				&& pdf.contains("ann@x.org") && pdf.contains("cat@x.org"));
	}

	@Test
	public void previewsFollowTypeAndPeriod() throws Exception {
		// Type 2 within 3/3 to 3/7 finds only Bob's excused fault on 3/3.
		assertEquals(Arrays.asList("Bob Brown has 1 excused miss(es) from 03/03/2025 to 07/03/2025."),
				search("1A", 2, "2025-03-03", "2025-03-07"));
		assertEquals(Arrays.asList("Cat Coll was late 1 time(s) from 03/03/2025 to 07/03/2025."),
				search("1A", 3, "2025-03-03", "2025-03-07"));
		// No fault has type 4, so there are no previews and the SMS send button is disabled.
		assertEquals(Arrays.asList(), search("1A", 4, "2025-03-03", "2025-03-07"));
		assertFalse(button(tab, locale.getString("NOTIFIEREMAILSMS_BUTTON_SENDSMS_CAPTION_PREVIEWPANEL")).isEnabled());
		// one day takes the single-day text; the period's ends count
		assertEquals(Arrays.asList("Ann Alpha missed 1 class(es) on 03/03/2025."), search("1A", 1, "2025-03-03", "2025-03-03"));
		// Both ends count. Ann has 3 misses (3/3, 3/4, 3/10), Bob 1 (2/28), Cat 1 (3/7) and Dan 1
		// (3/6).
		assertEquals(Arrays.asList("Ann Alpha missed 3 class(es) from 28/02/2025 to 10/03/2025.",
				"Bob Brown missed 1 class(es) from 28/02/2025 to 10/03/2025.",
				"Cat Coll missed 1 class(es) from 28/02/2025 to 10/03/2025.",
				"Dan Dunn missed 1 class(es) from 28/02/2025 to 10/03/2025."), search("1A", 1, "2025-02-28", "2025-03-10"));
		// Eve's miss is recorded on the class block of group 1A, yet the test expects it under 2B,
		// the group she belongs to.
		assertEquals(Arrays.asList("Eve Eton missed 1 class(es) from 28/02/2025 to 10/03/2025."), search("2B", 1, "2025-02-28", "2025-03-10"));
	}

	@Test
	public void tutorChoosesOnlyAmongOwnGroups() throws Exception {
		assertEquals(Arrays.asList("1A", "2B"), captions());
		open("uma");
		// After logging in as uma, the test expects her own group 2B to be the only one offered.
		assertEquals(Arrays.asList("2B"), captions());
		assertEquals(Arrays.asList("Eve Eton missed 1 class(es) from 03/03/2025 to 07/03/2025."),
				search("2B", 1, "2025-03-03", "2025-03-07"));
	}

	private List<String> captions() {
		List<String> names = new ArrayList<String>();
		for (Object id : groups().getItemIds()) {
			// groups() finds the selector again on each pass, so this list always comes from the
			// current tab.
			names.add(groups().getItemCaption(id));
		}
		return names;
	}
}
