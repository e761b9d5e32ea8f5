// Stand-in for the DTU gateway (TCP port 74): keeps each unit's state, loaded from a data file, and answers and changes it as commands ask.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the units from the data file once, then answers one request frame per connection. The
 * command byte fixes the frame length, and a bad header or checksum gets no reply. The
 * synchronized answer method reads or changes the unit named by the frame's index and ext bytes in
 * the shared map. While a unit's state has the BUSY bit set, parameter writes and control commands
 * leave it unchanged and only echo its state.
 */
public class GatewayStandIn {

	/** One unit: readings, alarm byte, state word and the parameter bytes [6..29] of the read reply. */
	static class Unit {
		int oxygen, temperature, alarm, state;
		final byte[] para = new byte[30];
	}

	static final int BUSY = 0x10;

	final Map<Integer, Unit> units = new HashMap<>();

	/** Usage: GatewayStandIn UNITS_FILE [PORT]. Starts the accept thread and returns. */
	public static void main(String[] args) throws IOException {
		GatewayStandIn gateway = new GatewayStandIn();
		gateway.load(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 74;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> gateway.serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "gateway-accept");
		acceptor.start();
		System.out.println("Gateway stand-in on 127.0.0.1:" + port + ", " + gateway.units.size() + " units");
	}

	static int key(int dtuIndex, int ext) {
		return (dtuIndex << 8) | ext;
	}

	static int number(String s) {
		return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
	}

	/** Each line: dtuIndex ext oxygen temperature alarm state, then parameter bytes 6..29; '#' starts a comment. */
	void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			int hash = line.indexOf('#');
			String[] f = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
			if (f[0].isEmpty())
				continue;
			if (f.length < 6 || f.length > 30)
				throw new IOException("Bad unit line: " + line);
			Unit u = new Unit();
			u.oxygen = number(f[2]);
			u.temperature = number(f[3]);
			u.alarm = number(f[4]);
			u.state = number(f[5]);
			for (int i = 6; i < f.length; i++)
				u.para[i] = (byte) number(f[i]);
			units.put(key(number(f[0]), number(f[1])), u);
		}
	}

	/** Reads one request frame, answers it and closes; a frame it does not know gets no answer. */
	void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[4];
			in.readFully(head);
			if (head[0] != (byte) 0xCC || head[1] != (byte) 0xCC)
				return;
			int length;
			switch (head[2]) {
			case 0x02: length = 4 + 3 * (head[3] & 0xFF) + 1; break;
			case 6: case 8: length = 7; break;
			case 0x11: case 0x13: case 0x16: case 0x17: length = 8; break;
			case 0x15: length = 19; break;
			case 0x18: length = 25; break;
			default: return;
			}
			byte[] frame = new byte[length];
			System.arraycopy(head, 0, frame, 0, 4);
			in.readFully(frame, 4, length - 4);
			if (checksum(frame, length - 1) != frame[length - 1])
				return;
			byte[] reply = answer(frame);
			if (reply == null)
				return;
			OutputStream out = socket.getOutputStream();
			out.write(reply);
			out.flush();
		} catch (IOException e) {
			// the client went away; nothing to answer
		}
	}

	/** Byte sum, modulo 256, of frame[2 .. end-1]. */
	static byte checksum(byte[] frame, int end) {
		byte sum = 0;
		for (int i = 2; i < end; i++)
			sum += frame[i];
		return sum;
	}

	static byte[] reply(int length, byte cmd) {
		byte[] r = new byte[length];
		r[0] = (byte) 0xCD;
		r[1] = (byte) 0xCD;
		r[2] = (byte) (cmd | 0x80);
		return r;
	}

	static byte[] sealed(byte[] r) {
		r[r.length - 1] = checksum(r, r.length - 1);
		return r;
	}

	synchronized byte[] answer(byte[] f) {
		byte cmd = f[2];
		if (cmd == 0x02)
			return poll(f);
		Unit u = units.get(key(((f[3] & 0xFF) << 8) | (f[4] & 0xFF), f[5] & 0xFF));
		if (u == null)
			return null; // an offline unit does not answer
		if (cmd == 6 || cmd == 8) {
			byte[] r = reply(cmd == 6 ? 25 : 31, cmd);
			System.arraycopy(f, 3, r, 3, 3);
			System.arraycopy(u.para, 6, r, 6, r.length - 7);
			return sealed(r);
		}
		int state = u.state;
		if ((u.state & BUSY) == 0) {
			if (cmd == 0x15 || cmd == 0x18) {
				System.arraycopy(f, 6, u.para, 6, 12);
				if (cmd == 0x18)
					System.arraycopy(f, 18, u.para, 24, 6);
			} else
				state = control(u, cmd, f[6]);
		}
		byte[] r = reply(8, cmd);
		System.arraycopy(f, 3, r, 3, 3);
		r[6] = (byte) state;
		return sealed(r);
	}

	/** Applies a control command to the unit; returns the state word for the reply. */
	static int control(Unit u, byte type, byte word) {
		int s = u.state;
		switch (type) {
		case 0x11:
			switch (word) {
			case 0x00: s &= ~(0x01 | 0x02); break;
			case 0x01: s = (s & 0x01) == 0 ? (s | 0x01) & ~0x02 : (s | 0x04) & ~0x20; break;
			case 0x02: s |= 0x02; break;
			case 0x04: s &= ~(0x04 | 0x20); break;
			case 0x05: s = (s | 0x04) & ~0x20; break;
			case 0x06: s |= 0x20; break;
			}
			break;
		case 0x13:
			return s | 0x08; // calibration shows in the reply only
		case 0x16:
			s = word == 1 ? s | 0x80 : word == 0 ? s & ~0x80 : s;
			break;
		case 0x17:
			s = word == 1 ? s | 0x04 : word == 0 ? s & ~0x04 : s;
			break;
		}
		u.state = s;
		return s;
	}

	/** Poll reply: six bytes per requested unit, all zero for a unit the gateway does not know. */
	byte[] poll(byte[] f) {
		int n = f[3] & 0xFF;
		byte[] r = reply(n * 6 + 4, (byte) 0x02);
		for (int i = 0; i < n; i++) {
			int p = 4 + i * 3, q = 3 + i * 6;
			Unit u = units.get(key(((f[p] & 0xFF) << 8) | (f[p + 1] & 0xFF), f[p + 2] & 0xFF));
			if (u == null)
				continue;
			r[q] = (byte) (u.oxygen >> 8);
			r[q + 1] = (byte) u.oxygen;
			r[q + 2] = (byte) (u.temperature >> 8);
			r[q + 3] = (byte) u.temperature;
			r[q + 4] = (byte) u.alarm;
			r[q + 5] = (byte) u.state;
		}
		return sealed(r);
	}
}
