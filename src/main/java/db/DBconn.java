/*
 * Keeps one SQLite connection to a local file database and runs user-table operations over it:
 * creating the table, clearing it, inserting users with bcrypt-hashed passwords, listing users by
 * first name and checking a password. Every operation goes through the shared connection field, so
 * createConnection must run first, and most methods silently return when it is null or closed.
 * main runs the whole sequence as a demo, ending with one matching and one mismatched password
 * check.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.springframework.security.crypto.bcrypt.BCrypt;

public class DBconn {

	/**
	 * Null means no open connection; closeConnection resets it to null after closing.
	 */
	private Connection con = null;
	
	
	public void createConnection() throws SQLException {
        // A relative path, so the database file is resolved against the working directory.
        String url = "jdbc:sqlite:test.db";
        con = DriverManager.getConnection(url);

        if (con != null && !con.isClosed()) 
            System.out.println("Connected!");
	}
	
	public void closeConnection() throws SQLException {
		if(con == null) return;
		con.close();
		con=null;
	}
	
	public void createTable() throws SQLException{
		if (con == null || con.isClosed()) return;
		// There is no key or unique constraint, so inserting the same username twice stores two
		// rows.
		String query = "CREATE TABLE IF NOT EXISTS users(id varchar(200), username varchar(50), first_name varchar(50), last_name varchar(50), password varchar(50));";
		Statement stmt = con.createStatement();
		stmt.executeUpdate(query);
		stmt.close();
	}
	
	public void removeAllUsers() throws SQLException{
		if (con == null || con.isClosed()) return;
		Statement stmt = con.createStatement();
        stmt.executeUpdate("DELETE from users;");
		stmt.close();
	}
	
	
	public void insertUser(String username, String first_name, String last_name, String password) throws SQLException {
		
		if (con == null || con.isClosed()) return;
		
		PreparedStatement stmt = con.prepareStatement("INSERT INTO users VALUES(?, ?, ?, ?, ?);");

        // A random UUID becomes the id, so ids differ across calls even for identical user data.
        String id = UUID.randomUUID().toString();
        
        stmt.setString(1, id);
        stmt.setString(2, username);
        stmt.setString(3, first_name);
        stmt.setString(4, last_name);
        // Cost 12 means 2^12 bcrypt rounds; the salt is stored inside the hash, which
        // checkPassword reads back.
        stmt.setString(5, BCrypt.hashpw(password, BCrypt.gensalt(12)));
        
        stmt.executeUpdate();
        
        stmt.close();
        
	}
	
	public void printPersonFirstName(String first_name) throws SQLException {
		if (con == null || con.isClosed()) return;
		String query = "select * from users where first_name=?;";
		PreparedStatement stmt = con.prepareStatement(query);
		stmt.setString(1, first_name);
		ResultSet rs = stmt.executeQuery();
		System.out.println("Results:");
		while (rs.next()) System.out.println("Id: " + rs.getString(1) + " last name: " +rs.getString("last_name"));
		stmt.close();
	}
	
	public boolean checkPassword(String user, String password) throws SQLException {
		String query = "select password from users where username=?;";
		PreparedStatement stmt = con.prepareStatement(query);
		stmt.setString(1, user);
		ResultSet rs = stmt.executeQuery();
		String password_hash = null;
		while(rs.next()) password_hash = rs.getString(1);
		stmt.close();
		// An unknown username yields no rows and so false, the same result as a wrong password.
		if(password_hash == null) return false;
		return BCrypt.checkpw(password, password_hash);
	}
	

	public static void main(String[] args) {
		DBconn connector = new DBconn();
		
		try {
			connector.createConnection();
			connector.createTable();
			// Clearing first keeps reruns from piling up duplicate users, since insertUser never
			// checks for existing ones.
			connector.removeAllUsers();
			connector.insertUser("mario_rossi", "Mario", "Rossi", "pass1");
			connector.insertUser("john_smith", "John", "Smith", "pass2");
			connector.insertUser("mario_bianchi", "Mario", "Bianchi", "pass3");
			connector.printPersonFirstName("Mario");
			if(connector.checkPassword("mario_rossi", "pass1")) System.out.println("Access mario_rossi!");
			else System.out.println("Wrong username or password");
			// pass2 was stored for john_smith, so this check prints the failure message.
			if(connector.checkPassword("mario_rossi", "pass2")) System.out.println("Access mario_rossi!");
			else System.out.println("Wrong username or password");
			connector.closeConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
        
	}

}
