// Stand-in for the app's SQL Server (database ServerDTUInfo, port 1433): speaks the part of TDS 7.1 that jTDS 1.3.1 uses for ConSQL's calls and runs each statement in an in-memory H2 database (MSSQLServer mode).
package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves TDS clients on loopback with one thread and one H2 connection per socket, all sharing the
 * in-memory database that main loads once from the two scripts. Each client message is read whole
 * and handled by its type, the handler appends tokens to the reply buffer, and send then flushes
 * that buffer as one response. Statements run in H2 after prepare's rewriting, so their results
 * follow H2 rather than a real TDS server.
 */
public class DatabaseStandIn {

	static final String URL = "jdbc:h2:mem:ServerDTUInfo;MODE=MSSQLServer;DB_CLOSE_DELAY=-1"
			+ ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
	/** SQL_Latin1_General_CP1_CI_AS, the server's collation as TDS 7.1 sends it. */
	static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
	static final int PACKET = 4096;
	static final int SP_EXECUTESQL = 10;
	static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
	static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10;
	/** A string literal (left as is) or a jTDS parameter marker @Pn. */
	static final Pattern MARKER = Pattern.compile("'(?:[^']|'')*'|@P(\\d+)");
	static final Pattern SELECT = Pattern.compile("(?i)'(?:[^']|'')*'|\\bselect\\b");
	static final Pattern LITERAL_OR_FROM = Pattern.compile("(?i)'(?:[^']|'')*'|\\bfrom\\b");
	static final Pattern ALIAS_ITEM = Pattern.compile("(?s)(\\s*)([A-Za-z_]\\w*)\\s*=(?![=<>])\\s*(.*?)(\\s*)");

	/** Usage: DatabaseStandIn SCHEMA_SQL SEED_SQL [PORT]. Loads both scripts, starts the accept thread and returns. */
	public static void main(String[] args) throws Exception {
		try (Connection db = DriverManager.getConnection(URL)) {
			db.createStatement().execute("DROP ALL OBJECTS");
			for (int i = 0; i < 2; i++) {
				PreparedStatement script = db.prepareStatement("RUNSCRIPT FROM ? CHARSET 'UTF-8'");
				script.setString(1, args[i]);
				script.execute();
			}
		}
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 1433;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> new DatabaseStandIn().serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "database-stand-in");
		acceptor.start();
		System.out.println("Database stand-in listening on 127.0.0.1:" + port);
	}

	Connection db;
	int messageType;
	final ByteArrayOutputStream reply = new ByteArrayOutputStream();

	/** One client connection: a TDS message in, a reply out, until the client closes. */
	void serve(Socket socket) {
		try (socket; Connection h2 = DriverManager.getConnection(URL)) {
			db = h2;
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			while (true) {
				ByteBuffer message = ByteBuffer.wrap(readMessage(in)).order(ByteOrder.LITTLE_ENDIAN);
				switch (messageType) {
					case 0x12 -> preLogin();
					case 0x10 -> login();
					case 0x01 -> batch(StandardCharsets.UTF_16LE.decode(message).toString());
					case 0x03 -> rpc(message);
					// Any other message type, including an attention (cancel) request, closes the
					// connection; a real server would answer an attention with a DONE token and
					// keep the session.
					default -> { return; }
				}
				send(out);
			}
		} catch (IOException | SQLException e) {
			// the client has gone
		}
	}

	byte[] readMessage(DataInputStream in) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		byte[] header = new byte[8];
		do {
			in.readFully(header);
			byte[] body = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
			in.readFully(body);
			message.write(body);
			messageType = header[0];
		} while ((header[1] & 1) == 0);
		return message.toByteArray();
	}

	/** Sends the reply as packets of type 4, the last one flagged end of message. */
	void send(OutputStream out) throws IOException {
		byte[] data = reply.toByteArray();
		reply.reset();
		int offset = 0, id = 1;
		do {
			int n = Math.min(PACKET - 8, data.length - offset);
			int last = offset + n == data.length ? 1 : 0;
			out.write(new byte[] {4, (byte) last, (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
			out.write(data, offset, n);
			offset += n;
		} while (offset < data.length);
		out.flush();
	}

	/** PRELOGIN: version 8.0, encryption not supported (2). */
	void preLogin() {
		bytes(0, 0, 11, 0, 6, 1, 0, 17, 0, 1, 0xFF, 8, 0, 0, 0, 0, 0, 2);
	}

	/** LOGIN7: any user and password are accepted into ServerDTUInfo. */
	void login() {
		envChange(1, "ServerDTUInfo", "master");
		bytes(0xE3, 8, 0, 7, 5);
		reply.writeBytes(COLLATION);
		bytes(0);
		// The packet size is always PACKET, whatever size the client asked for at login; a real
		// server grants the size the client requested.
		envChange(4, String.valueOf(PACKET), String.valueOf(PACKET));
		byte[] product = ucs2("Microsoft SQL Server");
		bytes(0xAD);
		int16(10 + product.length);
		bytes(1, 0x71, 0, 0, 1, product.length / 2);
		reply.writeBytes(product);
		bytes(8, 0, 0x07, 0xF7);
		done(DONE, 0, 0, 0);
	}

	/** A plain SQL batch: jTDS sends one after login (SELECT @@MAX_PRECISION and SET lines); others go to H2. */
	void batch(String sql) {
		String[] lines = sql.trim().split("\r?\n");
		if (!lines[0].trim().equalsIgnoreCase("SELECT @@MAX_PRECISION")) {
			run(sql, List.of(), DONE, 0);
			return;
		}
		// Only the first line is checked, and the answer is always 38. Each SET line after it gets
		// an empty DONE and is never run, so the session options a real server would apply have no
		// effect here.
		bytes(0x81, 1, 0, 0, 0, 0, 0, 0x26, 4, 0, 0xD1, 4);
		int32(38);
		done(DONE, COUNT | MORE, 0xC1, 1);
		for (int i = 1; i < lines.length; i++) {
			done(DONE, i < lines.length - 1 ? MORE : 0, 0, 0);
		}
	}

	/** An RPC: sp_executesql runs in H2; sp_prepare, sp_cursorprepare, sp_cursoropen and the rest are refused, so jTDS falls back to sp_executesql. */
	void rpc(ByteBuffer message) {
		int nameLength = message.getShort() & 0xFFFF;
		int proc = nameLength == 0xFFFF ? message.getShort() : -1;
		String name = proc == -1 ? string(message, nameLength * 2) : "number " + proc;
		message.getShort();
		if (proc != SP_EXECUTESQL) {
			error(16999, "The database stand-in runs statements only through sp_executesql, not procedure " + name);
			done(DONEPROC, ERROR, 0, 0);
			return;
		}
		List<Object> values = new ArrayList<>();
		try {
			while (message.hasRemaining()) {
				int length = message.get() & 0xFF;
				message.position(message.position() + 2 * length + 1); // name, status flags
				values.add(param(message));
			}
		} catch (SQLException e) {
			error(e.getErrorCode(), e.getMessage());
			done(DONEPROC, ERROR, 0, 0);
			return;
		}
		boolean ok = run((String) values.get(0), values.subList(2, values.size()), DONEINPROC, MORE);
		bytes(0x79);
		int32(0);
		done(DONEPROC, ok ? 0 : ERROR, 0, 0);
	}

	/** An RPC parameter value: jTDS sends strings as NVARCHAR and ints as INTN. */
	Object param(ByteBuffer message) throws SQLException {
		int type = message.get() & 0xFF;
		if (type == 0x26) {
			message.get();
			int length = message.get();
			return length == 0 ? null : length == 8 ? (Object) message.getLong() : (Object) message.getInt();
		}
		if (type == 0xE7) {
			message.position(message.position() + 2 + COLLATION.length);
			int length = message.getShort() & 0xFFFF;
			return length == 0xFFFF ? null : string(message, length);
		}
		// Parameters of any other TDS type are refused with this error, while a real server
		// accepts them.
		throw new SQLException("The database stand-in does not take parameters of TDS type 0x" + Integer.toHexString(type), "HY004", 50000);
	}

	/** Runs one statement in H2 and writes its result set or update count, ended by a DONE-type token; false if it failed. */
	boolean run(String sql, List<Object> params, int doneToken, int more) {
		try (PreparedStatement statement = prepare(sql, params)) {
			if (statement.execute()) {
				rows(statement.getResultSet(), doneToken, more);
			} else {
				done(doneToken, COUNT | more, 0, statement.getUpdateCount());
			}
			return true;
		} catch (SQLException e) {
			error(e.getErrorCode(), e.getMessage());
			done(doneToken, ERROR | more, 0, 0);
			return false;
		}
	}

	/** Translates T-SQL to H2 where they differ: select items Name=expr become expr AS "Name", markers @Pn become ?. */
	PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		Matcher m = MARKER.matcher(aliases(sql));
		StringBuilder h2 = new StringBuilder();
		List<Integer> order = new ArrayList<>();
		while (m.find()) {
			if (m.group(1) != null) {
				order.add(Integer.parseInt(m.group(1)));
				m.appendReplacement(h2, "?");
			}
		}
		m.appendTail(h2);
		PreparedStatement statement = db.prepareStatement(h2.toString());
		for (int i = 0; i < order.size(); i++) {
			statement.setObject(i + 1, params.get(order.get(i)));
		}
		return statement;
	}

	/** Rewrites the items Name=expr of every select list (last select first, so earlier offsets hold). */
	static String aliases(String sql) {
		StringBuilder text = new StringBuilder(sql);
		List<Integer> lists = new ArrayList<>();
		Matcher m = SELECT.matcher(sql);
		while (m.find()) {
			if (m.group().charAt(0) != '\'') {
				lists.add(m.end());
			}
		}
		for (int k = lists.size() - 1; k >= 0; k--) {
			List<Integer> cuts = new ArrayList<>(List.of(lists.get(k)));
			int depth = 0, i = lists.get(k);
			for (; i < text.length(); i++) {
				char c = text.charAt(i);
				Matcher word = LITERAL_OR_FROM.matcher(text).region(i, text.length()).useTransparentBounds(true);
				if (word.lookingAt()) {
					if (c != '\'' && depth == 0) {
						break;
					}
					i = word.end() - 1;
				} else if (c == '(') {
					depth++;
				} else if (c == ')' && depth-- == 0) {
					break;
				} else if (depth == 0 && c == ',') {
					cuts.add(i + 1);
				}
			}
			cuts.add(i + 1);
			for (int j = cuts.size() - 2; j >= 0; j--) {
				int start = cuts.get(j), end = cuts.get(j + 1) - 1;
				Matcher item = ALIAS_ITEM.matcher(text.substring(start, end));
				if (item.matches()) {
					text.replace(start, end, item.group(1) + item.group(3) + " AS \"" + item.group(2) + "\"" + item.group(4));
				}
			}
		}
		return text.toString();
	}

	/** COLMETADATA and a ROW per row: INT, BIGINT, BIT, FLOAT and DATETIME as such, the rest as NVARCHAR. */
	void rows(ResultSet rs, int doneToken, int more) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int n = meta.getColumnCount();
		char[] kinds = new char[n + 1];
		bytes(0x81);
		int16(n);
		for (int i = 1; i <= n; i++) {
			int16(0);
			int16(meta.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1);
			switch (meta.getColumnType(i)) {
				case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> { kinds[i] = 'I'; bytes(0x26, 4); }
				case Types.BIGINT -> { kinds[i] = 'L'; bytes(0x26, 8); }
				case Types.BOOLEAN, Types.BIT -> { kinds[i] = 'B'; bytes(0x68, 1); }
				// DECIMAL and NUMERIC values go out as 8-byte floats and lose digits beyond a
				// double's precision; a real server sends them as DECIMAL with their own precision
				// and scale.
				case Types.DOUBLE, Types.FLOAT, Types.REAL, Types.DECIMAL, Types.NUMERIC -> { kinds[i] = 'D'; bytes(0x6D, 8); }
				case Types.TIMESTAMP, Types.DATE -> { kinds[i] = 'T'; bytes(0x6F, 8); }
				default -> { kinds[i] = 'S'; bytes(0xE7); int16(8000); reply.writeBytes(COLLATION); }
			}
			byte[] label = ucs2(meta.getColumnLabel(i));
			bytes(label.length / 2);
			reply.writeBytes(label);
		}
		int count = 0;
		while (rs.next()) {
			count++;
			bytes(0xD1);
			for (int i = 1; i <= n; i++) {
				value(rs, i, kinds[i]);
			}
		}
		done(doneToken, COUNT | more, 0xC1, count);
	}

	void value(ResultSet rs, int i, char kind) throws SQLException {
		switch (kind) {
			case 'I' -> { int v = rs.getInt(i); if (rs.wasNull()) bytes(0); else { bytes(4); int32(v); } }
			case 'L' -> { long v = rs.getLong(i); if (rs.wasNull()) bytes(0); else { bytes(8); int64(v); } }
			case 'B' -> { boolean v = rs.getBoolean(i); if (rs.wasNull()) bytes(0); else bytes(1, v ? 1 : 0); }
			case 'D' -> { double v = rs.getDouble(i); if (rs.wasNull()) bytes(0); else { bytes(8); int64(Double.doubleToLongBits(v)); } }
			case 'T' -> {
				Timestamp v = rs.getTimestamp(i);
				if (v == null) {
					bytes(0);
				} else {
					// DATETIME: days since 1900-01-01, then three-hundredths of a second since midnight
					LocalDateTime t = v.toLocalDateTime();
					bytes(8);
					int32((int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate()));
					int32((int) (t.toLocalTime().toNanoOfDay() * 3 / 10_000_000));
				}
			}
			default -> {
				String v = rs.getString(i);
				if (v == null) {
					int16(0xFFFF);
				} else {
					int16(v.length() * 2);
					reply.writeBytes(ucs2(v));
				}
			}
		}
	}

	/** ERROR token: number, state 1, class 16, message, server name, no procedure, line 1. */
	void error(int number, String message) {
		byte[] text = ucs2(message), server = ucs2("DatabaseStandIn");
		bytes(0xAA);
		int16(4 + 1 + 1 + 2 + text.length + 1 + server.length + 1 + 2);
		int32(number);
		// Every error gets state 1 and class 16, where a real server sends each error's own state
		// and severity.
		bytes(1, 16);
		int16(message.length());
		reply.writeBytes(text);
		bytes(server.length / 2);
		reply.writeBytes(server);
		bytes(0);
		int16(1);
	}

	void envChange(int type, String newValue, String oldValue) {
		byte[] now = ucs2(newValue), old = ucs2(oldValue);
		bytes(0xE3);
		int16(3 + now.length + old.length);
		bytes(type, now.length / 2);
		reply.writeBytes(now);
		bytes(old.length / 2);
		reply.writeBytes(old);
	}

	void done(int token, int status, int command, int count) {
		bytes(token);
		int16(status);
		int16(command);
		int32(count);
	}

	void bytes(int... values) {
		for (int v : values) {
			reply.write(v);
		}
	}

	void int16(int v) {
		bytes(v, v >> 8);
	}

	void int32(int v) {
		bytes(v, v >> 8, v >> 16, v >> 24);
	}

	void int64(long v) {
		int32((int) v);
		int32((int) (v >> 32));
	}

	static byte[] ucs2(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	static String string(ByteBuffer message, int length) {
		byte[] b = new byte[length];
		message.get(b);
		return new String(b, StandardCharsets.UTF_16LE);
	}
}
