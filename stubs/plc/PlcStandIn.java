// Stand-in for the PLC (a device, not rebuilt): jamod's own Modbus TCP slave on 127.0.0.1 at the port given.
// Holding registers and discrete inputs 0 to 499, all 0. Typed lines: "ADDRESS VALUE" sets a holding register,
// "in ADDRESS 0|1" a discrete input. Each register that a master writes is printed.
package plc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.Register;

public class PlcStandIn {
	public static void main(String[] args) throws Exception {
		SimpleProcessImage image = serve(Integer.parseInt(args[0]));
		System.out.println("PLC stand-in on 127.0.0.1:" + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			try {
				if (w[0].equals("in"))
					((SimpleDigitalIn) image.getDigitalIn(Integer.parseInt(w[1]))).set(w[2].equals("1"));
				else
					image.getRegister(Integer.parseInt(w[0])).setValue(Integer.parseInt(w[1]));
				System.out.println("set: " + line.trim());
			} catch (RuntimeException e) {
				System.out.println("? ADDRESS VALUE, or in ADDRESS 0|1: " + e);
			}
		}
	}

	/** Serves a new process image at port; the tests use it too. */
	public static SimpleProcessImage serve(int port) throws Exception {
		SimpleProcessImage image = new SimpleProcessImage();
		for (int i = 0; i < 500; i++) {
			image.addRegister(new HoldingRegister(i));
			image.addDigitalIn(new SimpleDigitalIn(false));
		}
		ModbusCoupler.getReference().setProcessImage(image);
		ModbusTCPListener listener = new ModbusTCPListener(2, InetAddress.getByName("127.0.0.1"));
		listener.setPort(port);
		listener.start();
		// The listener binds on its own thread: wait until it answers.
		for (int i = 0;; i++)
			try (Socket s = new Socket("127.0.0.1", port)) {
				return image;
			} catch (IOException e) {
				if (i == 100)
					throw e;
				Thread.sleep(20);
			}
	}

	/** A holding register that prints what a master writes to it. */
	static class HoldingRegister implements Register {
		private final int address;
		private volatile int value;

		HoldingRegister(int address) {
			this.address = address;
		}

		public int getValue() {
			return value;
		}

		public int toUnsignedShort() {
			return value;
		}

		public short toShort() {
			return (short) value;
		}

		public byte[] toBytes() {
			return new byte[] { (byte) (value >> 8), (byte) value };
		}

		public void setValue(int v) {
			value = v & 0xFFFF;
		}

		public void setValue(short v) {
			setValue((int) v);
		}

		public void setValue(byte[] b) {
			setValue((b[0] & 0xFF) << 8 | b[1] & 0xFF);
			System.out.println("written: register " + address + " = " + value);
		}
	}
}
