package org.talrenex.attendancemanager.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import com.vaadin.data.Item;
import com.vaadin.data.util.QueryContainer;
import com.vaadin.ui.Table;

/**
 * Reads and writes everything in the MariaDB database (tables of schema.sql). Each instance keeps
 * one connection, opened with db_url, db_user and db_password of the AttendanceManager bundle, and
 * opens it again when it is no longer valid. No method throws SQLException: a failure is logged
 * and gives 0, false, null or an empty collection. Returned ResultSets stay open for the caller.
 */
@SuppressWarnings("deprecation")
public class DatabaseStorage {

	/**
	 * Formats a time of day as HH:mm.
	 */
	public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

	private String url;
	private String user;
	private String password;
	private Connection conn = null;

	/**
	 * Reads the connection settings and connects. A failed connection is logged and retried by the
	 * next call.
	 */
	public DatabaseStorage() {
		ResourceBundle rb = ResourceBundle.getBundle("AttendanceManager");
		url = rb.getString("db_url");
		user = rb.getString("db_user");
		password = rb.getString("db_password");
		try {
			connection();
		} catch (SQLException e) {
			log("DatabaseStorage()", e);
		}
	}

	/**
	 * The open connection, connecting again when there is none or it is no longer valid. The old
	 * one is not closed, so the QueryContainers read from it keep their rows.
	 */
	private Connection connection() throws SQLException {
		if (conn == null || !conn.isValid(2)) {
			try {
				Class.forName("org.mariadb.jdbc.Driver");
			} catch (ClassNotFoundException e) {
				Logger.log("DatabaseStorage.connection() -> " + e);
			}
			conn = DriverManager.getConnection(url, user, password);
		}
		return conn;
	}

	/**
	 * Logs the failed call with the database's message.
	 */
	private static void log(String method, SQLException e) {
		Logger.log("DatabaseStorage." + method + " -> " + e.getMessage());
	}

	/**
	 * Null stays null; any other Date becomes a java.sql.Date of the same instant.
	 */
	private static java.sql.Date sqlDate(Date d) {
		return d == null ? null : new java.sql.Date(d.getTime());
	}

	/**
	 * Sets the values as the statement's parameters, in order, and returns the statement.
	 */
	private static PreparedStatement bind(PreparedStatement ps, Object[] values) throws SQLException {
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}

	/**
	 * Runs a statement with the values as parameters and returns the update count.
	 */
	private int update(String sql, Object... values) throws SQLException {
		PreparedStatement ps = bind(connection().prepareStatement(sql), values);
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Runs an INSERT with the values as parameters and returns the generated id.
	 */
	private int insert(String sql, Object... values) throws SQLException {
		PreparedStatement ps = bind(connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), values);
		try {
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			return keys.next() ? keys.getInt(1) : 0;
		} finally {
			ps.close();
		}
	}

	/**
	 * Runs a SELECT with the values as parameters. The statement closes when the ResultSet is
	 * closed.
	 */
	private ResultSet query(String sql, Object... values) throws SQLException {
		PreparedStatement ps = bind(connection().prepareStatement(sql), values);
		ResultSet rs = ps.executeQuery();
		ps.closeOnCompletion();
		return rs;
	}

	/**
	 * Runs a SELECT EXISTS(...) with the values as parameters and returns its answer.
	 */
	private boolean exists(String sql, Object... values) throws SQLException {
		ResultSet rs = query(sql, values);
		boolean exists = rs.next() && rs.getBoolean(1);
		rs.close();
		return exists;
	}

	/**
	 * The first element of the list, null when it is empty.
	 */
	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Builds a QueryContainer on the connection after setting the user variables of its SQL with
	 * the statement setSql (for example "SET @idgroup = ?") and the values.
	 */
	private QueryContainer container(String sql, String setSql, Object... values) throws SQLException {
		Connection c = connection();
		if (setSql != null)
			update(setSql, values);
		return new QueryContainer(sql, c);
	}

	// Students

	private static final String STUDENT_COLUMNS = "student.idstudent,student.surname1,student.surname2,student.name,"
			+ "IFNULL(student.email,''),IFNULL(student.smsphone,'')";

	/**
	 * The students of the rows (columns as STUDENT_COLUMNS) in a Vector; closes the ResultSet.
	 */
	private static List<Student> students(ResultSet rs) throws SQLException {
		Vector<Student> students = new Vector<Student>();
		while (rs.next())
			students.add(new Student(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
					rs.getString(6)));
		rs.close();
		return students;
	}

	/** Inserts the student and returns the new id, 0 on failure. */
	public synchronized int addStudent(Student student) {
		try {
			return insert("INSERT INTO student (surname1,surname2,name,email,smsphone,photo) "
					+ "VALUES (?,?,?,NULLIF(?,''),NULLIF(?,''),?)", student.getSurname1(), student.getSurname2(),
					student.getName(), student.getEmail(), student.getSmsphone(), student.getBytePhotoArray());
		} catch (SQLException e) {
			log("addStudent(" + student + ")", e);
			return 0;
		}
	}

	/** Updates the student's row and returns the row count; a null photo keeps the stored one. */
	public synchronized int updateStudent(Student student) {
		try {
			return update("UPDATE student SET surname1=?,surname2=?,name=?,email=NULLIF(?,''),smsphone=NULLIF(?,''),"
					+ "photo=COALESCE(?,photo) WHERE idstudent=?", student.getSurname1(), student.getSurname2(),
					student.getName(), student.getEmail(), student.getSmsphone(), student.getBytePhotoArray(),
					student.getID());
		} catch (SQLException e) {
			log("updateStudent(" + student + ")", e);
			return 0;
		}
	}

	/** Deletes the student with its group memberships and misses; false when the student has contacts. */
	public synchronized boolean deleteStudent(Student student) {
		try {
			update("DELETE FROM student WHERE idstudent=?", student.getID());
			return true;
		} catch (SQLException e) {
			log("deleteStudent(" + student.getID() + ")", e);
			return false;
		}
	}

	/** The student with that id, photo included; null when there is none. */
	public synchronized Student getStudent(int idstudent) {
		try {
			ResultSet rs = query("SELECT idstudent,surname1,surname2,name,IFNULL(email,''),IFNULL(smsphone,''),photo "
					+ "FROM student WHERE idstudent=?", idstudent);
			Student student = null;
			if (rs.next())
				student = new Student(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
						rs.getString(6), rs.getBytes(7));
			rs.close();
			return student;
		} catch (SQLException e) {
			log("getStudent(" + idstudent + ")", e);
			return null;
		}
	}

	/** The students of the group (a Vector), or every student when idgroup is 0. */
	public synchronized List<Student> getStudentsCollection(int idgroup) {
		if (idgroup != 0)
			return studentsOfGroup(idgroup);
		try {
			return students(query("SELECT " + STUDENT_COLUMNS + " FROM student "
					+ "ORDER BY student.surname1,student.surname2,student.name"));
		} catch (SQLException e) {
			log("getStudentsCollection(" + idgroup + ")", e);
			return new Vector<Student>();
		}
	}

	/** The students of the groups the teacher tutors (a Vector), only of group idgroup unless it is 0. */
	public synchronized List<Student> getStudentsCollection(int idgroup, int idteacher) {
		try {
			return students(query("SELECT DISTINCT " + STUDENT_COLUMNS + " FROM student JOIN student_has_group "
					+ "ON student_has_group.student_idstudent=student.idstudent JOIN `group` "
					+ "ON `group`.idgroup=student_has_group.group_idgroup WHERE `group`.teacher_idteacher=? "
					+ "AND (?=0 OR `group`.idgroup=?) ORDER BY 2,3,4", idteacher, idgroup, idgroup));
		} catch (SQLException e) {
			log("getStudentsCollection(" + idgroup + ", " + idteacher + ")", e);
			return new Vector<Student>();
		}
	}

	/** The students of the group. */
	public synchronized List<Student> studentsOfGroup(int idgroup) {
		try {
			return students(query("SELECT " + STUDENT_COLUMNS + " FROM student JOIN student_has_group "
					+ "ON student_has_group.student_idstudent=student.idstudent WHERE student_has_group.group_idgroup=? "
					+ "ORDER BY student.surname1,student.surname2,student.name", idgroup));
		} catch (SQLException e) {
			log("studentsOfGroup(" + idgroup + ")", e);
			return new Vector<Student>();
		}
	}

	/** Every student: idstudent, surname1, surname2, name, email, smsphone. */
	public synchronized QueryContainer getStudentsQueryContainer() {
		try {
			return container("SELECT idstudent,surname1,surname2,name,email,smsphone FROM student "
					+ "ORDER BY surname1,surname2,name", null);
		} catch (SQLException e) {
			log("getStudentsQueryContainer()", e);
			return null;
		}
	}

	/** The students of the group: idstudent, surname1, surname2, name, email, smsphone. */
	public synchronized QueryContainer getStudentsOfGroupQueryContainer(Integer idgroup) {
		try {
			return container("SELECT s.idstudent,s.surname1,s.surname2,s.name,s.email,s.smsphone FROM student s "
					+ "JOIN student_has_group shg ON shg.student_idstudent=s.idstudent WHERE shg.group_idgroup=@idgroup "
					+ "ORDER BY 2,3,4", "SET @idgroup = ?", idgroup);
		} catch (SQLException e) {
			log("getStudentsOfGroupQueryContainer(" + idgroup + ")", e);
			return null;
		}
	}

	/** The students not in the group: idstudent, surname1, surname2, name, email, smsphone. */
	public synchronized QueryContainer getStudentsNotInGroupQueryContainer(Integer idgroup) {
		try {
			return container("SELECT s.idstudent,s.surname1,s.surname2,s.name,s.email,s.smsphone FROM student s "
					+ "WHERE s.idstudent NOT IN (SELECT student_idstudent FROM student_has_group "
					+ "WHERE group_idgroup=@idgroup) ORDER BY 2,3,4", "SET @idgroup = ?", idgroup);
		} catch (SQLException e) {
			log("getStudentsNotInGroupQueryContainer(" + idgroup + ")", e);
			return null;
		}
	}

	/** The students of the group: idstudent, fullname ("surname1 surname2, name"), email, smsphone. */
	public synchronized QueryContainer getStudentsContactInfoQueryContainer(Integer idgroup) {
		try {
			return container("SELECT student.idstudent,CONCAT_WS(', ',NULLIF(TRIM(CONCAT_WS(' ',student.surname1,"
					+ "student.surname2)),''),NULLIF(student.name,'')) AS fullname,student.email,student.smsphone "
					+ "FROM student JOIN student_has_group ON student_has_group.student_idstudent=student.idstudent "
					+ "WHERE student_has_group.group_idgroup=@idgroup ORDER BY fullname", "SET @idgroup = ?", idgroup);
		} catch (SQLException e) {
			log("getStudentsContactInfoQueryContainer(" + idgroup + ")", e);
			return null;
		}
	}

	// Groups and membership

	/**
	 * The groups of the rows (id, name, comment, tutor id) in a Vector; closes the ResultSet.
	 */
	private static List<Group> groups(ResultSet rs) throws SQLException {
		Vector<Group> groups = new Vector<Group>();
		while (rs.next())
			groups.add(new Group(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4)));
		rs.close();
		return groups;
	}

	/** Every group, by name. */
	public synchronized List<Group> allGroups() {
		try {
			return groups(query("SELECT idgroup,name,comment,IFNULL(teacher_idteacher,0) FROM `group` ORDER BY name"));
		} catch (SQLException e) {
			log("allGroups()", e);
			return new Vector<Group>();
		}
	}

	/** The groups the teacher tutors, by name. */
	public synchronized List<Group> allGroups(Teacher teacher) {
		try {
			return groups(query("SELECT idgroup,name,comment,teacher_idteacher FROM `group` WHERE teacher_idteacher=? "
					+ "ORDER BY name", teacher.getID()));
		} catch (SQLException e) {
			log("allGroups(" + teacher + ")", e);
			return new Vector<Group>();
		}
	}

	/** Every group: idgroup, name, comment, teacher_idteacher, tutor (the tutor's full name), students (count). */
	public synchronized QueryContainer getGroupsQueryContainer() {
		try {
			return container("SELECT g.idgroup,g.name,g.comment,g.teacher_idteacher,IFNULL(t.fullname,'') AS tutor,"
					+ "(SELECT COUNT(*) FROM student_has_group s WHERE s.group_idgroup=g.idgroup) AS students "
					+ "FROM `group` g LEFT JOIN teacher t ON t.idteacher=g.teacher_idteacher ORDER BY g.name", null);
		} catch (SQLException e) {
			log("getGroupsQueryContainer()", e);
			return null;
		}
	}

	/** The groups of the student: idgroup, name, comment. */
	public synchronized QueryContainer getGroupsOfStudentQueryContainer(Integer idstudent) {
		try {
			return container("SELECT g.idgroup,g.name,g.comment FROM `group` g JOIN student_has_group shg "
					+ "ON shg.group_idgroup=g.idgroup WHERE shg.student_idstudent=@idstudent ORDER BY g.name",
					"SET @idstudent = ?", idstudent);
		} catch (SQLException e) {
			log("getGroupsOfStudentQueryContainer(" + idstudent + ")", e);
			return null;
		}
	}

	/** The groups the student is not in: idgroup, name, comment. */
	public synchronized QueryContainer getGroupsHaveNotStudentGroupQueryContainer(Integer idstudent) {
		try {
			return container("SELECT g.idgroup,g.name,g.comment FROM `group` g WHERE g.idgroup NOT IN "
					+ "(SELECT group_idgroup FROM student_has_group WHERE student_idstudent=@idstudent) ORDER BY g.name",
					"SET @idstudent = ?", idstudent);
		} catch (SQLException e) {
			log("getGroupsHaveNotStudentGroupQueryContainer(" + idstudent + ")", e);
			return null;
		}
	}

	/** Inserts the group (tutor 0 = none) and returns the new id, 0 on failure. */
	public synchronized int addGroup(Group group) {
		try {
			return insert("INSERT INTO `group` (name,comment,teacher_idteacher) VALUES (?,?,NULLIF(?,0))",
					group.getName(), group.getComment(), group.getIDTeacher());
		} catch (SQLException e) {
			log("addGroup(" + group.getName() + ")", e);
			return 0;
		}
	}

	/** Updates the group's name, comment and tutor (0 = none). */
	public synchronized void updateGroup(Group group) {
		try {
			update("UPDATE `group` SET name=?,comment=?,teacher_idteacher=NULLIF(?,0) WHERE idgroup=?",
					group.getName(), group.getComment(), group.getIDTeacher(), group.getID());
		} catch (SQLException e) {
			log("updateGroup(" + group.getID() + ")", e);
		}
	}

	/** Deletes the group and its memberships; refused while classblocks use it. */
	public synchronized void deleteGroup(Group group) {
		try {
			update("DELETE FROM `group` WHERE idgroup=?", group.getID());
		} catch (SQLException e) {
			log("deleteGroup(" + group.getID() + ")", e);
		}
	}

	/** The group's name, null when there is none. */
	public synchronized String getGroupName(int idgroup) {
		try {
			ResultSet rs = query("SELECT name FROM `group` WHERE idgroup=?", idgroup);
			String name = rs.next() ? rs.getString(1) : null;
			rs.close();
			return name;
		} catch (SQLException e) {
			log("getGroupName(" + idgroup + ")", e);
			return null;
		}
	}

	/** The group's tutor, null when it has none. */
	public synchronized Teacher getGroupTeacher(int idgroup) {
		try {
			return first(teachers(query("SELECT t.idteacher,t.login,t.password,t.fullname,t.email,t.comment,t.admin "
					+ "FROM teacher t JOIN `group` g ON g.teacher_idteacher=t.idteacher WHERE g.idgroup=?", idgroup)));
		} catch (SQLException e) {
			log("getGroupTeacher(" + idgroup + ")", e);
			return null;
		}
	}

	/** Puts the student in the group (nothing happens when already there). */
	public synchronized void addStudentToGroup(Integer idstudent, Integer idgroup) {
		try {
			update("INSERT IGNORE INTO student_has_group (student_idstudent,group_idgroup) VALUES (?,?)", idstudent,
					idgroup);
		} catch (SQLException e) {
			log("addStudentToGroup(" + idstudent + ", " + idgroup + ")", e);
		}
	}

	/** Takes the student out of the group (note the order: group first). */
	public synchronized void deleteStudentFromGroup(Integer idgroup, Integer idstudent) {
		try {
			update("DELETE FROM student_has_group WHERE group_idgroup=? AND student_idstudent=?", idgroup, idstudent);
		} catch (SQLException e) {
			log("deleteStudentFromGroup(" + idgroup + ", " + idstudent + ")", e);
		}
	}

	/** Puts the students of group idgroupB in group idgroupA and returns how many were added. */
	public synchronized int addGroupToGroup(int idgroupA, int idgroupB) {
		try {
			return update("INSERT IGNORE INTO student_has_group (student_idstudent,group_idgroup) "
					+ "SELECT student_idstudent,? FROM student_has_group WHERE group_idgroup=?", idgroupA, idgroupB);
		} catch (SQLException e) {
			log("addGroupToGroup(" + idgroupA + ", " + idgroupB + ")", e);
			return 0;
		}
	}

	// Teachers

	private static final String TEACHER_COLUMNS = "idteacher,login,password,fullname,email,comment,admin";

	/**
	 * The teachers of the rows (columns as TEACHER_COLUMNS) in a Vector; closes the ResultSet.
	 */
	private static List<Teacher> teachers(ResultSet rs) throws SQLException {
		Vector<Teacher> teachers = new Vector<Teacher>();
		while (rs.next())
			teachers.add(new Teacher(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
					rs.getString(6), rs.getBoolean(7)));
		rs.close();
		return teachers;
	}

	/** Every teacher, by full name. */
	public synchronized List<Teacher> allTeachers() {
		try {
			return teachers(query("SELECT " + TEACHER_COLUMNS + " FROM teacher ORDER BY fullname"));
		} catch (SQLException e) {
			log("allTeachers()", e);
			return new Vector<Teacher>();
		}
	}

	/** Every teacher: idteacher, fullname, login, password, email, comment, admin. */
	public synchronized QueryContainer getTeachers() {
		try {
			return container("SELECT idteacher,fullname,login,password,email,comment,admin FROM teacher "
					+ "ORDER BY fullname", null);
		} catch (SQLException e) {
			log("getTeachers()", e);
			return null;
		}
	}

	/** The teacher with that login and password hash, null when there is none. */
	public synchronized Teacher getTeacher(String login, String passwordHash) {
		try {
			return first(teachers(query("SELECT " + TEACHER_COLUMNS + " FROM teacher WHERE login=? AND password=?",
					login, passwordHash)));
		} catch (SQLException e) {
			log("getTeacher(" + login + ")", e);
			return null;
		}
	}

	/** Inserts the teacher and returns the new id, 0 on failure (for example a login in use). */
	public synchronized int addTeacher(Teacher teacher) {
		try {
			return insert("INSERT INTO teacher (login,password,fullname,email,comment,admin) VALUES (?,?,?,?,?,?)",
					teacher.getLogin(), teacher.getPassword(), teacher.getFullname(), teacher.getEmail(),
					teacher.getComment(), teacher.getAdmin());
		} catch (SQLException e) {
			log("addTeacher(" + teacher.getLogin() + ")", e);
			return 0;
		}
	}

	/** Updates every field of the teacher, password included. */
	public synchronized void updateTeacher(Teacher teacher) {
		updateTeacher(teacher, true);
	}

	/** Updates the teacher; the password only when passwordChanged. */
	public synchronized void updateTeacher(Teacher teacher, boolean passwordChanged) {
		try {
			if (passwordChanged)
				update("UPDATE teacher SET login=?,fullname=?,email=?,comment=?,admin=?,password=? WHERE idteacher=?",
						teacher.getLogin(), teacher.getFullname(), teacher.getEmail(), teacher.getComment(),
						teacher.getAdmin(), teacher.getPassword(), teacher.getID());
			else
				update("UPDATE teacher SET login=?,fullname=?,email=?,comment=?,admin=? WHERE idteacher=?",
						teacher.getLogin(), teacher.getFullname(), teacher.getEmail(), teacher.getComment(),
						teacher.getAdmin(), teacher.getID());
		} catch (SQLException e) {
			log("updateTeacher(" + teacher.getID() + ", " + passwordChanged + ")", e);
		}
	}

	/** Deletes the teacher (tutored groups lose their tutor); refused while classblocks use the teacher. */
	public synchronized void deleteTeacher(int idteacher) {
		try {
			update("DELETE FROM teacher WHERE idteacher=?", idteacher);
		} catch (SQLException e) {
			log("deleteTeacher(" + idteacher + ")", e);
		}
	}

	/** Whether some teacher has that login. */
	public synchronized boolean loginExists(String login) {
		try {
			return exists("SELECT EXISTS(SELECT 1 FROM teacher WHERE login=?)", login);
		} catch (SQLException e) {
			log("loginExists(" + login + ")", e);
			return false;
		}
	}

	/** Whether a teacher other than idteacher has that login. */
	public synchronized boolean loginExists(String login, Integer idteacher) {
		try {
			return exists("SELECT EXISTS(SELECT 1 FROM teacher WHERE login=? AND idteacher<>?)", login, idteacher);
		} catch (SQLException e) {
			log("loginExists(" + login + ", " + idteacher + ")", e);
			return false;
		}
	}

	/** The SHA-1 of the UTF-8 text as 40 lower-case hex digits, as stored in teacher.password. */
	public String getPasswordHash(String plain) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(plain.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Logger.log("DatabaseStorage.getPasswordHash() -> " + e);
			return null;
		}
	}

	/** Whether the teacher tutors some group. */
	public synchronized boolean isTutor(Teacher teacher) {
		try {
			return exists("SELECT EXISTS(SELECT 1 FROM `group` WHERE teacher_idteacher=?)", teacher.getID());
		} catch (SQLException e) {
			log("isTutor(" + teacher.getID() + ")", e);
			return false;
		}
	}

	// Terms

	/** Every term, by start date. */
	public synchronized List<Term> allTerms() {
		Vector<Term> terms = new Vector<Term>();
		try {
			ResultSet rs = query("SELECT idterm,name,IFNULL(comment,''),start,end FROM term ORDER BY start");
			while (rs.next())
				terms.add(new Term(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getDate(4), rs.getDate(5)));
			rs.close();
		} catch (SQLException e) {
			log("allTerms()", e);
		}
		return terms;
	}

	/** Every term: idterm, name, comment, start, end. */
	public synchronized QueryContainer getTerms() {
		try {
			return container("SELECT idterm,name,comment,start,end FROM term ORDER BY start", null);
		} catch (SQLException e) {
			log("getTerms()", e);
			return null;
		}
	}

	/** Inserts the term and returns the new id, 0 on failure. */
	public synchronized int addTerm(Term term) {
		try {
			return insert("INSERT INTO term (name,comment,start,end) VALUES (?,NULLIF(?,''),?,?)", term.getName(),
					term.getComment(), sqlDate(term.getStart()), sqlDate(term.getEnd()));
		} catch (SQLException e) {
			log("addTerm(" + term.getName() + ")", e);
			return 0;
		}
	}

	/** Updates the term and returns the row count. */
	public synchronized int updateTerm(Term term) {
		try {
			return update("UPDATE term SET name=?,comment=NULLIF(?,''),start=?,end=? WHERE idterm=?", term.getName(),
					term.getComment(), sqlDate(term.getStart()), sqlDate(term.getEnd()), term.getIdTerm());
		} catch (SQLException e) {
			log("updateTerm(" + term.getIdTerm() + ")", e);
			return 0;
		}
	}

	/** Deletes the term; refused while classblocks use it. */
	public synchronized void deleteTerm(int idterm) {
		try {
			update("DELETE FROM term WHERE idterm=?", idterm);
		} catch (SQLException e) {
			log("deleteTerm(" + idterm + ")", e);
		}
	}

	// Subjects

	/**
	 * The subjects of the rows (id, name, comment) in a Vector; closes the ResultSet.
	 */
	private static List<Subject> subjects(ResultSet rs) throws SQLException {
		Vector<Subject> subjects = new Vector<Subject>();
		while (rs.next())
			subjects.add(new Subject(rs.getInt(1), 0, rs.getString(2), rs.getString(3)));
		rs.close();
		return subjects;
	}

	/** Every subject, by name. */
	public synchronized List<Subject> allSubjects() {
		try {
			return subjects(query("SELECT idsubject,name,comment FROM subject ORDER BY name"));
		} catch (SQLException e) {
			log("allSubjects()", e);
			return new Vector<Subject>();
		}
	}

	/** Every subject: idsubject, name, comment. */
	public synchronized QueryContainer getSubjects() {
		try {
			return container("SELECT idsubject,name,comment FROM subject ORDER BY name", null);
		} catch (SQLException e) {
			log("getSubjects()", e);
			return null;
		}
	}

	/** The subject with that id, null when there is none. */
	public synchronized Subject getSubject(int idsubject) {
		try {
			return first(subjects(query("SELECT idsubject,name,comment FROM subject WHERE idsubject=?", idsubject)));
		} catch (SQLException e) {
			log("getSubject(" + idsubject + ")", e);
			return null;
		}
	}

	/** Inserts the subject and returns the new id, 0 on failure. */
	public synchronized int addSubject(Subject subject) {
		try {
			return insert("INSERT INTO subject (name,comment) VALUES (?,?)", subject.getName(), subject.getComment());
		} catch (SQLException e) {
			log("addSubject(" + subject.getName() + ")", e);
			return 0;
		}
	}

	/** Updates the subject's name and comment. */
	public synchronized void updateSubject(Subject subject) {
		try {
			update("UPDATE subject SET name=?,comment=? WHERE idsubject=?", subject.getName(), subject.getComment(),
					subject.getID());
		} catch (SQLException e) {
			log("updateSubject(" + subject.getID() + ")", e);
		}
	}

	/** Deletes the subject; refused while classblocks use it. */
	public synchronized void deleteSubject(int idsubject) {
		try {
			update("DELETE FROM subject WHERE idsubject=?", idsubject);
		} catch (SQLException e) {
			log("deleteSubject(" + idsubject + ")", e);
		}
	}

	// Classblocks

	private static final String CLASSBLOCK_COLUMNS = "classblock.idclassblock,classblock.term_idterm,"
			+ "classblock.teacher_idteacher,classblock.subject_idsubject,classblock.group_idgroup,"
			+ "classblock.day_of_week,classblock.start,classblock.end";

	/**
	 * The classblocks of the rows (columns as CLASSBLOCK_COLUMNS) in a Vector; closes the ResultSet.
	 */
	private static List<Classblock> classblocks(ResultSet rs) throws SQLException {
		Vector<Classblock> classblocks = new Vector<Classblock>();
		while (rs.next())
			classblocks.add(new Classblock(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5),
					rs.getInt(6), rs.getTime(7), rs.getTime(8)));
		rs.close();
		return classblocks;
	}

	private static final String CLASSBLOCKS_SQL = "SELECT cb.idclassblock,cb.teacher_idteacher,cb.subject_idsubject,"
			+ "cb.group_idgroup,cb.term_idterm,CONCAT(t.fullname) AS teachername,CONCAT(tm.name) AS termname,"
			+ "CONCAT(g.name) AS groupname,CONCAT(su.name) AS subjectname,cb.start,cb.end,"
			+ "ELT(cb.day_of_week,@day1,@day2,@day3,@day4,@day5,@day6,@day7) AS dayofweekstring,cb.day_of_week "
			+ "FROM classblock cb JOIN teacher t ON t.idteacher=cb.teacher_idteacher "
			+ "JOIN term tm ON tm.idterm=cb.term_idterm JOIN `group` g ON g.idgroup=cb.group_idgroup "
			+ "JOIN subject su ON su.idsubject=cb.subject_idsubject ";

	private static final String SET_DAYS = "SET @day1 = ?, @day2 = ?, @day3 = ?, @day4 = ?, @day5 = ?, @day6 = ?, "
			+ "@day7 = ?";

	/**
	 * The day names Sunday..Saturday for @day1..@day7, plus the extra values.
	 */
	private static Object[] dayNames(Object... extra) {
		Object[] values = new Object[7 + extra.length];
		for (int day = 1; day <= 7; day++)
			values[day - 1] = Classblock.getDayName(day);
		System.arraycopy(extra, 0, values, 7, extra.length);
		return values;
	}

	/**
	 * Every classblock: idclassblock, teacher_idteacher, subject_idsubject, group_idgroup, term_idterm,
	 * teachername, termname, groupname, subjectname, start, end, dayofweekstring, day_of_week.
	 */
	public synchronized QueryContainer getClassblocks() {
		try {
			return container(CLASSBLOCKS_SQL + "ORDER BY g.name,cb.day_of_week,cb.start", SET_DAYS, dayNames());
		} catch (SQLException e) {
			log("getClassblocks()", e);
			return null;
		}
	}

	/** The classblocks of the teachers whose full name contains the text, with the columns of getClassblocks(). */
	public synchronized QueryContainer getClassblocks(String teacher) {
		try {
			return container(CLASSBLOCKS_SQL + "WHERE t.fullname LIKE CONCAT('%',@teacher,'%') "
					+ "ORDER BY g.name,cb.day_of_week,cb.start", SET_DAYS + ", @teacher = ?", dayNames(teacher));
		} catch (SQLException e) {
			log("getClassblocks(" + teacher + ")", e);
			return null;
		}
	}

	/** Inserts the classblock and returns the new id, 0 on failure. */
	public synchronized Integer addClassblock(Classblock classblock) {
		try {
			return insert("INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,"
					+ "day_of_week,start,end) VALUES (?,?,?,?,?,?,?)", classblock.getIDTerm(), classblock.getIDTeacher(),
					classblock.getIDSubject(), classblock.getIDgroup(), classblock.getDay_of_week(),
					classblock.getStart(), classblock.getEnd());
		} catch (SQLException e) {
			log("addClassblock(" + classblock + ")", e);
			return 0;
		}
	}

	/** Updates the classblock and returns the row count. */
	public synchronized Integer updateClassblock(Classblock classblock) {
		try {
			return update("UPDATE classblock SET term_idterm=?,teacher_idteacher=?,subject_idsubject=?,group_idgroup=?,"
					+ "day_of_week=?,start=?,end=? WHERE idclassblock=?", classblock.getIDTerm(),
					classblock.getIDTeacher(), classblock.getIDSubject(), classblock.getIDgroup(),
					classblock.getDay_of_week(), classblock.getStart(), classblock.getEnd(), classblock.getID());
		} catch (SQLException e) {
			log("updateClassblock(" + classblock.getID() + ")", e);
			return 0;
		}
	}

	/** Deletes the classblock and its misses. */
	public synchronized void deleteClassblock(Integer idclassblock) {
		try {
			update("DELETE FROM classblock WHERE idclassblock=?", idclassblock);
		} catch (SQLException e) {
			log("deleteClassblock(" + idclassblock + ")", e);
		}
	}

	/** The classblock with that id, null when there is none. */
	public synchronized Classblock getClassblock(int idclassblock) {
		try {
			return first(classblocks(query("SELECT " + CLASSBLOCK_COLUMNS + " FROM classblock WHERE idclassblock=?",
					idclassblock)));
		} catch (SQLException e) {
			log("getClassblock(" + idclassblock + ")", e);
			return null;
		}
	}

	/** The group's classblocks on that date (a Vector, by start time). */
	public synchronized List<Classblock> getClassblocksOnDate(int idgroup, Date date) {
		try {
			return classblocks(query("SELECT " + CLASSBLOCK_COLUMNS + " FROM classblock JOIN term "
					+ "ON term.idterm=classblock.term_idterm WHERE classblock.group_idgroup=? "
					+ "AND classblock.day_of_week=DAYOFWEEK(?) AND ? BETWEEN term.start AND term.end "
					+ "ORDER BY classblock.start", idgroup, sqlDate(date), sqlDate(date)));
		} catch (SQLException e) {
			log("getClassblocksOnDate(" + idgroup + ", " + date + ")", e);
			return new Vector<Classblock>();
		}
	}

	/** The classblocks of the student's groups on that date (by start time). */
	public synchronized List<Classblock> getStudentClassblocksOnDate(int idstudent, Date date) {
		try {
			return classblocks(query("SELECT " + CLASSBLOCK_COLUMNS + " FROM classblock JOIN term "
					+ "ON term.idterm=classblock.term_idterm JOIN student_has_group "
					+ "ON student_has_group.group_idgroup=classblock.group_idgroup "
					+ "WHERE student_has_group.student_idstudent=? AND classblock.day_of_week=DAYOFWEEK(?) "
					+ "AND ? BETWEEN term.start AND term.end ORDER BY classblock.start", idstudent, sqlDate(date),
					sqlDate(date)));
		} catch (SQLException e) {
			log("getStudentClassblocksOnDate(" + idstudent + ", " + date + ")", e);
			return new Vector<Classblock>();
		}
	}

	/** The teacher's classblocks on that date (every teacher's when idteacher is 0), by start time. */
	public synchronized List<Classblock> getTeacherClassblocksOnDate(int idteacher, Date date) {
		try {
			return classblocks(query("SELECT " + CLASSBLOCK_COLUMNS + " FROM classblock JOIN term "
					+ "ON term.idterm=classblock.term_idterm WHERE (?=0 OR classblock.teacher_idteacher=?) "
					+ "AND classblock.day_of_week=DAYOFWEEK(?) AND ? BETWEEN term.start AND term.end "
					+ "ORDER BY classblock.start,classblock.idclassblock", idteacher, idteacher, sqlDate(date),
					sqlDate(date)));
		} catch (SQLException e) {
			log("getTeacherClassblocksOnDate(" + idteacher + ", " + date + ")", e);
			return new Vector<Classblock>();
		}
	}

	// Misses

	/** Whether the student has a miss of that type in the classblock on that date. */
	public synchronized boolean existsMiss(int type, Date date, int idclassblock, int idstudent) {
		try {
			return exists("SELECT EXISTS(SELECT 1 FROM miss WHERE type=? AND date=? "
					+ "AND classblock_idclassblock=? AND student_idstudent=?)", type, sqlDate(date), idclassblock,
					idstudent);
		} catch (SQLException e) {
			log("existsMiss(" + type + ", " + date + ", " + idclassblock + ", " + idstudent + ")", e);
			return false;
		}
	}

	/**
	 * Stores exactly that type for the student, classblock and date, replacing what was there;
	 * type 0 deletes it.
	 */
	public synchronized void setMiss(int idstudent, int idclassblock, Date date, int type) {
		try {
			Connection c = connection();
			c.setAutoCommit(false);
			try {
				update("DELETE FROM miss WHERE student_idstudent=? AND classblock_idclassblock=? AND date=?", idstudent,
						idclassblock, sqlDate(date));
				if (type != 0)
					update("INSERT INTO miss (student_idstudent,classblock_idclassblock,date,type) VALUES (?,?,?,?)",
							idstudent, idclassblock, sqlDate(date), type);
				c.commit();
			} catch (SQLException e) {
				c.rollback();
				throw e;
			} finally {
				c.setAutoCommit(true);
			}
		} catch (SQLException e) {
			log("setMiss(" + idstudent + ", " + idclassblock + ", " + date + ", " + type + ")", e);
		}
	}

	/**
	 * The misses of the rows (classblock, date, type); closes the ResultSet.
	 */
	private static ArrayList<Miss> misses(ResultSet rs) throws SQLException {
		ArrayList<Miss> misses = new ArrayList<Miss>();
		while (rs.next())
			misses.add(new Miss(rs.getInt(1), rs.getDate(2), rs.getInt(3)));
		rs.close();
		return misses;
	}

	/** The student's misses in the classblock on that date, by type. */
	public synchronized ArrayList<Miss> getStudentMisses(int idstudent, int idclassblock, Date date) {
		try {
			return misses(query("SELECT classblock_idclassblock,date,type FROM miss "
					+ "WHERE student_idstudent=? AND classblock_idclassblock=? AND date=? ORDER BY type", idstudent,
					idclassblock, sqlDate(date)));
		} catch (SQLException e) {
			log("getStudentMisses(" + idstudent + ", " + idclassblock + ", " + date + ")", e);
			return new ArrayList<Miss>();
		}
	}

	/** The student's misses of that type from start to end, by date and time. */
	public synchronized List<Miss> getStudentMisses(int idstudent, Date start, Date end, int type) {
		try {
			return misses(query("SELECT m.classblock_idclassblock,m.date,m.type FROM miss m "
					+ "JOIN classblock cb ON cb.idclassblock=m.classblock_idclassblock WHERE m.student_idstudent=? "
					+ "AND m.type=? AND m.date BETWEEN ? AND ? ORDER BY m.date,cb.start", idstudent, type,
					sqlDate(start), sqlDate(end)));
		} catch (SQLException e) {
			log("getStudentMisses(" + idstudent + ", " + start + ", " + end + ", " + type + ")", e);
			return new ArrayList<Miss>();
		}
	}

	private static final String MISSES_SQL = "SELECT miss.idmiss,miss.date,classblock.start,classblock.end,"
			+ "student.surname1,student.surname2,student.name,CONCAT(`group`.name) AS groupname,"
			+ "CONCAT(subject.name) AS subjectname,CONCAT(teacher.fullname) AS teachername FROM miss "
			+ "JOIN student ON student.idstudent=miss.student_idstudent "
			+ "JOIN classblock ON classblock.idclassblock=miss.classblock_idclassblock "
			+ "JOIN `group` ON `group`.idgroup=classblock.group_idgroup "
			+ "JOIN subject ON subject.idsubject=classblock.subject_idsubject "
			+ "JOIN teacher ON teacher.idteacher=classblock.teacher_idteacher "
			+ "WHERE miss.type=@type AND miss.date BETWEEN @start AND @end ";

	private static final String MISSES_ORDER = " ORDER BY miss.date,classblock.start,student.surname1,"
			+ "student.surname2,student.name";

	/**
	 * The misses of that type from start to end: idmiss, date, start, end, surname1, surname2, name,
	 * groupname, subjectname, teachername. Only the student's.
	 */
	public synchronized QueryContainer getMissQueryContainerByStudent(int type, Date start, Date end, int idstudent) {
		try {
			return container(MISSES_SQL + "AND miss.student_idstudent=@idstudent" + MISSES_ORDER,
					"SET @type = ?, @start = ?, @end = ?, @idstudent = ?", type, sqlDate(start), sqlDate(end), idstudent);
		} catch (SQLException e) {
			log("getMissQueryContainerByStudent(" + type + ", " + start + ", " + end + ", " + idstudent + ")", e);
			return null;
		}
	}

	/** As getMissQueryContainerByStudent, for the classblocks of the group. */
	public synchronized QueryContainer getMissQueryContainerByGroup(int type, Date start, Date end, int idgroup) {
		try {
			return container(MISSES_SQL + "AND classblock.group_idgroup=@idgroup" + MISSES_ORDER,
					"SET @type = ?, @start = ?, @end = ?, @idgroup = ?", type, sqlDate(start), sqlDate(end), idgroup);
		} catch (SQLException e) {
			log("getMissQueryContainerByGroup(" + type + ", " + start + ", " + end + ", " + idgroup + ")", e);
			return null;
		}
	}

	/** As getMissQueryContainerByStudent, for the classblocks of the groups the teacher tutors. */
	public synchronized QueryContainer getMissQueryContainerByTeacher(int type, Date start, Date end, int idteacher) {
		try {
			return container(MISSES_SQL + "AND `group`.teacher_idteacher=@idteacher" + MISSES_ORDER,
					"SET @type = ?, @start = ?, @end = ?, @idteacher = ?", type, sqlDate(start), sqlDate(end),
					idteacher);
		} catch (SQLException e) {
			log("getMissQueryContainerByTeacher(" + type + ", " + start + ", " + end + ", " + idteacher + ")", e);
			return null;
		}
	}

	/** As getMissQueryContainerByStudent, for everyone. */
	public synchronized QueryContainer getMissQueryContainerAdminMode(int type, Date start, Date end) {
		try {
			return container(MISSES_SQL + MISSES_ORDER, "SET @type = ?, @start = ?, @end = ?", type, sqlDate(start),
					sqlDate(end));
		} catch (SQLException e) {
			log("getMissQueryContainerAdminMode(" + type + ", " + start + ", " + end + ")", e);
			return null;
		}
	}

	/**
	 * Sets type "to" on the misses of type "from" among the ids.
	 */
	private void changeMissType(Set<?> ids, int from, int to) throws SQLException {
		StringBuilder marks = new StringBuilder();
		Object[] values = new Object[ids.size() + 2];
		values[0] = to;
		values[1] = from;
		int i = 2;
		for (Object id : ids) {
			marks.append(i == 2 ? "?" : ",?");
			values[i++] = id;
		}
		update("UPDATE miss SET type=? WHERE type=? AND idmiss IN (" + marks + ")", values);
	}

	/** Turns the misses (type 1) with these ids into excused ones (type 2). */
	public synchronized void updateMisstoExcused(Set<?> ids) {
		try {
			changeMissType(ids, 1, 2);
		} catch (SQLException e) {
			log("updateMisstoExcused(" + ids + ")", e);
		}
	}

	/** Turns the excused misses (type 2) with these ids back into misses (type 1). */
	public synchronized void updateExcusedtoMiss(Set<?> ids) {
		try {
			changeMissType(ids, 2, 1);
		} catch (SQLException e) {
			log("updateExcusedtoMiss(" + ids + ")", e);
		}
	}

	// Contacts of students

	private static final String CONTACT_COLUMNS = "idcontact,name,surname1,surname2,address,phone,smsphone,parent,"
			+ "priority";

	/**
	 * The contact of the current row (columns as CONTACT_COLUMNS), priority included.
	 */
	private static Contact contact(ResultSet rs) throws SQLException {
		Contact contact = new Contact(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
				rs.getString(6), rs.getString(7), rs.getString(8));
		contact.setPriority(rs.getBoolean(9));
		return contact;
	}

	/** Inserts the contact for the student. */
	public synchronized void addContact(Contact contact, Integer idstudent) {
		try {
			insert("INSERT INTO contact (student_idstudent,name,surname1,surname2,address,phone,smsphone,parent) "
					+ "VALUES (?,?,?,?,?,?,?,?)", idstudent, contact.getName(), contact.getSurname1(),
					contact.getSurname2(), contact.getAddress(), contact.getPhone(), contact.getSmsphone(),
					contact.getParent());
		} catch (SQLException e) {
			log("addContact(" + contact.getName() + ", " + idstudent + ")", e);
		}
	}

	/** Updates the contact's fields except its priority. */
	public synchronized void updateContact(Contact contact) {
		try {
			update("UPDATE contact SET name=?,surname1=?,surname2=?,address=?,phone=?,smsphone=?,parent=? "
					+ "WHERE idcontact=?", contact.getName(), contact.getSurname1(), contact.getSurname2(),
					contact.getAddress(), contact.getPhone(), contact.getSmsphone(), contact.getParent(),
					contact.getIdContact());
		} catch (SQLException e) {
			log("updateContact(" + contact.getIdContact() + ")", e);
		}
	}

	/** Deletes the contact. */
	public synchronized void deleteContact(Integer idcontact) {
		try {
			update("DELETE FROM contact WHERE idcontact=?", idcontact);
		} catch (SQLException e) {
			log("deleteContact(" + idcontact + ")", e);
		}
	}

	/** The contact with that id, null when there is none. */
	public synchronized Contact getContact(int idcontact) {
		try {
			ResultSet rs = query("SELECT " + CONTACT_COLUMNS + " FROM contact WHERE idcontact=?", idcontact);
			Contact contact = rs.next() ? contact(rs) : null;
			rs.close();
			return contact;
		} catch (SQLException e) {
			log("getContact(" + idcontact + ")", e);
			return null;
		}
	}

	/** The student's contacts, priority ones first. */
	public synchronized Collection<Contact> getContactCollection(int idstudent) {
		Vector<Contact> contacts = new Vector<Contact>();
		try {
			ResultSet rs = query("SELECT " + CONTACT_COLUMNS + " FROM contact WHERE student_idstudent=? "
					+ "ORDER BY priority DESC,surname1,name", idstudent);
			while (rs.next())
				contacts.add(contact(rs));
			rs.close();
		} catch (SQLException e) {
			log("getContactCollection(" + idstudent + ")", e);
		}
		return contacts;
	}

	/** Stores the contact's priority. */
	public synchronized void updateContactPriority(Contact contact) {
		try {
			update("UPDATE contact SET priority=? WHERE idcontact=?", contact.isPriority(), contact.getIdContact());
		} catch (SQLException e) {
			log("updateContactPriority(" + contact.getIdContact() + ")", e);
		}
	}

	// Reports

	private static final String TYPE_COUNTS = "COUNT(CASE WHEN miss.type=1 THEN 1 END) AS misscount,"
			+ "COUNT(CASE WHEN miss.type=2 THEN 1 END) AS excusedcount,"
			+ "COUNT(CASE WHEN miss.type=3 THEN 1 END) AS delaycount,"
			+ "COUNT(CASE WHEN miss.type=4 THEN 1 END) AS expulsioncount";

	/**
	 * One row per student of the group with the counts of each type from start to end: idstudent,
	 * surname1, surname2, name, email, smsphone (readable also as "student.name" and so on),
	 * misscount, excusedcount, delaycount, expulsioncount. A null group (none chosen) gives no rows.
	 */
	public synchronized ResultSet studentReport1(Integer idgroup, Date start, Date end) {
		try {
			return query("SELECT student.idstudent,student.surname1,student.surname2,student.name,student.email,"
					+ "student.smsphone," + TYPE_COUNTS + " FROM student "
					+ "JOIN student_has_group ON student_has_group.student_idstudent=student.idstudent "
					+ "LEFT JOIN miss ON miss.student_idstudent=student.idstudent AND miss.date BETWEEN ? AND ? "
					+ "WHERE student_has_group.group_idgroup=? GROUP BY student.idstudent "
					+ "ORDER BY student.surname1,student.surname2,student.name", sqlDate(start), sqlDate(end), idgroup);
		} catch (SQLException e) {
			log("studentReport1(" + idgroup + ", " + start + ", " + end + ")", e);
			return null;
		}
	}

	/**
	 * One row per student of the group and subject with misses from start to end: surname1,
	 * surname2, name, subject, misscount, excusedcount, delaycount, expulsioncount.
	 */
	public synchronized ResultSet studentReport2(int idgroup, Date start, Date end) {
		try {
			return query("SELECT student.idstudent,student.surname1,student.surname2,student.name,"
					+ "CONCAT(subject.name) AS subject," + TYPE_COUNTS + " FROM student "
					+ "JOIN student_has_group ON student_has_group.student_idstudent=student.idstudent "
					+ "JOIN miss ON miss.student_idstudent=student.idstudent "
					+ "JOIN classblock ON classblock.idclassblock=miss.classblock_idclassblock "
					+ "JOIN subject ON subject.idsubject=classblock.subject_idsubject "
					+ "WHERE student_has_group.group_idgroup=? AND miss.date BETWEEN ? AND ? "
					+ "GROUP BY student.idstudent,subject.idsubject "
					+ "ORDER BY student.surname1,student.surname2,student.name,subject.name", idgroup, sqlDate(start),
					sqlDate(end));
		} catch (SQLException e) {
			log("studentReport2(" + idgroup + ", " + start + ", " + end + ")", e);
			return null;
		}
	}

	/**
	 * One row per miss of a student of the group from start to end: surname1, surname2, name, date,
	 * day_of_week, start, end, subject, type.
	 */
	public synchronized ResultSet studentReport4(int idgroup, Date start, Date end) {
		try {
			return query("SELECT student.surname1,student.surname2,student.name,miss.date,classblock.day_of_week,"
					+ "classblock.start,classblock.end,CONCAT(subject.name) AS subject,miss.type FROM miss "
					+ "JOIN student ON student.idstudent=miss.student_idstudent "
					+ "JOIN student_has_group ON student_has_group.student_idstudent=student.idstudent "
					+ "JOIN classblock ON classblock.idclassblock=miss.classblock_idclassblock "
					+ "JOIN subject ON subject.idsubject=classblock.subject_idsubject "
					+ "WHERE student_has_group.group_idgroup=? AND miss.date BETWEEN ? AND ? "
					+ "ORDER BY student.surname1,student.surname2,student.name,miss.date,classblock.start", idgroup,
					sqlDate(start), sqlDate(end));
		} catch (SQLException e) {
			log("studentReport4(" + idgroup + ", " + start + ", " + end + ")", e);
			return null;
		}
	}

	private static final String REPORT5_COLUMNS = "SELECT student.idstudent,student.surname1,student.surname2,"
			+ "student.name,student.email,student.smsphone,COUNT(miss.idmiss) AS misscount FROM student "
			+ "JOIN student_has_group ON student_has_group.student_idstudent=student.idstudent ";

	private static final String REPORT5_END = "WHERE student_has_group.group_idgroup=? GROUP BY student.idstudent "
			+ "ORDER BY student.surname1,student.surname2,student.name";

	/**
	 * One row per student of the group with misscount, the count of misses of that type from "from"
	 * to "to", and the student's columns as in studentReport1.
	 */
	public synchronized ResultSet studentReport5(int idgroup, int type, Date from, Date to) {
		try {
			return query(REPORT5_COLUMNS + "LEFT JOIN miss ON miss.student_idstudent=student.idstudent AND miss.type=? "
					+ "AND miss.date BETWEEN ? AND ? " + REPORT5_END, type, sqlDate(from), sqlDate(to), idgroup);
		} catch (SQLException e) {
			log("studentReport5(" + idgroup + ", " + type + ", " + from + ", " + to + ")", e);
			return null;
		}
	}

	/**
	 * As the other studentReport5, counting the misses of that type on that date in the classblock
	 * running at that time.
	 */
	public synchronized ResultSet studentReport5(int idgroup, int type, Date date, Time time) {
		try {
			return query(REPORT5_COLUMNS + "LEFT JOIN (miss JOIN classblock "
					+ "ON classblock.idclassblock=miss.classblock_idclassblock AND classblock.start<=? "
					+ "AND classblock.end>?) ON miss.student_idstudent=student.idstudent AND miss.type=? AND miss.date=? "
					+ REPORT5_END, time, time, type, sqlDate(date), idgroup);
		} catch (SQLException e) {
			log("studentReport5(" + idgroup + ", " + type + ", " + date + ", " + time + ")", e);
			return null;
		}
	}

	/**
	 * One row per subject with misses of the student from start to end: subject_name, miss,
	 * excused, delay, expulsion.
	 */
	public synchronized ResultSet reportStudentMissCount(int idstudent, Date start, Date end) {
		try {
			return query("SELECT CONCAT(subject.name) AS subject_name,COUNT(CASE WHEN miss.type=1 THEN 1 END) AS miss,"
					+ "COUNT(CASE WHEN miss.type=2 THEN 1 END) AS excused,"
					+ "COUNT(CASE WHEN miss.type=3 THEN 1 END) AS delay,"
					+ "COUNT(CASE WHEN miss.type=4 THEN 1 END) AS expulsion FROM miss "
					+ "JOIN classblock ON classblock.idclassblock=miss.classblock_idclassblock "
					+ "JOIN subject ON subject.idsubject=classblock.subject_idsubject "
					+ "WHERE miss.student_idstudent=? AND miss.date BETWEEN ? AND ? GROUP BY subject.idsubject "
					+ "ORDER BY subject.name", idstudent, sqlDate(start), sqlDate(end));
		} catch (SQLException e) {
			log("reportStudentMissCount(" + idstudent + ", " + start + ", " + end + ")", e);
			return null;
		}
	}

	// UI

	/**
	 * Replaces the rows of the table with those of the container. Each row's item id is the value
	 * of the container's first column (the entity id, as an Integer); the table's properties that
	 * the container also has are copied. A null container leaves the table empty.
	 */
	public synchronized void refreshTable(QueryContainer qc, Table table) {
		table.removeAllItems();
		if (qc == null)
			return;
		Collection<String> columns = qc.getContainerPropertyIds();
		String first = columns.iterator().next();
		for (Object row : qc.getItemIds()) {
			Integer id = ((Number) qc.getContainerProperty(row, first).getValue()).intValue();
			Item item = table.addItem(id);
			for (Object property : table.getContainerPropertyIds())
				if (columns.contains(property))
					item.getItemProperty(property).setValue(qc.getContainerProperty(row, property).getValue());
		}
	}
}
