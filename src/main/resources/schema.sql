-- Schema of the attendance manager database (MariaDB 10.11, InnoDB, utf8mb4).
-- Load it into an empty database: mysql -h127.0.0.1 -uroot DBNAME < schema.sql
-- The tables are dropped first, so the file can be loaded again; that deletes all data.
-- It ends with one administrator teacher, login admin, password admin.

DROP TABLE IF EXISTS contact;
DROP TABLE IF EXISTS miss;
DROP TABLE IF EXISTS classblock;
DROP TABLE IF EXISTS student_has_group;
DROP TABLE IF EXISTS `group`;
DROP TABLE IF EXISTS subject;
DROP TABLE IF EXISTS term;
DROP TABLE IF EXISTS student;
DROP TABLE IF EXISTS teacher;

CREATE TABLE teacher (
  idteacher INT NOT NULL AUTO_INCREMENT,
  login     VARCHAR(45)  NOT NULL,
  password  VARCHAR(45)  NOT NULL,              -- lower-case hex SHA-1 (DatabaseStorage.getPasswordHash)
  fullname  VARCHAR(45)  NOT NULL DEFAULT '',
  email     VARCHAR(255) NOT NULL DEFAULT '',
  comment   VARCHAR(45)  NOT NULL DEFAULT '',
  admin     TINYINT(1)   NOT NULL DEFAULT 0,
  PRIMARY KEY (idteacher),
  UNIQUE KEY uq_teacher_login (login)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE student (
  idstudent INT NOT NULL AUTO_INCREMENT,
  surname1  VARCHAR(45) NOT NULL DEFAULT '',
  surname2  VARCHAR(45) NOT NULL DEFAULT '',
  name      VARCHAR(45) NOT NULL,
  email     VARCHAR(45) NULL,                   -- NULL when empty
  smsphone  VARCHAR(45) NULL,                   -- NULL when empty (the SMS tools test for null)
  photo     MEDIUMBLOB  NULL,
  PRIMARY KEY (idstudent)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE term (
  idterm  INT NOT NULL AUTO_INCREMENT,
  name    VARCHAR(45) NOT NULL,
  comment VARCHAR(45) NULL,                     -- NULL when empty
  start   DATE NOT NULL,
  end     DATE NOT NULL,
  PRIMARY KEY (idterm)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE subject (
  idsubject INT NOT NULL AUTO_INCREMENT,
  name      VARCHAR(45)  NOT NULL,
  comment   VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (idsubject),
  UNIQUE KEY uq_subject_name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `group` (
  idgroup           INT NOT NULL AUTO_INCREMENT,
  name              VARCHAR(45)  NOT NULL,
  comment           VARCHAR(255) NOT NULL DEFAULT '',
  teacher_idteacher INT NULL,                   -- the tutor; NULL when the group has none
  PRIMARY KEY (idgroup),
  UNIQUE KEY uq_group_name (name),
  KEY fk_group_teacher_idx (teacher_idteacher),
  CONSTRAINT fk_group_teacher FOREIGN KEY (teacher_idteacher)
    REFERENCES teacher (idteacher) ON DELETE SET NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE student_has_group (
  student_idstudent INT NOT NULL,
  group_idgroup     INT NOT NULL,
  PRIMARY KEY (student_idstudent, group_idgroup),
  KEY fk_shg_group_idx (group_idgroup),
  CONSTRAINT fk_shg_student FOREIGN KEY (student_idstudent) REFERENCES student (idstudent) ON DELETE CASCADE,
  CONSTRAINT fk_shg_group   FOREIGN KEY (group_idgroup)     REFERENCES `group` (idgroup)   ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Deleting a term, teacher, subject or group that a classblock uses is refused (RESTRICT).
CREATE TABLE classblock (
  idclassblock      INT NOT NULL AUTO_INCREMENT,
  term_idterm       INT NOT NULL,
  teacher_idteacher INT NOT NULL,
  subject_idsubject INT NOT NULL,
  group_idgroup     INT NOT NULL,
  day_of_week       TINYINT NOT NULL,           -- 1=Sunday..7=Saturday, as DAYOFWEEK()
  start             TIME NOT NULL,
  end               TIME NOT NULL,
  PRIMARY KEY (idclassblock),
  KEY fk_cb_term_idx (term_idterm),
  KEY fk_cb_teacher_idx (teacher_idteacher),
  KEY fk_cb_subject_idx (subject_idsubject),
  KEY fk_cb_group_idx (group_idgroup, day_of_week),
  CONSTRAINT fk_cb_term    FOREIGN KEY (term_idterm)       REFERENCES term (idterm),
  CONSTRAINT fk_cb_teacher FOREIGN KEY (teacher_idteacher) REFERENCES teacher (idteacher),
  CONSTRAINT fk_cb_subject FOREIGN KEY (subject_idsubject) REFERENCES subject (idsubject),
  CONSTRAINT fk_cb_group   FOREIGN KEY (group_idgroup)     REFERENCES `group` (idgroup)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE miss (
  idmiss                  INT NOT NULL AUTO_INCREMENT,
  student_idstudent       INT NOT NULL,
  classblock_idclassblock INT NOT NULL,
  date                    DATE NOT NULL,
  type                    TINYINT NOT NULL,     -- 1 miss, 2 excused, 3 delay, 4 expulsion
  PRIMARY KEY (idmiss),
  UNIQUE KEY uq_miss (student_idstudent, classblock_idclassblock, date, type),
  KEY fk_miss_cb_idx (classblock_idclassblock, date),
  KEY miss_date_idx (date, type),
  CONSTRAINT fk_miss_student    FOREIGN KEY (student_idstudent)       REFERENCES student (idstudent)       ON DELETE CASCADE,
  CONSTRAINT fk_miss_classblock FOREIGN KEY (classblock_idclassblock) REFERENCES classblock (idclassblock) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A student who has contacts cannot be deleted (RESTRICT).
CREATE TABLE contact (
  idcontact         INT NOT NULL AUTO_INCREMENT,
  student_idstudent INT NOT NULL,
  name              VARCHAR(45) NOT NULL,
  surname1          VARCHAR(45) NOT NULL DEFAULT '',
  surname2          VARCHAR(45) NOT NULL DEFAULT '',
  address           VARCHAR(45) NOT NULL DEFAULT '',   -- also the contact's e-mail (Contact.getEmail)
  phone             VARCHAR(45) NOT NULL DEFAULT '',
  smsphone          VARCHAR(45) NOT NULL DEFAULT '',
  parent            VARCHAR(45) NOT NULL DEFAULT '',
  priority          TINYINT(1)  NOT NULL DEFAULT 0,
  PRIMARY KEY (idcontact),
  KEY fk_contact_student_idx (student_idstudent),
  CONSTRAINT fk_contact_student FOREIGN KEY (student_idstudent) REFERENCES student (idstudent)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The administrator of a fresh install: login admin, password admin (its SHA-1, lower-case hex).
INSERT INTO teacher (login, password, fullname, email, comment, admin)
VALUES ('admin', 'd033e22ae348aeb5660fc2140aec35850c4da997', 'Administrator', '', '', 1);
