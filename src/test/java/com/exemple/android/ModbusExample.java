package com.exemple.android;

/**
 * The library Modbus as a B4A program calls it, against the PLC stand-in (plc.PlcStandIn) on 127.0.0.1.
 * Arguments: the port, then the register to write and its value.
 */
public class ModbusExample {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]), ref = Integer.parseInt(args[1]), value = Integer.parseInt(args[2]);
		modbus_b4a plc = new modbus_b4a();
		System.out.println("Is_Online = " + modbus_b4a.Is_Online("127.0.0.1", port, 1000));
		System.out.println("Is_Online on port " + (port + 1) + " = " + modbus_b4a.Is_Online("127.0.0.1", port + 1, 1000));
		modbus_b4a.write_register("127.0.0.1", port, 1, ref, value);
		String registers = modbus_b4a.read_register("127.0.0.1", port, 1, ref, 2);
		System.out.println("read_register = " + registers);
		System.out.println("read_IO_register = " + modbus_b4a.read_IO_register("127.0.0.1", port, 1, 0, 16));
		String word = registers.substring(27, 32).replace(" ", "");
		System.out.println("HexadecimalToDecimal(" + word + ") = " + plc.HexadecimalToDecimal(word));
	}
}
