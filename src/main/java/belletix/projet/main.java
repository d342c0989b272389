package belletix.projet;

import android.app.Activity;
import android.os.Bundle;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

/**
 * B4A module main: the launcher activity. It starts the msg service and builds msg's read blocks.
 */
public class main extends Activity {

	public static Class<?> getObject() {
		return main.class;
	}

	private static boolean processGlobalsInitialized;

	/** Once a process: main's and msg's process globals. */
	public static void initializeProcessGlobals() {
		if (processGlobalsInitialized)
			return;
		processGlobalsInitialized = true;
		try {
			main._process_globals();
			msg._process_globals();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mostCurrent = this;
		boolean firstTime = processBA == null;
		if (firstTime) {
			processBA = new BA(this, null, null, "belletix.projet", "belletix.projet.main");
			initializeProcessGlobals();
			processBA.loadHtSubs(this.getClass());
		}
		BA.LogInfo("** Activity (main) Create, isFirst = " + firstTime + " **");
		processBA.raiseEvent(null, "activity_create", firstTime);
	}

	@Override
	public void onPause() {
		super.onPause();
		BA.LogInfo("** Activity (main) Pause, UserClosed = " + isFinishing() + " **");
		processBA.raiseEvent(null, "activity_pause", isFinishing());
	}

public static BA processBA;
static main mostCurrent;
public Common __c = null;
public msg _msg = null;
public charts _charts = null;
public static String _project = "";
public static boolean _refrech_hmi = false;
public static int _nb_item = 0;
public static String  _activity_create(boolean _firsttime) throws Exception{
msg._stop = Common.False;
Common.StartService(processBA,msg.getObject());
return "";
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
// Closed by the user: msg goes on watching alarms at its stopped rate.
if (_userclosed==Common.True) { 
msg._stop = Common.True;};
return "";
}
public static String  _mnurun_click() throws Exception{
int[] _addr = null;
int _i = 0;
int _k = 0;
_refrech_hmi = Common.True;
// The item addresses 1 to _nb_item, sorted, become read blocks 1 to _k: each address is read once,
// and a block spans at most _nb_register registers.
_addr = java.util.Arrays.copyOfRange(msg._addr_item,1,_nb_item+1);
java.util.Arrays.sort(_addr);
_k = (int) (0);
for (_i = (int) (0); _i < _addr.length; _i++) {
if (_k>0 && _addr[_i]==msg._addr_max[_k]) { 
continue;};
if (_k>0 && _addr[_i]-msg._addr_min[_k]<msg._nb_register) { 
msg._addr_max[_k] = _addr[_i];
 }else {
_k = (int) (_k+1);
msg._addr_min[_k] = _addr[_i];
msg._addr_max[_k] = _addr[_i];
 };
 }
msg._nb_read_data = _k;
_refrech_hmi = Common.False;
return "";
}
public static String  _process_globals() throws Exception{
java.io.File[] _dirs = null;
_project = "";
_refrech_hmi = Common.False;
_nb_item = (int) (0);
// The project is the first folder, by name, where msg builds _folder_project.
_dirs = new java.io.File(Common.File.getDirRootExternal()+"/HMIMM/PROJECTS").listFiles(java.io.File::isDirectory);
if (_dirs!=null && _dirs.length>0) { 
java.util.Arrays.sort(_dirs);
_project = _dirs[0].getName();
 };
return "";
}
}
