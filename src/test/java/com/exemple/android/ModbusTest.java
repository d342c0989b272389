/*
 * Calls modbus_b4a's static Modbus functions against a jamod slave that PlcStandIn serves on a
 * loopback port, and against a freed port where nothing listens. The slave is started once for the
 * class and never reset, so values one test writes stay for the next. Reads give hex bytes, three
 * characters each, or "ERROR".
 */
package com.exemple.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleProcessImage;

import org.junit.BeforeClass;
import org.junit.Test;

import plc.PlcStandIn;

/** The library against jamod's slave on 127.0.0.1. */
public class ModbusTest {
	static int port, closed;
	static SimpleProcessImage plc;

	@BeforeClass
	public static void serve() throws Exception {
		// Both sockets are open at once, so the two ports differ.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			closed = b.getLocalPort();
		}
		plc = PlcStandIn.serve(port);
	}

	@Test
	public void isOnlineOnlyWhereTheSlaveListens() throws Exception {
		assertTrue(modbus_b4a.Is_Online("127.0.0.1", port, 1000));
		assertFalse(modbus_b4a.Is_Online("127.0.0.1", closed, 1000));
	}

	@Test
	public void writtenRegisterReadsBack() throws Exception {
		modbus_b4a.write_register("127.0.0.1", port, 1, 7, 0x1234);
		assertEquals(0x1234, plc.getRegister(7).getValue());
		// Header and byte count, then the registers 7 and 8, a byte each three characters.
		assertEquals("01 03 04 12 34 00 00 ", modbus_b4a.read_register("127.0.0.1", port, 1, 7, 2).substring(18));
		try {
			// Register 600 lies outside the slave's registers, so the slave rejects the write and
			// it throws.
			modbus_b4a.write_register("127.0.0.1", port, 1, 600, 1);
			fail("a rejected write returned normally");
		} catch (ModbusSlaveException expected) {
		}
	}

	@Test
	public void readsFailAsError() {
		assertEquals("ERROR", modbus_b4a.read_register("127.0.0.1", port, 1, 600, 1));
		// An unreachable port also gives "ERROR" rather than an exception.
		assertEquals("ERROR", modbus_b4a.read_register("127.0.0.1", closed, 1, 0, 1));
		assertEquals("ERROR", modbus_b4a.read_IO_register("127.0.0.1", port, 1, 600, 8));
	}

	@Test
	public void readsDiscreteInputs() {
		((SimpleDigitalIn) plc.getDigitalIn(2)).set(true);
		((SimpleDigitalIn) plc.getDigitalIn(9)).set(true);
		// After the six skipped bytes come unit 01, function 02, byte count 02, then input 2 as
		// bit 2 of 0x04 and input 9 as bit 1 of 0x02.
		assertEquals("01 02 02 04 02 ", modbus_b4a.read_IO_register("127.0.0.1", port, 1, 0, 16).substring(18));
	}

	@Test
	public void convertsHex() {
		assertEquals(1234, new modbus_b4a().HexadecimalToDecimal("04d2"));
		// Upper-case digits are accepted too.
		assertEquals(255, new modbus_b4a().HexadecimalToDecimal("FF"));
	}
}
