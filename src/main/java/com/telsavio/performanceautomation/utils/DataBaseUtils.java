/*
 * JDBC helpers that open a new connection on each call, using the system properties dbUrl,
 * dbUsername and dbPassword. Each runs one prepared statement and closes the statement and
 * connection in finally. One sets the status of a run for a given node and returns the affected
 * row count, swallowing errors. The other reads one user row by email into a map and throws when
 * there is no match or any error occurs.
 */
package com.telsavio.performanceautomation.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

public class DataBaseUtils {

	public long updateJobStatus(String runID,String status,String nodename) {
		Connection conn = null;
		PreparedStatement prepareStatement = null;
		// Placeholders are bound in order: status, run_id, nodes.
		String SQLupdate = "UPDATE hp_usm.run SET  status = ? WHERE run_id = ? and nodes= ?";
		int rowsAffected=0;
		try {
			System.out.println("Run ID: " + runID);
			System.out.println("Node Name: " + nodename);
			String url = System.getProperty("dbUrl");
			Properties props = new Properties();
			props.setProperty("user", System.getProperty("dbUsername"));
			props.setProperty("password", System.getProperty("dbPassword"));
			conn = DriverManager.getConnection(url, props);
			prepareStatement = conn.prepareStatement(SQLupdate);
			prepareStatement.setString(1, status);
			prepareStatement.setString(2, runID);
			prepareStatement.setString(3, nodename);
			// The count is 0 when no row matches run and node.
			rowsAffected = prepareStatement.executeUpdate();
			System.out.println(rowsAffected);
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (prepareStatement != null) {
					prepareStatement.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 return rowsAffected; 
	}
	
	public HashMap<String,String> getEPAMUserDetails(String emailAddress) throws Exception{
		Connection conn = null;
		PreparedStatement statement = null;
		String query="select * from hp_usm.bot_users where email=?";
		// On success the map has exactly five keys, taken from the matching columns.
		HashMap<String,String> map=new HashMap<String, String>();
		try {
			String url = System.getProperty("dbUrl");
			Properties props = new Properties();
			props.setProperty("user", System.getProperty("dbUsername"));
			props.setProperty("password", System.getProperty("dbPassword"));
			conn = DriverManager.getConnection(url, props);
			statement = conn.prepareStatement(query);
			statement.setString(1, emailAddress);
			ResultSet rs = statement.executeQuery();
			// Only the first matching row is read if the email appears more than once.
			if (rs.next()) {
				map.put("username", rs.getString("username"));
				map.put("accountname", rs.getString("accountname"));
				map.put("hostname", rs.getString("hostname"));
				map.put("systemname", rs.getString("systemname"));
				map.put("sm_name", rs.getString("sm_name"));
			}
			else {
				throw new Exception("No results found for user " + emailAddress + "  in bot_users table.");
			}
		} catch (Exception e) {
			// Every failure, including the no-results exception above, is replaced by this generic
			// message, and the inner message is dropped.
			throw new Exception("Unable to get EPAM details for the user " + emailAddress);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 return map;
	}

}
