/*
 * Runs an Android service that polls a Modbus PLC on a timer and turns one status register into
 * Android notifications. Each timer1 tick starts the service again through StartServiceAt.
 * service_start then runs data_plc on a background thread. That pass picks an endpoint
 * (set_connect, which rereads set_PLC.ini through set_ip while not connected), reads the
 * configured register ranges and output coils into the shared static arrays _mw, _hw and _qw, and
 * evaluates notifications. All state shared between threads and with main lives in static fields,
 * and service_create must run before the first tick because it builds the folders, loads
 * Notification.ini and starts timer1.
 */
package belletix.projet;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ServiceHelper;

import com.exemple.android.modbus_b4a;

public class msg extends Service {

	/**
	 * Returns the class literal that serves as this service's handle when other modules refer to
	 * it.
	 */
	public static Class<?> getObject() {
		return msg.class;
	}

	@Override
	public void onCreate() {
		// mostCurrent is set first so the event subs raised below can reach _service and main
		// through it.
		mostCurrent = this;
		// The BA context is built only once per process; a later re-creation of the service reuses
		// it and skips the reflection and sub loading.
		if (processBA == null) {
			processBA = new BA(this, null, null,
					"belletix.projet", "belletix.projet.msg");
			try {
				// Process globals are initialised by reflection through main's
				// initializeProcessGlobals; any failure is rethrown unchecked so the service never
				// runs with half-initialised statics.
				java.lang.Class<?> c = java.lang.Class.forName(
						BA.applicationContext.getPackageName() + ".main");
				java.lang.reflect.Method m = c.getMethod(
						"initializeProcessGlobals");
				m.invoke(null, (Object[]) null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// htSubs, filled here, is the map handleStart consults to find the service_start sub
			// and its parameter count.
			processBA.loadHtSubs(this.getClass());
			ServiceHelper.init();
		}
		// A new ServiceHelper is made for every instance; data_plc reaches it through mostCurrent
		// to call StopForeground.
		_service = new ServiceHelper(this);
		processBA.service = this;
		processBA.setActivityPaused(false);
		BA.LogInfo("** Service (msg) Create **");
		// Raising service_create runs _service_create, which starts timer1.
		processBA.raiseEvent(null, "service_create");
	}

@Override
		public void onStart(android.content.Intent intent, int startId) {
		
		// The legacy onStart and onStartCommand both route into handleStart.
		handleStart(intent);
		}
		
		@Override
		public int onStartCommand(android.content.Intent intent, int flags, int startId) {
			handleStart(intent);
			// START_NOT_STICKY keeps the system from restarting a killed service on its own;
			// further passes come from the timer1 schedule.
			return android.app.Service.START_NOT_STICKY;
		}
		
		private void handleStart(android.content.Intent intent) {
			BA.LogInfo("** Service (msg) Start **");
			java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
			if (startEvent != null) {
				// When service_start declares a parameter, the start intent is wrapped; a null
				// intent leaves the wrapper uninitialised.
				if (startEvent.getParameterTypes().length > 0) {
					anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
					if (intent != null) {
						// Intents forwarded by msg_BR carry the original broadcast in this extra,
						// so the sub receives that broadcast rather than the forwarding intent.
						if (intent.hasExtra("b4a_internal_intent"))
							iw.setObject((android.content.Intent) intent.getParcelableExtra("b4a_internal_intent"));
						else
							iw.setObject(intent);
					}
					processBA.raiseEvent(null, "service_start", iw);
				}
				else {
					processBA.raiseEvent(null, "service_start");
				}
			}
		}
	
	
	@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	@Override
	public void onDestroy() {
		BA.LogInfo("** Service (msg) Destroy **");
		// The destroy event is raised before service and mostCurrent are cleared, so the sub can
		// still use them.
		processBA.raiseEvent(null, "service_destroy");
		processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
	}
	
private ServiceHelper _service;
    /**
     * Shared BA context of this service, used by every static sub for events, threads and error
     * capture.
     */
    public static BA processBA;

/**
 * Null between onDestroy and the next onCreate; data_plc and service_create dereference it.
 */
static msg mostCurrent;
public Common __c = null;
public main _main = null;
public charts _charts = null;
/**
 * Holds the raw lines of set_PLC.ini after set_ip.
 */
public static msg._accessoires _plc_project = null;
public static anywheresoftware.b4a.objects.Timer _timer1 = null;
public static anywheresoftware.b4a.objects.Timer _timer_timeout = null;
public static anywheresoftware.b4a.objects.Timer _timerconnect = null;
public static anywheresoftware.b4a.objects.Timer _timer_reconnect = null;
public static anywheresoftware.b4a.objects.NotificationWrapper _notification1 = null;
public static modbus_b4a _my_plc = null;
public static modbus_b4a _my_main_plc = null;
public static boolean _connected = false;
public static boolean _err_ip = false;
public static boolean _no_ip = false;
/**
 * Size of _mw and _hw, set to 65536 in process_globals.
 */
public static int _max_register = 0;
/**
 * _mw holds register values indexed by register address, and _hw holds the same registers as hex
 * text.
 */
public static int[] _mw = null;
public static String[] _hw = null;
/**
 * Output words read by lit_out, stored from index _first_qw upward.
 */
public static int[] _qw = null;
/**
 * Range tables with 200 entries; lit_data reads entries 1 to _nb_read_data, and set_notification
 * appends to _addr_item.
 */
public static int[] _addr_item = null;
public static int[] _addr_min = null;
public static int[] _addr_max = null;
public static int _nb_register = 0;
public static int _nb_read_data = 0;
public static String _folder_page = "";
public static String _folder_project = "";
public static String _folder_pics = "";
public static String _folder_bgd = "";
public static String _adr_ip = "";
public static String _adr_ip_ext = "";
public static String _adr_ip_loc = "";
public static int _unit_id = 0;
public static int _port = 0;
public static int _port_ext = 0;
public static int _port_loc = 0;
public static int _offset_rw = 0;
public static int _offset_r_c = 0;
public static int _first_qw = 0;
public static long _tick = 0L;
public static String _page = "";
public static int _adr_max = 0;
public static int _adr_min = 0;
public static int _qw_max = 0;
public static int _qw_min = 0;
/**
 * One note text and one invert flag for each of the 32 status bits.
 */
public static String[] _note = null;
public static boolean[] _inv_note = null;
public static int _adr_notification = 0;
public static boolean _enable_notification = false;
public static boolean _sound_notification = false;
public static boolean _vibrate_notification = false;
public static boolean _archive_notification = false;
/**
 * While stopped, data_plc sets the timer period to this factor times 10 seconds.
 */
public static int _polling_exit = 0;
public static boolean _servicestarted = false;
public static boolean _stop = false;
public static String _new_note = "";
public static String _old_note = "";
public static boolean _wait = false;
public static boolean _started = false;
public static boolean _first_read = false;
public static boolean _ev = false;
public static boolean _maj_note = false;
public static boolean _pause = false;
public static boolean _on_line = false;
/**
 * Poll periods in milliseconds; _polling takes the value of whichever endpoint answered last.
 */
public static int _polling = 0;
public static int _wifi_polling = 0;
public static int _edge_polling = 0;
public static anywheresoftware.b4a.agraham.threading.Threading _thread1 = null;
public static anywheresoftware.b4a.agraham.threading.Threading _thread2 = null;
public static anywheresoftware.b4a.agraham.threading.Threading _set_timer_connected = null;
public static anywheresoftware.b4a.agraham.threading.Threading _set_timer_reading = null;
public static anywheresoftware.b4a.agraham.threading.Threading _set_timer_timeout = null;
public static anywheresoftware.b4a.agraham.threading.Threading _plc_write_2 = null;
public static int _adr_mem = 0;
public static int _adr_mem_2 = 0;
public static int _adr_bit = 0;
public static int _val_mem = 0;
public static int _val_mem_2 = 0;
public static int _bp_state = 0;
public static int _reconnect = 0;
public static boolean _wait_for_read = false;
public static boolean _wait_for_write = false;
public static boolean _wait_thread = false;
public static int _adr_ctrl = 0;
public static double _value_ctrl = 0;
public static boolean _enable_ctrl = false;
public static int _thr = 0;
public static int _fct = 0;
public static boolean _bp_up = false;
public static boolean _bp_down = false;
public static int _fx = 0;
public static double _ttim = 0;
public static double _t_ping = 0;
public static double _t_wait = 0;
public static String _old_ip = "";
public static int _ping = 0;
public static int _check_error = 0;
/**
 * Holds 16 text slots, indices 0 to 15, each reset to "" by Initialize.
 */
public static class _accessoires{
public boolean IsInitialized;
public String[] data;
public void Initialize() {
IsInitialized = true;
data = new String[(int) (15 + 1)];
java.util.Arrays.fill(data,"");
}
@Override
 public String toString() {
 return BA.TypeToString(this, false);}
}
/**
 * One polling pass, run on the READING_PLC thread. The elapsed time of the pass is stored in
 * _ping.
 */
public static String  _data_plc() throws Exception{
try {
_t_ping = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
if (_stop==anywheresoftware.b4a.keywords.Common.True) { 
// While stopped, the period becomes the exit factor in seconds times ten, e.g. _polling_exit 3
// gives 3*10*1000 = 30000 ms.
_timer1.setInterval((int) (_polling_exit*10*1000));
 }else {
_timer1.setInterval(_polling);
 };
// A pass does work when running, or when stopped with notifications on and a positive exit factor.
// It is skipped while no settings file was found, the address is flagged in error, or polling is
// paused.
if (_stop==anywheresoftware.b4a.keywords.Common.False || (_enable_notification==anywheresoftware.b4a.keywords.Common.True && _polling_exit>0)) { 
if (_no_ip==anywheresoftware.b4a.keywords.Common.False && _err_ip==anywheresoftware.b4a.keywords.Common.False && _pause==anywheresoftware.b4a.keywords.Common.False) { 
_set_connect();
_read_plc();
// When notifications are off but an archived event is still open, the foreground notification with
// id 1 is removed instead.
if (_maj_note==anywheresoftware.b4a.keywords.Common.True) { 
if (_enable_notification==anywheresoftware.b4a.keywords.Common.True) { 
_execute_notification();
 }else {
if (_ev==anywheresoftware.b4a.keywords.Common.True) { 
mostCurrent._service.StopForeground((int) (1));};
 };
 };
 };
 };
_ping = (int) (anywheresoftware.b4a.keywords.Common.DateTime.getNow()-_t_ping);
 } 
       catch (Exception e) {
			// Errors are only recorded, so the thread ends quietly and the timer keeps scheduling
			// passes; _ping is not updated for a failed pass.
			processBA.setLastException(e); };
return "";
}
/**
 * Builds the alert text from the 32-bit status word and posts or archives it.
 */
public static String  _execute_notification() throws Exception{
String _hx = "";
int _status = 0;
int _i = 0;
int _adr = 0;
int _notecount = 0;
anywheresoftware.b4a.objects.streams.File.TextWriterWrapper _r = null;
long _date1 = 0L;
_adr = (int) (_adr_notification*2);
if (_offset_rw+_adr>32767) { 
_adr = (int) (32767);};
// The status word joins two register texts, the higher index first. E.g. _hw[x+1] "0000" and
// _hw[x] "0005" give "00000005", which parses to 5 with bits 0 and 2 set.
_hx = _hw[_offset_rw+_adr+1]+_hw[_adr+_offset_rw];
_status = anywheresoftware.b4a.keywords.Common.Bit.ParseInt(_hx,(int) (16));
_notification1.setSound(_sound_notification);
_notification1.setVibrate(_vibrate_notification);
_notification1.setAutoCancel(anywheresoftware.b4a.keywords.Common.True);
_new_note = "";
_notecount = (int) (0);
// one status bit per note; inv_note selects whether the note shows on a 0 or a 1 bit
{
final double step135 = 1;
final double limit135 = 31;
for (_i = (int) (0); (step135 > 0 && _i <= limit135) || (step135 < 0 && _i >= limit135); _i += step135) {
// And with 2^i, divided by 2^i, yields 1 for a set bit and 0 for a clear one. E.g. status 5 and i
// 2: 5 And 4 = 4, and 4/4 = 1.
if (anywheresoftware.b4a.keywords.Common.Bit.And(_status,(int) (anywheresoftware.b4a.keywords.Common.Power(2,_i)))/(double)anywheresoftware.b4a.keywords.Common.Power(2,_i)==1) { 
if (_inv_note[_i]==anywheresoftware.b4a.keywords.Common.False && (_note[_i]).equals("") == false) { 
// Each matching note with text is appended with a trailing "." and counted; notes with empty text
// never count.
_new_note = _new_note+_note[_i]+".";
_notecount = (int) (_notecount+1);
 };
 };
if (anywheresoftware.b4a.keywords.Common.Bit.And(_status,(int) (anywheresoftware.b4a.keywords.Common.Power(2,_i)))/(double)anywheresoftware.b4a.keywords.Common.Power(2,_i)==0) { 
if (_inv_note[_i]==anywheresoftware.b4a.keywords.Common.True && (_note[_i]).equals("") == false) { 
_new_note = _new_note+_note[_i]+".";
_notecount = (int) (_notecount+1);
 };
 };
 }
};
// With no active note, _old_note is cleared so the same set of alerts notifies again once it
// returns.
if (_notecount==0) { 
_old_note = "";
 };
// A notification is posted only when the text changed and at least one note is active. It always
// uses id 1, so a new text replaces the previous one.
if ((_new_note).equals(_old_note) == false && _notecount!=0) { 
_notification1.SetInfo(processBA,"ALERT HMIMM",_new_note,"msg");
_notification1.Notify((int) (1));
_old_note = _new_note;
// Archiving appends a "notes,time,date" line to Notification.csv in the project folder and marks
// an open event in _ev.
if (_archive_notification==anywheresoftware.b4a.keywords.Common.True) { 
_r = new anywheresoftware.b4a.objects.streams.File.TextWriterWrapper();
_r.Initialize(anywheresoftware.b4a.keywords.Common.File.OpenOutput(_folder_project,"Notification.csv",anywheresoftware.b4a.keywords.Common.True).getObject());
_date1 = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
_r.WriteLine(_new_note.trim()+","+anywheresoftware.b4a.keywords.Common.DateTime.Time(_date1)+","+anywheresoftware.b4a.keywords.Common.DateTime.Date(_date1));
_r.Close();
_ev = anywheresoftware.b4a.keywords.Common.True;
 };
 };
// When all notes have cleared after an archived event, a closing line starting with "RAS" is
// appended and the event is marked closed.
if (_notecount==0 && _ev==anywheresoftware.b4a.keywords.Common.True) { 
_new_note = "";
_r = new anywheresoftware.b4a.objects.streams.File.TextWriterWrapper();
_r.Initialize(anywheresoftware.b4a.keywords.Common.File.OpenOutput(_folder_project,"Notification.csv",anywheresoftware.b4a.keywords.Common.True).getObject());
_date1 = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
_r.WriteLine("RAS,"+anywheresoftware.b4a.keywords.Common.DateTime.Time(_date1)+","+anywheresoftware.b4a.keywords.Common.DateTime.Date(_date1));
_r.Close();
_ev = anywheresoftware.b4a.keywords.Common.False;
 };
return "";
}
/**
 * Reads every configured register range into scratch arrays and commits them to _mw and _hw only
 * when the number of registers read matches the expected count and is not zero.
 */
public static String  _lit_data() throws Exception{
String _data_in = "";
String _hexa = "";
String _hexa2 = "";
int[] _addr_cur = null;
int _i = 0;
int _j = 0;
int _k = 0;
int _nb_reg = 0;
int[] _cur_mw = null;
String[] _cur_hw = null;
// Scratch arrays are allocated fresh on each pass, so a failed pass leaves the committed values
// untouched.
_addr_cur = new int[(int) (65535)];
_cur_mw = new int[(int) (65535)];
_cur_hw = new String[(int) (65535)];
java.util.Arrays.fill(_cur_hw,"");
{
// Expected count is the sum of range sizes, e.g. ranges 10..12 and 20..20 give 3 + 1 = 4.
final double step132 = 1;
final double limit132 = _nb_read_data;
for (_i = (int) (1); (step132 > 0 && _i <= limit132) || (step132 < 0 && _i >= limit132); _i += step132) {
_nb_reg = (int) (_nb_reg+(_addr_max[_i]+1-_addr_min[_i]));
 }
};
_j = (int) (0);
{
final double step134 = 1;
final double limit134 = _nb_read_data;
for (_i = (int) (1); (step134 > 0 && _i <= limit134) || (step134 < 0 && _i >= limit134); _i += step134) {
// Each range is requested from _offset_rw plus its first address, with a count equal to its size.
try { _data_in = _my_plc.read_register(_adr_ip,_port,_unit_id,(int) (_offset_rw+_addr_min[_i]),(int) (_addr_max[_i]+1-_addr_min[_i]));
if ((_data_in).equals("ERROR") == false) { 
// register bytes start at character 28, three characters per byte
_data_in = _mid(_data_in,(int) (28),(int) (_data_in.length()-27));
{
// Characters hold two-digit hex bytes, and each pair k, k+1 is one register with the high byte
// first. E.g. "01" and "2C" give 1*256 + 44 = 300, with hex text "012C".
final double step139 = 2;
final double limit139 = ((int) (_data_in.length()/(double)3)-1);
for (_k = (int) (0); (step139 > 0 && _k <= limit139) || (step139 < 0 && _k >= limit139); _k += step139) {
_hexa = _mid(_data_in,(int) (_k*3+1),(int) (3)).trim();
_addr_cur[_j] = (int) (_offset_rw+_addr_min[_i]+(_k/(double)2));
_cur_mw[_addr_cur[_j]] = (int) (_my_plc.HexadecimalToDecimal(_hexa)*256);
_hexa2 = _mid(_data_in,(int) ((_k+1)*3+1),(int) (3)).trim();
_cur_mw[_addr_cur[_j]] = (int) (_cur_mw[_addr_cur[_j]]+_my_plc.HexadecimalToDecimal(_hexa2));
_cur_hw[_addr_cur[_j]] = _hexa+_hexa2;
_j = (int) (_j+1);
 }
};
 }else {
// A range answering "ERROR" is dropped from the expected count, so the other ranges can still
// commit.
_nb_reg = (int) (_nb_reg-(_addr_max[_i]+1-_addr_min[_i]));
 };
 } 
       catch (Exception e144) {
			// A thrown error leaves that range in the expected count, so nothing from this pass is
			// committed.
			processBA.setLastException(e144); anywheresoftware.b4a.keywords.Common.Log("err_reading");
 };
 }
};
anywheresoftware.b4a.keywords.Common.Log(BA.NumberToString(_j)+" "+BA.NumberToString(_nb_reg)+" "+BA.NumberToString(_nb_read_data)+" "+BA.NumberToString(mostCurrent._main._nb_item));
// A full read marks the link connected and records that a first read happened.
if (_j==_nb_reg && _j!=0) { 
{
final double step147 = 1;
final double limit147 = _j;
for (_i = (int) (0); (step147 > 0 && _i <= limit147) || (step147 < 0 && _i >= limit147); _i += step147) {
_mw[_addr_cur[_i]] = _cur_mw[_addr_cur[_i]];
_hw[_addr_cur[_i]] = _cur_hw[_addr_cur[_i]];
 }
};
_connected = anywheresoftware.b4a.keywords.Common.True;
_first_read = anywheresoftware.b4a.keywords.Common.True;
 }else {
// Failed passes are counted and successful ones leave the count as it is. Every third failure sets
// _connected false, which makes the next set_connect reload settings.
_check_error = (int) (_check_error+1);
if (_check_error>=3) { 
_check_error = (int) (0);
_connected = anywheresoftware.b4a.keywords.Common.False;
 };
 };
return "";
}
/**
 * Reads _nb*16 output coils starting at _offset_r_c and packs them into words from _qw[_first_qw]
 * upward, returning at once when _nb is 0.
 */
public static String  _lit_out(int _nb) throws Exception{
int _j = 0;
String _data_in = "";
String _hexa = "";
int _k = 0;
_j = _first_qw;
try { if (_nb==0) { 
if (true) return "";};
_data_in = _my_plc.read_IO_register(_adr_ip,_port,_unit_id,_offset_r_c,(int) (_nb*16));
_data_in = _mid(_data_in,(int) (28),(int) (_data_in.length()-27));
{
final double step348 = 2;
final double limit348 = ((int) (_data_in.length()/(double)3)-1);
for (_k = (int) (0); (step348 > 0 && _k <= limit348) || (step348 < 0 && _k >= limit348); _k += step348) {
_hexa = _mid(_data_in,(int) (_k*3+1),(int) (3)).trim();
// Unlike lit_data, the low byte comes first here, e.g. "2C" then "01" gives 44 + 1*256 = 300.
_qw[_j] = (int) (_my_plc.HexadecimalToDecimal(_hexa));
_hexa = _mid(_data_in,(int) ((_k+1)*3+1),(int) (3)).trim();
_qw[_j] = (int) (_qw[_j]+(_my_plc.HexadecimalToDecimal(_hexa)*256));
_j = (int) (_j+1);
 }
};
 } 
       catch (Exception e358) {
			processBA.setLastException(e358); };
return "";
}
/**
 * Basic-style substring helper used to slice the Modbus reply texts.
 */
public static String  _mid(String _text,int _start,int _length) throws Exception{
String _result = "";
int _from = 0;
int _to = 0;
// 1-based start; empty string when out of range
_from = (int) (_start-1);
// E.g. _mid("abcdef", 2, 3) becomes substring(1, 4) and returns "bcd".
_to = (int) (_start+_length-1);
try { _result = _text.substring(_from,_to);
 } 
       catch (Exception e) {
			processBA.setLastException(e); _result = "";
 };
return _result;
}
/**
 * Resets every shared field to its starting value: 65536 register slots, 4097 output words,
 * 200-entry range tables, 32 notes and a 1000 ms poll period.
 */
public static String  _process_globals() throws Exception{
_plc_project = new msg._accessoires();
_timer1 = new anywheresoftware.b4a.objects.Timer();
_timer_timeout = new anywheresoftware.b4a.objects.Timer();
_timerconnect = new anywheresoftware.b4a.objects.Timer();
_timer_reconnect = new anywheresoftware.b4a.objects.Timer();
_notification1 = new anywheresoftware.b4a.objects.NotificationWrapper();
_my_plc = new modbus_b4a();
_my_main_plc = new modbus_b4a();
_connected = Common.False;
_err_ip = Common.False;
_no_ip = Common.False;
_max_register = (int) (0);
_max_register = (int) (65536);
_mw = new int[(int) (_max_register)];
_hw = new String[(int) (_max_register)];
java.util.Arrays.fill(_hw,"");
_qw = new int[(int) (4097)];
_addr_item = new int[(int) (200)];
_addr_min = new int[(int) (200)];
_addr_max = new int[(int) (200)];
_nb_register = (int) (0);
_nb_read_data = (int) (0);
_folder_page = "";
_folder_project = "";
_folder_pics = "";
_folder_bgd = "";
_adr_ip = "";
_adr_ip_ext = "";
_adr_ip_loc = "";
_unit_id = (int) (0);
_port = (int) (0);
_port_ext = (int) (0);
_port_loc = (int) (0);
_offset_rw = (int) (0);
_offset_r_c = (int) (0);
_first_qw = (int) (0);
_tick = 0L;
_page = "";
_adr_max = (int) (0);
_adr_min = (int) (0);
_qw_max = (int) (0);
_qw_min = (int) (0);
_note = new String[(int) (32)];
java.util.Arrays.fill(_note,"");
_inv_note = new boolean[(int) (32)];
_adr_notification = (int) (0);
_enable_notification = Common.False;
_sound_notification = Common.False;
_vibrate_notification = Common.False;
_archive_notification = Common.False;
_polling_exit = (int) (0);
_servicestarted = Common.False;
_stop = Common.False;
_new_note = "";
_old_note = "";
_wait = Common.False;
_started = Common.False;
_first_read = Common.False;
_ev = Common.False;
_maj_note = Common.False;
_pause = Common.False;
_on_line = Common.False;
_polling = (int) (0);
_polling = (int) (1000);
_wifi_polling = (int) (0);
_edge_polling = (int) (0);
_thread1 = new anywheresoftware.b4a.agraham.threading.Threading();
_thread2 = new anywheresoftware.b4a.agraham.threading.Threading();
_set_timer_connected = new anywheresoftware.b4a.agraham.threading.Threading();
_set_timer_reading = new anywheresoftware.b4a.agraham.threading.Threading();
_set_timer_timeout = new anywheresoftware.b4a.agraham.threading.Threading();
_plc_write_2 = new anywheresoftware.b4a.agraham.threading.Threading();
_adr_mem = (int) (0);
_adr_mem_2 = (int) (0);
_adr_bit = (int) (0);
_val_mem = (int) (0);
_val_mem_2 = (int) (0);
_bp_state = (int) (0);
_reconnect = (int) (0);
_wait_for_read = Common.False;
_wait_for_write = Common.False;
_wait_thread = Common.False;
_adr_ctrl = (int) (0);
_value_ctrl = 0;
_enable_ctrl = Common.False;
_thr = (int) (0);
_fct = (int) (0);
_bp_up = Common.False;
_bp_down = Common.False;
_fx = (int) (0);
_ttim = 0;
_t_ping = 0;
_t_wait = 0;
_old_ip = "";
_ping = (int) (0);
_check_error = (int) (0);
return "";
}
public static String  _read_data_plc() throws Exception{
Object[] _v = null;
_v = new Object[(int) (0)];
// Filling an empty array changes nothing; data_plc takes no arguments.
java.util.Arrays.fill(_v,new Object());
// data_plc runs on a separate thread at maximum priority, with an empty argument array; a tick
// that comes while the previous pass still runs starts no second one.
if (_set_timer_reading.getRunning()) { 
// The thread is set up again by name on every pass, and data_plc runs as its sub.
if (true) return "";};
_set_timer_reading.Initialise(processBA,"READING_PLC");
_set_timer_reading.setName("READING_PLC");
_set_timer_reading.setPriority(_set_timer_reading.getMaxPriority());
_set_timer_reading.Start(anywheresoftware.b4a.keywords.Common.Null,"data_plc",_v);
return "";
}
/**
 * Registers are read before output coils; both run on the polling thread.
 */
public static String  _read_plc() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("read_plc");
_lit_data();
_lit_out(_qw_max);
return "";
}
/**
 * Startup handler raised from onCreate. It sets up the notification icon and the project folders
 * under the external root, using main's current project.
 */
public static String  _service_create() throws Exception{
if (_polling==0) { 
// Falls back to 1000 ms if another module left the period at 0.
_polling = (int) (1000);};
_servicestarted = Common.True;
_notification1.Initialize();
_notification1.setIcon("icon");
_folder_page = Common.File.getDirRootExternal()+"/HMIMM/PROJECTS/"+mostCurrent._main._project+"/PAGES/";
_folder_project = Common.File.getDirRootExternal()+"/HMIMM/PROJECTS/"+mostCurrent._main._project+"/";
_folder_pics = Common.File.getDirRootExternal()+"/HMIMM/PICS";
_folder_bgd = Common.File.getDirRootExternal()+"/HMIMM/BACKGROUND";
// Notification settings are loaded before the timer starts, so the first pass sees them.
_set_notification();
_started = Common.True;
_first_read = Common.False;
_maj_note = Common.True;
_pause = Common.False;
_timer1.Initialize(processBA,"timer1",_polling);
// One immediate tick schedules the first pass without waiting a full period.
_timer1_tick();
_timer1.setEnabled(Common.True);
_check_error = (int) (0);
return "";
}
public static String  _service_destroy() throws Exception{
_servicestarted = Common.False;
return "";
}
/**
 * Each start, from the timer or a forwarded broadcast, launches one polling pass.
 */
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
_read_data_plc();
// When not stopped and main's refresh flag is clear, main's mnurun_click sub is called.
if (_stop==Common.False && mostCurrent._main._refrech_hmi==Common.False) { 
Common.CallSubNew(processBA,mostCurrent._main.getObject(),"mnurun_click");
 };
return "";
}
/**
 * Chooses the PLC endpoint for this pass: the local address first, then the external one.
 */
public static String  _set_connect() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("set_connect="+BA.ObjectToString(_connected));
try { if (_connected==Common.False) { 
// Settings are reread from set_PLC.ini only while disconnected.
_set_ip();};
// The online check waits twice that endpoint's poll period, e.g. a Wi-Fi period of 500 gives 1000.
if (_my_plc.Is_Online(_adr_ip_loc,_port_loc,(int) (_wifi_polling*2))) { 
_adr_ip = _adr_ip_loc;
_port = _port_loc;
_polling = _wifi_polling;
// The endpoint that answers sets the poll period for the following ticks; data_plc sets the timer
// from it, or from _polling_exit while stopped.
// When enabled, the control value is written to _adr_ctrl each time a connection is confirmed.
if (_started==Common.True && _enable_ctrl==Common.True) { 
_my_plc.write_register(_adr_ip,_port,_unit_id,(int) (_offset_rw+_adr_ctrl),(int) (_value_ctrl));};
_connected = Common.True;
anywheresoftware.b4a.keywords.Common.Log("plc_is_local");
 }else 
if (_my_plc.Is_Online(_adr_ip_ext,_port_ext,(int) (_edge_polling*2))) { 
// When only the external endpoint answers, the external address, port and period take over.
_adr_ip = _adr_ip_ext;
_port = _port_ext;
_polling = _edge_polling;
if (_started==Common.True && _enable_ctrl==Common.True) { 
_my_plc.write_register(_adr_ip,_port,_unit_id,(int) (_offset_rw+_adr_ctrl),(int) (_value_ctrl));};
_connected = Common.True;
anywheresoftware.b4a.keywords.Common.Log("plc_is_external");
 }else {
// When neither endpoint answers, _adr_ip and _port keep their previous values.
_connected = Common.False;
 }
;
anywheresoftware.b4a.keywords.Common.Log(_adr_ip+":"+BA.NumberToString(_port));
 } 
       catch (Exception e412) {
			processBA.setLastException(e412); _connected = Common.False;
 };
return "";
}
/**
 * Loads PLC settings from the first 16 lines of set_PLC.ini and clamps them to usable ranges.
 */
public static String  _set_ip() throws Exception{
anywheresoftware.b4a.objects.streams.File.TextReaderWrapper _r = null;
int _i = 0;
try { if (Common.File.Exists(_folder_project,"set_PLC.ini")==Common.True) { 
_r = new anywheresoftware.b4a.objects.streams.File.TextReaderWrapper();
_r.Initialize(Common.File.OpenInput(_folder_project,"set_PLC.ini").getObject());
// Initialize resets every slot to "" before the file lines are read into it.
_plc_project.Initialize();
{
final double step398 = 1;
final double limit398 = (_plc_project.data.length-1);
for (_i = (int) (0); (step398 > 0 && _i <= limit398) || (step398 < 0 && _i >= limit398); _i += step398) {
_plc_project.data[_i] = _r.ReadLine();
 }
};
_r.Close();
// Slot order: local IP, local port, unit id, register offset, coil offset, first output word
// index, then the two poll periods.
_adr_ip_loc = _plc_project.data[(int) (0)];
_port_loc = (int)(Double.parseDouble(_plc_project.data[(int) (1)]));
_unit_id = (int)(Double.parseDouble(_plc_project.data[(int) (2)]));
_offset_rw = (int)(Double.parseDouble(_plc_project.data[(int) (3)]));
_offset_r_c = (int)(Double.parseDouble(_plc_project.data[(int) (4)]));
_first_qw = (int)(Double.parseDouble(_plc_project.data[(int) (5)]));
// Poll periods have floors, e.g. a Wi-Fi value of 200 becomes 500, and an external value below
// 1000 becomes 1000.
if (Double.parseDouble(_plc_project.data[(int) (6)])<500) { 
_plc_project.data[(int) (6)] = BA.NumberToString(500);};
_wifi_polling = (int)(Double.parseDouble(_plc_project.data[(int) (6)]));
if (Double.parseDouble(_plc_project.data[(int) (7)])<1000) { 
_plc_project.data[(int) (7)] = BA.NumberToString(1000);};
_edge_polling = (int)(Double.parseDouble(_plc_project.data[(int) (7)]));
// Register count defaults to 50 when not numeric and is clamped to 1..100, e.g. 250 becomes 100.
if (Common.IsNumber(_plc_project.data[(int) (8)])==Common.False) { 
_plc_project.data[(int) (8)] = BA.NumberToString(50);};
if (Double.parseDouble(_plc_project.data[(int) (8)])<1) { 
_plc_project.data[(int) (8)] = BA.NumberToString(1);};
if (Double.parseDouble(_plc_project.data[(int) (8)])>100) { 
_plc_project.data[(int) (8)] = BA.NumberToString(100);};
_nb_register = (int)(Double.parseDouble(_plc_project.data[(int) (8)]));
if (Common.IsNumber(_plc_project.data[(int) (9)])==Common.False) { 
_plc_project.data[(int) (9)] = BA.NumberToString(0);};
_adr_ctrl = (int)(Double.parseDouble(_plc_project.data[(int) (9)]));
if (Common.IsNumber(_plc_project.data[(int) (10)])==Common.False) { 
_plc_project.data[(int) (10)] = BA.NumberToString(0);};
_value_ctrl = (double)(Double.parseDouble(_plc_project.data[(int) (10)]));
// Only the exact text of True enables the control write; anything else, e.g. "1", becomes False.
if ((_plc_project.data[(int) (11)]).equals(BA.ObjectToString(Common.True)) == false) { 
_plc_project.data[(int) (11)] = BA.ObjectToString(Common.False);};
_enable_ctrl = BA.ObjectToBoolean(_plc_project.data[(int) (11)]);
// Blank external address or port fall back to the local ones.
if ((_plc_project.data[(int) (12)]).equals("")) { 
_plc_project.data[(int) (12)] = _plc_project.data[(int) (0)];};
if ((_plc_project.data[(int) (13)]).equals("")) { 
_plc_project.data[(int) (13)] = _plc_project.data[(int) (1)];};
_adr_ip_ext = _plc_project.data[(int) (12)];
_port_ext = (int)(Double.parseDouble(_plc_project.data[(int) (13)]));
anywheresoftware.b4a.keywords.Common.Log("set_ip_ok");
 }else {
// Without the file, _no_ip is set, and data_plc then skips the PLC work of its passes.
_no_ip = Common.True;
 };
 } 
       catch (Exception e238) {
			// A missing line or a non-numeric value throws while parsing and marks the link
			// disconnected; fields parsed before the failure keep their new values.
			processBA.setLastException(e238); _connected = Common.False;
 };
return "";
}
/**
 * Reads Notification.ini in a fixed order: enable, sound, vibrate, register address, 32 note
 * texts, 32 invert flags, archive flag and stopped poll factor.
 */
public static String  _set_notification() throws Exception{
anywheresoftware.b4a.objects.streams.File.TextReaderWrapper _r = null;
int _i = 0;
try { _r = new anywheresoftware.b4a.objects.streams.File.TextReaderWrapper();
_r.Initialize(Common.File.OpenInput(_folder_project,"Notification.ini").getObject());
_enable_notification = BA.ObjectToBoolean(_r.ReadLine());
_sound_notification = BA.ObjectToBoolean(_r.ReadLine());
_vibrate_notification = BA.ObjectToBoolean(_r.ReadLine());
_adr_notification = (int)(Double.parseDouble(_r.ReadLine()));
{
final double step253 = 1;
final double limit253 = 31;
for (_i = (int) (0); (step253 > 0 && _i <= limit253) || (step253 < 0 && _i >= limit253); _i += step253) {
_note[_i] = _r.ReadLine();
 }
};
{
final double step255 = 1;
final double limit255 = 31;
for (_i = (int) (0); (step255 > 0 && _i <= limit255) || (step255 < 0 && _i >= limit255); _i += step255) {
_inv_note[_i] = BA.ObjectToBoolean(_r.ReadLine());
 }
};
_archive_notification = BA.ObjectToBoolean(_r.ReadLine());
_polling_exit = (int)(Double.parseDouble(_r.ReadLine()));
_r.Close();
// When running with notifications on, the two register indices of the status word are appended to
// main's item list. The count is raised before each write, so entries start at 1; e.g. address 10
// adds items 20 and 21.
if (_stop==Common.False && _enable_notification==Common.True) { 
mostCurrent._main._nb_item = (int) (mostCurrent._main._nb_item+1);
_addr_item[mostCurrent._main._nb_item] = (int) (_adr_notification*2);
mostCurrent._main._nb_item = (int) (mostCurrent._main._nb_item+1);
_addr_item[mostCurrent._main._nb_item] = (int) (_adr_notification*2+1);
 };
 } 
       catch (Exception e264) {
			// Any read or parse error closes the file, turns notifications off, blanks every note and
			// sets the stopped poll factor to 3.
			processBA.setLastException(e264); if (_r.IsInitialized()) { 
// The reader is closed only if it was opened; a failing OpenInput leaves it uninitialised.
_r.Close();};
_enable_notification = Common.False;
_sound_notification = Common.False;
_vibrate_notification = Common.False;
_archive_notification = Common.False;
_adr_notification = (int) (0);
{
final double step270 = 1;
final double limit270 = 31;
for (_i = (int) (0); (step270 > 0 && _i <= limit270) || (step270 < 0 && _i >= limit270); _i += step270) {
_note[_i] = "";
 }
};
{
final double step272 = 1;
final double limit272 = 31;
for (_i = (int) (0); (step272 > 0 && _i <= limit272) || (step272 < 0 && _i >= limit272); _i += step272) {
_inv_note[_i] = Common.False;
 }
};
_polling_exit = (int) (3);
 };
return "";
}
/**
 * Rather than polling directly, each tick asks the platform to start this service now, even while
 * the device sleeps, and service_start then runs the pass.
 */
public static String  _timer1_tick() throws Exception{
anywheresoftware.b4a.keywords.Common.StartServiceAt(processBA,"Msg",anywheresoftware.b4a.keywords.Common.DateTime.getNow(),Common.True);
return "";
}
/**
 * Forwards any received broadcast to this service, passing the original intent in an extra that
 * handleStart unwraps; a null broadcast starts the service with a plain intent.
 */
public static class msg_BR extends BroadcastReceiver {
@Override
public void onReceive(Context context, Intent intent) {
Intent in = new Intent(context, msg.class);
if (intent != null) {
in.putExtra("b4a_internal_intent", intent);
}
context.startService(in);
}
}
}
