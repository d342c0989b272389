package com.exemple.android;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.SimpleRegister;

/**
 * This is the class name seen from B4A code.
 */
@BA.ShortName("Modbus")

@BA.Author("Example Author")
@BA.Version(1.00f)

@SuppressWarnings("all")
public class modbus_b4a {
	
	/**
     * Détermine si le service ou l'équipement est en service.
     * 
     * @param IP
     * @param Port
     * @param ms Temps en milliseconde après lequel la méthode renvoie "false"
     * @return true si le service est en service, false sinon
     
     */
	
	public static boolean Is_Online(String IP, int Port, int ms) throws IOException {
        boolean online;
        try {
            SocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(IP).getHostAddress(), Port);
            Socket s = new Socket();
            // A timeout of 0 waits without limit; a timeout, a refused connection or an unknown
            // host returns false.
            s.connect(sockaddr, ms);
            online = true;
            // The socket is only opened to test that the port is reachable and is closed at once;
            // no data is sent.
            s.close();
        } catch (IOException e) {
            System.out.println("Socket Request[" + IP + ":" + Port + ": Connection timed out.");
            online = false;
        }
        return online;
    }
	
	
	/**
     * Ecrit la valeur de donnée.
     * 
     * @param IP
     * @param port
     * @param unit_id
     * @param ref
     * @param data
     */
    public static void write_register (String IP, int port, int unit_id, int ref, int data) throws Exception{	  
       InetAddress addr = null;	  
       TCPMasterConnection con = null;
       		
		try {addr = InetAddress.getByName(IP);}
		catch (Exception ex) {				   
		ex.printStackTrace();
		throw ex;
		 }
	    	    
			try {		
       			    
			con = new TCPMasterConnection(addr);
			con.setPort(port);
			con.connect();
			System.out.println("Connected to " + addr.toString()+":"+ con.getPort());
			
			// Prepare the request
			ModbusRequest req = new WriteSingleRegisterRequest(ref, new SimpleRegister(data));
			// The unit id selects the slave behind the TCP address, for example behind a gateway.
			req.setUnitID(unit_id);
			
			
			
			// Show the request
			System.out.println("Request: " + req.getHexMessage());
						
			ModbusTransaction trans = new ModbusTCPTransaction(con);
			trans.setRequest(req);
			trans.execute();
			
			// The response is only printed here; the method returns nothing, and errors are
			// printed, then thrown to the caller.
			System.out.println("Response: " + trans.getResponse().getHexMessage());
			
			
			
			con.close();
				
			}catch (Exception e) {
				e.printStackTrace();
				if (con != null) con.close();
				throw e;
	          }	   
			
     }  
    
    
    /**
     * 
     * Lecture des valeurs des donnée.
     * 
     * @param IP
     * @param port
     * @param unit_id
     * @param ref
     * @param count
     * @return la réponse en hexadécimal, ou "ERROR"
     */
    
    public static String read_register (String IP, int port, int unit_id, int ref, int count){	  
 		
    	   	  
	    
		TCPMasterConnection con = null;
		try {
			InetAddress addr = InetAddress.getByName(IP);
			
			// Open the connection
			con = new TCPMasterConnection(addr);
			con.setPort(port);
			con.connect();
			System.out.println("Connected to " + addr.toString()+":"+ con.getPort());
			
			// Prepare the request
			ModbusRequest req = new ReadMultipleRegistersRequest(ref, count);
			req.setUnitID(unit_id);
						
			// Show the request
			System.out.println("Request: " + req.getHexMessage());
						
			ModbusTransaction trans = new ModbusTCPTransaction(con);
			trans.setRequest(req);
			trans.execute();
			
			// Any other response type raises ClassCastException, which the handler below turns
			// into "ERROR".
			ReadMultipleRegistersResponse res = (ReadMultipleRegistersResponse) trans.getResponse();
			String val_register = res.getHexMessage();
			
			
			// Close the connection
			con.close();
			return val_register; // return value register
				
			}catch (Exception e) {
				e.printStackTrace();
				if (con != null) con.close();
				// Every failure, from host lookup to a bad response, returns this same string, so
				// callers must check for it before treating the result as hex.
				return "ERROR";
			}
				   
    }
    
    
    /**
     * Lecture des entrées discrètes.
     *
     * @param IP
     * @param port
     * @param unit_id
     * @param ref
     * @param count
     * @return la réponse en hexadécimal, ou "ERROR"
     */
    
    public static String read_IO_register (String IP, int port, int unit_id, int ref, int count){	  
 		
    	   	  
	    
		TCPMasterConnection con = null;
		try {
			InetAddress addr = InetAddress.getByName(IP);
			
			// Open the connection and read discrete status (some slaves
			// cannot handle multiple requests as this is the case here!)
					    
			con = new TCPMasterConnection(addr);
			con.setPort(port);
			con.connect();
			System.out.println("Connected to " + addr.toString()+":"+ con.getPort());
					
			ReadInputDiscretesRequest req = new ReadInputDiscretesRequest(ref, count);
			req.setUnitID(unit_id);
			
			// Prepare the transaction
			System.out.println("Request: " + req.getHexMessage()); // display request
			ModbusTCPTransaction trans = new ModbusTCPTransaction(con);
			trans.setRequest(req);
			// Keeps this one request on the connection opened above rather than having the
			// transaction reopen it.
			trans.setReconnecting(false);
			trans.execute();
			
			ReadInputDiscretesResponse res = (ReadInputDiscretesResponse) trans.getResponse();
			
			
			System.out.println("Response: " + res.getHexMessage());
			System.out.println("Digital Inputs Status="+ res.getDiscretes().toString());
			String val_register = res.getHexMessage();			
						
			// Close the connection
			con.close();
			return val_register; // return value register
				
			}catch (Exception e) {
				e.printStackTrace();
				if (con != null) con.close();
				return "ERROR";
			}
				   
    }
    
    /**
     * Convertit une chaîne hexadécimale en entier.
     * 
     * @param hex
     * @return la valeur décimale
     */
    
   public int HexadecimalToDecimal(String hex) {
    // Base-16 parse, e.g. "00FF" gives 255. Empty text, non-hex characters, or values above
    // 7FFFFFFF throw NumberFormatException.
    return Integer.parseInt(hex, 16);
  }
   
   
   
   
}
