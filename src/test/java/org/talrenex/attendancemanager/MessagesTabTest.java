/*
 * Drives the Messages screen (CommunicationLayout) against two local servers and checks what
 * reached them, plus the receipts PDF the screen opens. SMS goes to an SmsGateway that writes one
 * line per message to a record file, and mail goes to a GreenMail SMTP server. Both servers start
 * once for the class. Before each test the record file and the mailboxes are emptied and the same
 * small school is inserted, so every test starts from the same rows. listedWithPriority builds the
 * shared state for the two send tests: group 1A is listed and one contact is ticked as priority,
 * which decides who besides the students is written to.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.vaadin.terminal.StreamResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talrenex.attendancemanager.core.HasGetID;
import org.talrenex.attendancemanager.core.SMS;
import org.talrenex.attendancemanager.screenlayouts.CommunicationLayout;
import org.talrenex.smsgateway.SmsGateway;

public class MessagesTabTest extends DatabaseTestCase {

	/**
	 * The gateway writes each SMS here as number, tab and text, and reading the file back is how
	 * the SMS test sees what was sent.
	 */
	private static final File RECORD = new File("target/messages-tab-sms.txt");
	private static SmsGateway gateway;
	private static GreenMail greenMail;

	@BeforeClass
	public static void servers() throws Exception {
		// Set before SmsGateway.start(), since the gateway is started once for the whole class and
		// every SMS test expects it to write to RECORD.
		System.setProperty("sms-gateway.record_file", RECORD.getPath());
		gateway = SmsGateway.start();
		// The screen must mail to this host and port for getReceivedMessages to see anything;
		// every test in the class shares this one server.
		greenMail = new GreenMail(new ServerSetup(3125, "127.0.0.1", "smtp"));
		greenMail.start();
	}

	@AfterClass
	public static void stopServers() {
		gateway.stop();
		greenMail.stop();
	}

	@Before
	public void data() throws Exception {
		// Emptied before each test so a send test reads only its own lines and messages, not those
		// of a previous test.
		Files.deleteIfExists(RECORD.toPath());
		greenMail.purgeEmailFromAllMailboxes();
		// Biel has neither phone nor e-mail; Carla is also in 1B and has two contacts, neither priority yet
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('tut',SHA1('pw'),'Tu Tor')",
				"INSERT INTO `group` (name,teacher_idteacher) VALUES ('1A',2),('1B',NULL)",
				"INSERT INTO student (surname1,surname2,name,email,smsphone) VALUES ('Alba','Ruiz','Ana','ana@s.test','600000001'),"
						+ "('Bosch','Vidal','Biel',NULL,NULL),('Coll','Mas','Carla','carla@s.test','600000003'),"
						+ "('Dalt','Pons','Dani','dani@s.test','600000004')",
				"INSERT INTO student_has_group VALUES (1,1),(2,1),(3,1),(3,2),(4,2)",
				"INSERT INTO contact (student_idstudent,name,address,smsphone,parent) VALUES "
						+ "(3,'Pere','pere@s.test','611111111','father'),(3,'Marta','marta@s.test','622222222','mother')");
	}

	/**
	 * Logs in with these credentials and returns the first CommunicationLayout found under the
	 * main window; the user must have such a screen or get(0) fails.
	 */
	private static CommunicationLayout screen(String login, String password) {
		return all(login(login, password).getMainWindow(), CommunicationLayout.class).get(0);
	}

	/** The ids of the items (students, groups or contacts) of a table or combo, sorted, repeats kept. */
	private static List<Integer> ids(AbstractSelect select) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object id : select.getItemIds()) {
			// Table and combo items are objects with an ID (HasGetID) or plain Integer ids; any
			// other item type fails the cast. Sorting makes the order of adding irrelevant, and
			// keeping repeats lets a student listed twice show up as a duplicate.
			ids.add(id instanceof HasGetID ? ((HasGetID) id).getID() : (Integer) id);
		}
		Collections.sort(ids);
		return ids;
	}

	/** Selects the item with that id in a combo (a single item in a table). */
	private static void select(AbstractSelect select, int id) {
		for (Object item : select.getItemIds()) {
			if (((HasGetID) item).getID() == id) {
				// A multi-select Table takes a set as its value, while a combo takes the item
				// itself.
				select.setValue(select instanceof Table ? Collections.singleton(item) : item);
				return;
			}
		}
		// An id that is not offered fails the test here, instead of silently keeping the previous
		// selection.
		throw new AssertionError("no item " + id);
	}

	private static void addGroup(CommunicationLayout screen, int id) {
		// The group must be in the combo first, otherwise select throws before the add button is
		// clicked.
		select(field(screen, ComboBox.class, locale.getString("COMMUNICATIONLAYOUT_SELECTGROUP_CAPTION")), id);
		button(screen, locale.getString("COMMUNICATIONLAYOUT_ADDGROUP_CAPTION")).click();
	}

	/** Admin's Messages tab with group 1A listed and Carla's contact Pere ticked as priority. */
	private static CommunicationLayout listedWithPriority() {
		CommunicationLayout screen = screen("admin", "admin");
		addGroup(screen, 1);
		Table students = member(screen, "destinationTable");
		// Selecting Carla (id 3) fills the contacts table with her two contacts, Pere (1) and
		// Marta (2).
		select(students, 3);
		Table contacts = member(screen, "studentContactsTable");
		assertEquals(Arrays.asList(1, 2), ids(contacts));
		// The priority column holds a CheckBox component. Calling changeVariables with state=true
		// sends the tick as a client request would, so the box's listeners run.
		CheckBox priority = (CheckBox) contacts.getItem(1).getItemProperty("priority").getValue();
		priority.changeVariables(priority, Collections.<String, Object>singletonMap("state", true));
		return screen;
	}

	/** The lines of the receipts PDF the screen last opened in its window. */
	private static List<String> receipts(CommunicationLayout screen) throws Exception {
		// openList holds what the window was asked to open; exactly one entry means the send
		// opened the receipts once.
		List<?> opened = member(screen.getWindow(), "openList");
		assertEquals(1, opened.size());
		StreamResource pdf = member(opened.get(0), "resource");
		assertEquals("application/pdf", pdf.getMIMEType());
		PdfReader reader = new PdfReader(pdf.getStream().getStream());
		// Only page 1 is read, so receipts running past one page would lose lines here.
		List<String> lines = Arrays.asList(PdfTextExtractor.getTextFromPage(reader, 1).split("\n"));
		reader.close();
		return lines;
	}

	/** Asserts the totals and one receipt line per address, with its status. */
	private static void assertReceipts(List<String> lines, String text, String[] sent, String... failed) {
		// Each total is its label text followed directly by the count, and tried is sent plus
		// failed. In the SMS test there are 3 sent and 1 failed, giving tried 4, delivered 3 and
		// not delivered 1.
		assertTrue(lines.toString(), lines.contains(locale.getString("CREATEPDF_SMSLIST_TRIED") + (sent.length + failed.length)));
		assertTrue(lines.contains(locale.getString("CREATEPDF_SMSLIST_DELIVERED") + sent.length));
		assertTrue(lines.contains(locale.getString("CREATEPDF_SMSLIST_NOTDELIVERED") + failed.length));
		List<String> rows = new ArrayList<String>();
		for (String line : lines) {
			if (line.endsWith(" " + text)) {
				// Rows are picked by ending in the message text. The first two space-free tokens
				// and the text are cut off, leaving "address status", for example "600000001"
				// followed by the yes word.
				rows.add(line.replaceFirst("^\\S+ \\S+ ", "").replace(" " + text, "").trim());
			}
		}
		List<String> expected = new ArrayList<String>();
		for (String address : sent) {
			// trim turns an empty address into just the status word, which is how the row for
			// Biel, who has no phone or mail, is matched.
			expected.add((address + " " + locale.getString("CREATEPDF_SMSLIST_YES")).trim());
		}
		for (String address : failed) {
			expected.add((address + " " + locale.getString("CREATEPDF_SMSLIST_NO")).trim());
		}
		// Both lists are sorted, so the order of rows in the PDF does not matter.
		Collections.sort(rows);
		Collections.sort(expected);
		assertEquals(expected, rows);
	}

	@Test
	public void smsReachesListedStudentsAndPriorityContacts() throws Exception {
		CommunicationLayout screen = listedWithPriority();
		// The caption is the key text followed by SMS.MAX_LENGTH, and the next assertion pins that
		// length to 70.
		TextField text = field(screen, TextField.class,
				locale.getString("COMMUNICATIONLAYOUT_SMSTEXTFIELD_CAPTION") + new SMS().MAX_LENGTH);
		assertEquals(70, text.getMaxLength());
		text.setValue("No class tomorrow");
		button(screen, locale.getString("COMMUNICATIONLAYOUT_SENDSMS_CAPTION")).click();

		// Each record line is the number with 34 put in front, a tab, then the text. Ana and Carla
		// are in 1A and have phones, and Pere is ticked as priority. Marta is not priority, Biel
		// has no phone and Dani is only in 1B, so none of them appears.
		assertEquals(new HashSet<String>(Arrays.asList("34600000001\tNo class tomorrow", "34600000003\tNo class tomorrow",
				"34611111111\tNo class tomorrow")), new HashSet<String>(Files.readAllLines(RECORD.toPath())));
		// Biel is still counted: tried and failed with an empty address.
		assertReceipts(receipts(screen), "No class tomorrow", new String[] { "600000001", "600000003", "611111111" }, ""); // "": Biel
	}

	@Test
	public void mailReachesListedStudentsAndPriorityContacts() throws Exception {
		CommunicationLayout screen = listedWithPriority();
		field(screen, TextField.class, locale.getString("COMMUNICATIONLAYOUT_MAILSUBJECT_CAPTION")).setValue("Trip");
		field(screen, TextField.class, locale.getString("COMMUNICATIONLAYOUT_MAILBODY_CAPTION")).setValue("Bring lunch: pa amb tomàquet");
		button(screen, locale.getString("COMMUNICATIONLAYOUT_SENDMAIL_CAPTION")).click();

		Set<String> to = new HashSet<String>();
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			assertEquals("Trip", m.getSubject());
			// The body is read from the first part of the multipart message; the accented word
			// checks that the text survives mail encoding.
			assertEquals("Bring lunch: pa amb tomàquet", ((Multipart) m.getContent()).getBodyPart(0).getContent());
			to.add(m.getRecipients(Message.RecipientType.TO)[0].toString());
		}
		assertEquals(new HashSet<String>(Arrays.asList("ana@s.test", "carla@s.test", "pere@s.test")), to);
		// Counting messages separately catches two mails to one address, which the set above would
		// hide.
		assertEquals(3, greenMail.getReceivedMessages().length);
		assertReceipts(receipts(screen), "Bring lunch: pa amb tomàquet", new String[] { "ana@s.test", "carla@s.test", "pere@s.test" }, "");
	}

	@Test
	public void studentListedOnceRemovedAndCleared() {
		CommunicationLayout screen = screen("admin", "admin");
		Table students = member(screen, "destinationTable");
		// Carla (id 3) is in both 1A and 1B and is then added by hand as well, yet the list must
		// hold her only once.
		addGroup(screen, 1);
		addGroup(screen, 2);
		ComboBox byHand = field(screen, ComboBox.class, locale.getString("COMMUNICATIONLAYOUT_SELECTSTUDENT_CAPTION"));
		select(byHand, 3);
		button(screen, locale.getString("COMMUNICATIONLAYOUT_ADDSTUDENT_CAPTION")).click();
		assertEquals(Arrays.asList(1, 2, 3, 4), ids(students));

		select(students, 3);
		assertEquals(2, ((Table) member(screen, "studentContactsTable")).size());
		button(screen, locale.getString("COMMUNICATIONLAYOUT_QUITSTUDENT_CAPTION")).click();
		assertEquals(Arrays.asList(1, 2, 4), ids(students));
		// Once the selected student is removed, her contacts leave the contacts table too.
		assertEquals(0, ((Table) member(screen, "studentContactsTable")).size());
		((Button) member(screen, "removeallButton")).click();
		assertEquals(0, students.size());
		// With the list empty, the remove-all button is disabled.
		assertFalse(((Button) member(screen, "removeallButton")).isEnabled());
	}

	@Test
	public void tutorSeesOnlyOwnGroupsAndStudents() {
		// The test expects tut to tutor group 1A only, so the combos offer group 1 and its
		// students 1, 2 and 3; Dani, who is only in 1B, is left out.
		CommunicationLayout screen = screen("tut", "pw");
		assertEquals(Arrays.asList(1), ids(field(screen, ComboBox.class, locale.getString("COMMUNICATIONLAYOUT_SELECTGROUP_CAPTION"))));
		assertEquals(Arrays.asList(1, 2, 3),
				ids(field(screen, ComboBox.class, locale.getString("COMMUNICATIONLAYOUT_SELECTSTUDENT_CAPTION"))));
	}
}
