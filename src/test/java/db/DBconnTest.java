/*
 * Exercises DBconn against the SQLite file test.db, covering its printed output from main,
 * password checks, the stored password format and behaviour without an open connection. The tests
 * share that file, so each one clears the users table before inserting its own rows.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DBconnTest {

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for an in-memory buffer while the job runs and restores it in finally, so a
	 * failing job cannot leave stdout redirected for later tests.
	 */
	private static String printed(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void mainListsMariosAndChecksPasswordsOnEveryRun() throws Exception {
		// The first run's output is discarded; the second run is captured, so the counts below
		// show that repeating main still yields exactly two users.
		DBconn.main(new String[0]);
		List<String> lines = Arrays.asList(printed(() -> DBconn.main(new String[0])).split("\\R"));
		assertEquals(2, lines.stream().filter(l -> l.startsWith("Id: ")).count());
		assertEquals(1, lines.stream().filter(l -> l.endsWith("last name: Rossi")).count());
		assertEquals(1, lines.stream().filter(l -> l.endsWith("last name: Bianchi")).count());
		assertFalse(lines.stream().anyMatch(l -> l.contains("Smith")));
		int access = lines.indexOf("Access mario_rossi!");
		// The failure message must come after the successful access line.
		assertTrue(access >= 0 && lines.indexOf("Wrong username or password") > access);
	}

	@Test
	public void registeredUserIsCheckedAgainstStoredHash() throws Exception {
		DBconn db = new DBconn();
		db.createConnection();
		db.createTable();
		db.removeAllUsers();
		db.insertUser("john_smith", "John", "Smith", "pass2");
		assertTrue(db.checkPassword("john_smith", "pass2"));
		assertFalse(db.checkPassword("john_smith", "pass1"));
		assertFalse(db.checkPassword("nobody", "pass2"));
		db.closeConnection();
		// Reads test.db directly, bypassing DBconn, to inspect the raw stored password, which must
		// carry the bcrypt "$2a$12$" prefix.
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:test.db");
				ResultSet rs = con.createStatement().executeQuery("select password from users")) {
			assertTrue(rs.next());
			assertTrue(rs.getString(1).startsWith("$2a$12$"));
		}
	}

	/**
	 * Captures everything the jobs print; callers expect an empty string when no connection is
	 * open.
	 */
	private static String idle(DBconn db) throws Exception {
		return printed(() -> {
			db.createTable();
			db.removeAllUsers();
			db.insertUser("ghost", "Mario", "Ghost", "pass");
			db.printPersonFirstName("Mario");
			db.closeConnection();
		});
	}

	@Test
	public void jobsWithoutConnectionDoNothing() throws Exception {
		DBconn db = new DBconn();
		db.createConnection();
		db.createTable();
		db.removeAllUsers();
		db.insertUser("mario_rossi", "Mario", "Rossi", "pass1");
		db.closeConnection();
		assertEquals("", idle(db));
		assertEquals("", idle(new DBconn()));
		db.createConnection();
		assertTrue(db.checkPassword("mario_rossi", "pass1"));
		// Shows the insert attempted inside idle never reached the database.
		assertFalse(db.checkPassword("ghost", "pass"));
		db.closeConnection();
	}
}
