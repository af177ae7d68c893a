/*
 * Stand-in for the OBD-II Bluetooth adapter and the car behind it, for Robolectric (the app's
 * host here). install() bonds a device named like a real adapter in Robolectric's Bluetooth
 * shadows; SocketShadow (registered in robolectric.properties) gives each socket that the app
 * connects a link to this adapter, and one long-lived thread answers what the app writes:
 * - the 8-byte start command: "OK";
 * - frames [ECU id high, ECU id low, length, service, data...], answered from the ECU's id + 8 in
 *   one frame, or in a first frame (0x10) and consecutive frames (0x21, 0x22 ...) of 10 bytes;
 *   what is not supported gets [.., 0x7F, service, 0x12];
 * - the trip commands: "PTR\r" (record pointer), "hh,hh\r" (EEPROM write), "TRIPS\r" and "DEL\r".
 * The engine ECU 7E0 answers modes 01 and 21 from a simulated drive that changes over time; the
 * hybrid ECU 7E2 answers 21 01, 21 80 and 21 81; 7E0, 7B0 (ABS), 780 (air bags) and 7E2 (BMS)
 * hold trouble codes and clear them on 04 and 14. setSilent(true) unplugs it.
 */
package obdadapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class ObdAdapter {
	public static final String NAME = "OBDII";
	public static final String ADDRESS = "00:1D:A5:68:98:8B";

	static final int ENGINE = 0xE0, HYBRID = 0xE2, ABS = 0xB0, AIRBAGS = 0x80;
	/** Block voltages of the hybrid pack (21 81): V01 .. V14, then the auxiliary battery and VB. */
	public static final double[] BLOCK_VOLTS = new double[16];
	static {
		for (int i = 0; i < 14; i++)
			BLOCK_VOLTS[i] = 15.20 + 0.05 * i;
		BLOCK_VOLTS[14] = 12.60;
		BLOCK_VOLTS[15] = 14.10;
	}

	private static final LinkedBlockingQueue<Object[]> requests = new LinkedBlockingQueue<>();
	private static Thread server;
	private static volatile boolean silent;
	/** The fuel system status byte of mode 01 PID 03: 0x02 is closed loop. */
	public static volatile int fuelSystem = 0x02;
	private static long start;
	/** Trouble codes per ECU, by the read that reports them: 0x0300, 0x0700, 0x0A00, 0x1380 .. 0x1382. */
	static final Map<Integer, Map<Integer, List<Integer>>> codes = new HashMap<>();
	static final byte[] eeprom = new byte[256];

	/** Bonds the adapter and gives it a new car: codes set, EEPROM empty, answering. */
	public static BluetoothDevice install() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		synchronized (ObdAdapter.class) {
			silent = false;
			start = System.nanoTime();
			Arrays.fill(eeprom, (byte) 0);
			codes.clear();
			setCodes(ENGINE, 0x0300, 0x0420, 0x0171, 0x0300);
			setCodes(ENGINE, 0x0700, 0x0301);
			setCodes(ENGINE, 0x0A00, 0x0420);
			setCodes(ENGINE, 0x1382, 0x0171);
			setCodes(ENGINE, 0x1381, 0x0300);
			setCodes(ABS, 0x1382, 0x4040);
			setCodes(ABS, 0x1381, 0x4035);
			setCodes(ABS, 0x1380);
			setCodes(AIRBAGS, 0x1382, 0x8001);
			setCodes(AIRBAGS, 0x1381, 0xC100);
			setCodes(HYBRID, 0x1382, 0x0A80);
			setCodes(HYBRID, 0x1381, 0x0A7F);
			setCodes(HYBRID, 0x0700, 0x0A1F);
			if (server == null) {
				server = new Thread(ObdAdapter::serve, "OBD adapter");
				server.setDaemon(true);
				server.start();
			}
		}
		requests.clear();
		return device;
	}

	/** An unplugged adapter answers nothing. */
	public static void setSilent(boolean unplugged) {
		silent = unplugged;
	}

	static void setCodes(int ecu, int read, Integer... dtcs) {
		codes.computeIfAbsent(ecu, k -> new HashMap<>()).put(read, new ArrayList<>(Arrays.asList(dtcs)));
	}

	private static void serve() {
		while (true) {
			try {
				Object[] request = requests.poll(1, TimeUnit.SECONDS);
				if (request == null || silent)
					continue;
				byte[] answer;
				synchronized (ObdAdapter.class) {
					answer = answer((byte[]) request[1]);
				}
				((Link) request[0]).toApp.put(answer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static byte[] answer(byte[] request) {
		String text = new String(request, StandardCharsets.US_ASCII);
		if (text.matches("[0-9A-F]{2},[0-9A-F]{2}\r+")) {
			eeprom[Integer.parseInt(text.substring(0, 2), 16)] = (byte) Integer.parseInt(text.substring(3, 5), 16);
			return ascii("OK\r");
		}
		if (request.length == 8 && request[0] >= '0' && request[0] <= '9')
			return ascii("OK\r");
		if (text.equals("PTR\r"))
			return ascii(String.format("PTR: %02X\r", eeprom[0] & 0xFF));
		if (text.equals("TRIPS\r"))
			return ascii(trips());
		if (text.equals("DEL\r")) {
			Arrays.fill(eeprom, (byte) 0);
			return ascii("OK\r");
		}
		if (request.length < 4 || request[0] != 0x07)
			return ascii("?\r");
		int ecu = request[1] & 0xFF, service = request[3] & 0xFF;
		int arg = request[2] > 1 ? request[4] & 0xFF : 0;
		byte[] data = data(ecu, service, arg);
		if (data == null)
			return frames(ecu, new byte[] { 0x7F, (byte) service, 0x12 });
		return frames(ecu, concat(new byte[] { (byte) (service | 0x40) }, data));
	}

	/** What follows the answer's service byte, or null when the ECU does not support the request. */
	static byte[] data(int ecu, int service, int arg) {
		Map<Integer, List<Integer>> ecuCodes = codes.get(ecu);
		if (ecuCodes == null)
			return null;
		if (service == 0x04 || service == 0x14) {
			for (List<Integer> list : ecuCodes.values())
				list.clear();
			return new byte[0];
		}
		if (service == 0x03 || service == 0x07 || service == 0x0A || service == 0x13) {
			List<Integer> list = ecuCodes.get(service == 0x13 ? 0x1300 | arg : service << 8);
			if (list == null)
				return null;
			byte[] data = new byte[1 + 2 * list.size()];
			data[0] = (byte) list.size();
			for (int i = 0; i < list.size(); i++)
				word(data, 1 + 2 * i, list.get(i));
			return data;
		}
		if (ecu == ENGINE && (service == 0x01 || service == 0x21)) {
			byte[] value = engine(arg);
			return value == null ? null : concat(new byte[] { (byte) arg }, value);
		}
		if (ecu == HYBRID && service == 0x21) {
			switch (arg) {
			case 0x01:
				return concat(new byte[] { 0x01 }, hybrid());
			case 0x80:
				return new byte[] { (byte) 0x80, (byte) 0x80 };
			case 0x81:
				byte[] volts = new byte[1 + 2 * BLOCK_VOLTS.length];
				volts[0] = (byte) 0x81;
				for (int i = 0; i < BLOCK_VOLTS.length; i++)
					word(volts, 1 + 2 * i, (int) Math.round(BLOCK_VOLTS[i] * 65535 / 79.99));
				return volts;
			}
		}
		return null;
	}

	/** The simulated drive, t seconds after install. */
	static double seconds() {
		return (System.nanoTime() - start) / 1e9;
	}

	public static int speed() {
		return (int) Math.round(50 + 30 * Math.sin(seconds() / 6));
	}

	static int rpm() {
		return 1000 + speed() * 22 + (int) (150 * Math.sin(seconds() / 2.3));
	}

	static byte[] engine(int pid) {
		double t = seconds(), load = 20 + speed() / 3.0 + 10 * Math.sin(t / 2.3);
		switch (pid) {
		case 0x00:
			return new byte[] { (byte) 0xBE, 0x3F, (byte) 0x80, 0x00 };
		case 0x01:
			return new byte[] { (byte) (0x80 | codes.get(ENGINE).get(0x0300).size()), 0x07, (byte) 0xE5, 0x00 };
		case 0x03:
			return new byte[] { (byte) fuelSystem, 0x00 };
		case 0x04:
			return new byte[] { (byte) (load * 255 / 100) };
		case 0x05:
			return new byte[] { (byte) (88 + 40) };
		case 0x06:
			return new byte[] { (byte) (128 + 4 * Math.sin(t)) };
		case 0x07:
			return new byte[] { (byte) 131 };
		case 0x0B:
			return new byte[] { (byte) (40 + speed() / 4) };
		case 0x0C:
			return word(new byte[2], 0, rpm() * 4);
		case 0x0D:
			return new byte[] { (byte) speed() };
		case 0x0E:
			return new byte[] { (byte) ((12 + 64) * 2) };
		case 0x0F:
			return new byte[] { (byte) (30 + 40) };
		case 0x10:
			return word(new byte[2], 0, (int) ((rpm() / 1000.0 * 4 + speed() * 0.04) * 100));
		case 0x11:
			return new byte[] { (byte) ((10 + speed() / 4) * 255 / 100) };
		case 0x2F:
			return new byte[] { (byte) ((65 - t / 60) * 255 / 100) };
		}
		return null;
	}

	/** The 22 values of 21 01 on the hybrid ECU. */
	static byte[] hybrid() {
		double t = seconds();
		byte[] d = new byte[22];
		d[0] = engine(0x04)[0];
		d[1] = engine(0x0B)[0];
		d[2] = (byte) (30 + 40);
		d[3] = (byte) (25 + 40);
		d[4] = (byte) 101;
		d[5] = (byte) (88 + 40);
		word(d, 6, rpm() * 4);
		d[8] = (byte) speed();
		word(d, 9, (int) t);
		d[11] = engine(0x11)[0];
		d[12] = d[13] = (byte) (speed() * 255 / 200);
		d[14] = 12;
		word(d, 15, 345);
		d[17] = 0x04;
		d[18] = (byte) 0xD2;
		word(d, 19, (int) (13800 + 300 * Math.sin(t / 5)));
		d[21] = (byte) ((60 + 5 * Math.sin(t / 7)) * 255 / 100);
		return d;
	}

	/** Records from address 8 up to the pointer, 8 bytes each: time, distance x100, fuel x1000. */
	static String trips() {
		StringBuilder sb = new StringBuilder();
		int last = eeprom[0] & 0xFF;
		for (int address = 8, n = 1; address <= last && address + 5 < eeprom.length; address += 8, n++)
			sb.append(n).append(" Time ").append(unsigned(address)).append(" Dist ").append(unsigned(address + 2))
					.append(" Fuel ").append(unsigned(address + 4)).append("\n\r");
		return sb.toString();
	}

	private static int unsigned(int address) {
		return ((eeprom[address] & 0xFF) << 8) | (eeprom[address + 1] & 0xFF);
	}

	/** One single frame, or a first frame and consecutive frames, each 10 bytes. */
	static byte[] frames(int ecu, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte id = (byte) (ecu + 8);
		if (payload.length <= 7) {
			byte[] frame = new byte[10];
			frame[0] = 0x07;
			frame[1] = id;
			frame[2] = (byte) payload.length;
			System.arraycopy(payload, 0, frame, 3, payload.length);
			out.write(frame, 0, 10);
			return out.toByteArray();
		}
		byte[] frame = { 0x07, id, 0x10, (byte) payload.length, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(payload, 0, frame, 4, 6);
		out.write(frame, 0, 10);
		for (int i = 6, seq = 1; i < payload.length; i += 7, seq++) {
			frame = new byte[] { 0x07, id, (byte) (0x20 | (seq & 0x0F)), 0, 0, 0, 0, 0, 0, 0 };
			System.arraycopy(payload, i, frame, 3, Math.min(7, payload.length - i));
			out.write(frame, 0, 10);
		}
		return out.toByteArray();
	}

	private static byte[] word(byte[] to, int at, int value) {
		to[at] = (byte) (value >> 8);
		to[at + 1] = (byte) value;
		return to;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/** Both directions of one connected socket: what the app writes goes to the server thread. */
	static final class Link {
		final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
		private byte[] pending = new byte[0];
		volatile boolean closed;

		final InputStream in = new InputStream() {
			@Override
			public int available() {
				synchronized (Link.this) {
					byte[] next;
					while ((next = toApp.poll()) != null)
						pending = concat(pending, next);
					return pending.length;
				}
			}

			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (available() == 0) {
					if (closed)
						throw new IOException("socket closed");
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				synchronized (Link.this) {
					int n = Math.min(len, pending.length);
					System.arraycopy(pending, 0, b, off, n);
					pending = Arrays.copyOfRange(pending, n, pending.length);
					return n;
				}
			}
		};

		final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (closed)
					throw new IOException("socket closed");
				requests.add(new Object[] { Link.this, Arrays.copyOfRange(b, off, off + len) });
			}
		};
	}

	/** The app's Bluetooth sockets: each connect() opens a new link to this adapter. */
	@Implements(BluetoothSocket.class)
	public static class SocketShadow {
		private Link link;

		@Implementation
		protected void connect() throws IOException {
			link = new Link();
		}

		@Implementation
		protected boolean isConnected() {
			return link != null && !link.closed;
		}

		@Implementation
		protected InputStream getInputStream() throws IOException {
			if (link == null)
				throw new IOException("not connected");
			return link.in;
		}

		@Implementation
		protected OutputStream getOutputStream() throws IOException {
			if (link == null)
				throw new IOException("not connected");
			return link.out;
		}

		@Implementation
		protected void close() {
			if (link != null)
				link.closed = true;
		}
	}
}
