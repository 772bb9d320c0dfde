package org.garvidor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.StringJoiner;

import jdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A JDBC connection for scripts, which create one with the global `Db`. Values always go in as
 * statement parameters.
 */
public class DbClient {

	/**
	 * Scripts get one Factory through the global Db. Every client it opens shares the engine's
	 * JSON object.
	 */
	public static class Factory {

		private ScriptObjectMirror json;

		Factory(ScriptObjectMirror json) {
			this.json = json;
		}

		/**
		 * The driver's bundle is reached through the runtime bundle's DynamicImport-Package.
		 */
		public DbClient connect(String driverClass, String url, String user, String password) throws ClassNotFoundException, SQLException {
			Class.forName(driverClass);
			return new DbClient(DriverManager.getConnection(url, user, password), json);
		}

	}

	private Connection connection;
	private ScriptObjectMirror json;

	DbClient(Connection connection, ScriptObjectMirror json) {
		this.connection = connection;
		this.json = json;
	}

	/**
	 * A JavaScript array of row objects keyed by column label, built as JSON text and parsed with
	 * the engine's JSON object.
	 */
	public Object query(String sql, Object... params) throws SQLException {
		try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData meta = resultSet.getMetaData();
			StringJoiner rows = new StringJoiner(",", "[", "]");
			while (resultSet.next()) {
				StringJoiner row = new StringJoiner(",", "{", "}");
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = resultSet.getObject(i);
					// Nulls and numbers go in as bare JSON literals. Every other value, booleans
					// and dates included, becomes its toString() text in quotes. For example,
					// label "id" with value 7 gives "id":7.
					row.add(quote(meta.getColumnLabel(i)) + ":" + (value == null || value instanceof Number ? value : quote(value.toString())));
				}
				rows.add(row.toString());
			}
			// A result with no rows gives the text [] and so an empty array.
			return json.callMember("parse", rows.toString());
		}
	}

	/**
	 * Returns the number of rows changed.
	 */
	public int update(String sql, Object... params) throws SQLException {
		try (PreparedStatement statement = prepare(sql, params)) {
			return statement.executeUpdate();
		}
	}

	public void close() throws SQLException {
		connection.close();
	}

	private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		// JDBC parameters are numbered from 1, so params[0] fills the first ?.
		for (int i = 0; i < params.length; i++)
			statement.setObject(i + 1, params[i]);
		return statement;
	}

	private static String quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : text.toCharArray())
			json.append(c < ' ' || c == '"' || c == '\\' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return json.append('"').toString();
	}

}
