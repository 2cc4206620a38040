/*
 * Wraps a native interpreter library behind static Java methods keyed by a long debug ID. Outbound
 * calls log entry and exit, then forward to the matching n-prefixed native method; most of them
 * hold the class lock while doing so. The route, request and notification methods go the other
 * way: they copy incoming strings or DTOs and pass them to the IInterpreterResponses handler
 * registered for that ID. createIDLInstance fills two ID-keyed maps and remembers the first ID as
 * the workbench instance, and destroyIDLInstance removes both map entries. initializeDML has to
 * run first, because it loads the libraries the native methods are bound to and stores the
 * initializer that createIDLInstance passes on.
 */
package com.cyroro.jdml;

import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.jdml.internal.DMLHashtableEntry;
import com.cyroro.jdml.internal.IDLCookie;
import com.cyroro.jdml.internal.IDLHashtable;
import com.cyroro.jdml.internal.ModalDialogInfo;

import java.util.Hashtable;

public class DMLAccess {
	/**
	 * Selector for the shared native variable query: getSystemVariableInformation passes 0 here
	 * and getHeapVariableInformation passes 1.
	 */
	private static final int SYSTEM_VARS 				= 0;
	private static final int HEAP_VARS 				= 1;	

	/**
	 * Single-bit masks that can be combined with OR, so a read-only indexable variable carries
	 * 0x0002 | 0x0004 = 0x0006.
	 */
	public static final int VAR_IS_PARAM 				= 0x0001;
	public static final int VAR_IS_READ_ONLY 			= 0x0002;
	public static final int VAR_IS_INDEXABLE 			= 0x0004;
	public static final int VAR_IS_COMMON_BLOCK 		= 0x0008;
	public static final int VAR_HAS_CHANGED 			= 0x0010;
	public static final int VAR_HAS_CHILD_CHANGED 	= 0x0020;
	public static final int VAR_SHOULD_REDO_CHILD 	= 0x0040;	

	/**
	 * These frame flags reuse the same low bits as the VAR_ flags, so a value can only be read
	 * against the group it came from.
	 */
	public static final int FRAME_HAS_ROUTINE_CHANGED = 0x0001;
	public static final int FRAME_HAS_FILE_CHANGED 	= 0x0002;
	public static final int FRAME_HAS_LINENUM_CHANGED = 0x0004;
	public static final int FRAME_HAS_VARINFO_CHANGED = 0x0008;	

	/**
	 * Stack status bits, again starting at 0x0001, so they are independent of the variable and
	 * frame groups.
	 */
	public static final int STACK_HAS_CHANGED 		= 0x0001;
	public static final int STACK_IS_CLIPPED 			= 0x0002;
	public static final int STACK_MEMORY_ERROR 		= 0x0004;	

	/**
	 * Type codes run consecutively from 0 to 15 with no gaps.
	 */
	public static final int VARTYPE_UNDEF 			= 0;
	public static final int VARTYPE_BYTE 				= 1;
	public static final int VARTYPE_INT 				= 2;
	public static final int VARTYPE_LONG 				= 3;
	public static final int VARTYPE_FLOAT 			= 4;
	public static final int VARTYPE_DOUBLE 			= 5;
	public static final int VARTYPE_COMPLEX 			= 6;
	public static final int VARTYPE_STRING 			= 7;
	public static final int VARTYPE_STRUCT 			= 8;
	public static final int VARTYPE_DCOMPLEX 			= 9;
	public static final int VARTYPE_PTR 				= 10;
	public static final int VARTYPE_OBJREF 			= 11;
	public static final int VARTYPE_UINT 				= 12;
	public static final int VARTYPE_ULONG 			= 13;
	public static final int VARTYPE_LONG64 			= 14;
	public static final int VARTYPE_ULONG64 			= 15;
	
	/**
	 * getOPSNameForWorkbench puts this prefix in front of the workbench cookie's debug ID in hex.
	 */
	public static final String OPS_NAME_PREFIX = "DML$IDL$";
	
	/**
	 * Log levels are ordered, and every check compares with >=, so level 3 also prints everything
	 * that levels 1 and 2 print.
	 */
	public static final int DMLLOG_OFF = 0;
	public static final int DMLLOG_ENTER_EXIT = 1;
	public static final int DMLLOG_FINE = 2;
	public static final int DMLLOG_FINER = 3;	

	
	/**
	 * Maps each debug ID to an entry wrapping its response handler; getResponseHandler reads from
	 * it, and every callback goes through that lookup.
	 */
	private static IDLHashtable m_pidToObjectMap = new IDLHashtable();
	
	/**
	 * Keyed by boxed Long. Hashtable methods synchronize on the table itself, which lets the
	 * unsynchronized getOPSNameForWorkbench read it without the class lock.
	 */
	private static Hashtable<Long,IDLCookie> m_pidToCookieMap = new Hashtable<Long,IDLCookie>();
	/**
	 * Volatile, so the polling loop in getOPSNameForWorkbench sees the write made under the class
	 * lock in createIDLInstance. It is set once, to the first successful ID, and
	 * destroyIDLInstance never resets it.
	 */
	private static volatile Long m_workbench_pid = null;	

	/**
	 * Passes the log level, read once when the class loads, down to the native layer.
	 */
	public static synchronized void initializeJDML(){
		logEnter(	"initializeJDML"	);			
		nInitializeJDML(g_logLevel);
		logExit(		"initializeJDML"	);	
	}
	
	/**
	 * Under the class lock, g_initialized makes this a one-time step: later calls return 0 without
	 * reloading anything. Libraries are loaded before initializeJDML because calling a native
	 * method before its library is loaded throws UnsatisfiedLinkError. If an exception escapes,
	 * g_initialized stays false and a retry repeats every step.
	 */
	public static synchronized int initializeDML(IDMLInitializer init) throws LibraryLoadException{	
		logExit( "initializeDML" );
		int retVal = 0;		
		if ( g_initialized == false ){
			PlatformSupport.loadLibraries(init);	
			initializeJDML();

			// A null initializer leaves g_initializer as it was, but nInitializeDML still receives
			// the null argument.
			if( init != null ){
				g_initializer = init;
			}		
			retVal = nInitializeDML(init);		
			g_initialized = true;
		}		
		logExit( "initializeDML returns" + retVal );		
		return retVal;
	}
	
	public static void releaseDML(){}
	
	/**
	 * @param respHandler
	 * @return long - the global ID of the created IDL instance
	 *  
	 */	
	public static synchronized long createIDLInstance(IInterpreterResponses respHandler){			
		logEnter( "createIDLInstance rh=" +  respHandler );				
		
		// The native call fills this cookie. It is kept per ID so getOPSNameForWorkbench can read
		// its debug ID later.
		IDLCookie idlcookie = new IDLCookie();
				
		long id = nCreateIDLInstance(idlcookie, g_initializer);
		
		// A positive ID means success. Zero or a negative value is returned as is, and nothing is
		// registered for it.
		if( id > 0 ){
			m_pidToObjectMap.put( id, new DMLHashtableEntry(respHandler) );
			
			Long proc_id = new Long(id);
			
			m_pidToCookieMap.put( proc_id, idlcookie );
			
			//retains the workbench pid
			if( m_workbench_pid == null ) {
				m_workbench_pid = proc_id;
			}
		}

		logExit( "createIDLInstance id=0x" +Long.toHexString(id) );

		return id;
	}	
	
	/**
	 * Blocks until some instance has been created, polling every 100 ms. It is not synchronized,
	 * so createIDLInstance can take the class lock while this loops. An interrupt ends the wait
	 * early and the method returns null if no ID is set yet. Example: a cookie debug ID of 255
	 * gives "DML$IDL$ff".
	 */
	public static String getOPSNameForWorkbench() {
		
		while( m_workbench_pid == null ) {
			try{
				Thread.sleep( 100 );
			}
			catch( InterruptedException ie ){
				break;
			}
		}
		
		Long pid = m_workbench_pid;
		// After the workbench instance is destroyed its cookie is removed from the map, so this
		// lookup yields null and the method returns null.
		IDLCookie cookie = pid == null ? null : m_pidToCookieMap.get( pid );
		if( cookie == null ) {
			return null;
		}
		return OPS_NAME_PREFIX + Integer.toHexString( cookie.getDebugID() );
	}
	
	public static synchronized long startIDLInstance(long debugID) {	
		logEnter( "startIDLInstance", debugID );
		long retVal = nStartIDLInstance( debugID );
		logExit( "startIDLInstance ret=" +retVal );
		return retVal;
	}	
	

	/**
	 * The native destroy runs first. Both map entries are then removed whatever it returns, so
	 * callbacks for this ID no longer find a handler entry here.
	 */
	public static synchronized long destroyIDLInstance(long debugID) {		
		logEnter( "destroyIDLInstance", debugID ) ;
		long retVal = nDestroyIDLInstance( debugID );
		m_pidToObjectMap.remove ( debugID );
		m_pidToCookieMap.remove( new Long( debugID )  );	
		logExit( "destroyIDLInstance retVal=" + retVal );
		return retVal;
	}	
	
	/**
	 * The handler is told a command started before the native call runs, so it sees that event
	 * ahead of any output the command produces.
	 */
	public static synchronized int executeString(long debugID, String cmd) {		
		logEnter( "executeString", debugID );
		commandStarted(debugID);
		int retVal = nExecuteString(debugID, cmd);
		logExit( "executeString" );
		return retVal;
	}
	
	public static synchronized int silentExecuteString(long debugID, String cmd) {		
		logEnter( "silentExecuteString", debugID );
		commandStarted(debugID);
		int retVal = nSilentExecuteString(debugID, cmd);
		logExit( "silentExecuteString" );
		return retVal;
	}
	
	/**
	 * Unlike executeString this is not synchronized, so it does not wait for a thread that holds
	 * the class lock inside a long native execute call.
	 */
	public static int requestAbort( long debugID ){				
		logEnter( "requestAbort", debugID );
		int retVal = nRequestAbort( debugID );
		logExit( "requestAbort retVal=" +retVal );
		return retVal;
	}		
	
	public static synchronized int getLastError(long debugID, IErrorInfo err) {		
		logEnter( 	"getLastError",debugID ) ;
		int retVal = nGetLastError(debugID, err);
		logExit(		"getLastError retVal=" +retVal);
		return retVal;
	}
	
	public static synchronized int getIDLVariable( long debugID, String varName, IDLVariable var )
	{
		logEnter( "getIDLVariable", debugID );
		int retVal = nGetIDLVariable( debugID, varName, var );
		logExit( "getIDLVariable retVal=" +retVal );
		return retVal;
	}
	
	/**
	 * A null rectangle, or a height or width of zero or less, is skipped silently; for example,
	 * height 0 and width 80 sends nothing. The native call takes height before width.
	 */
	public static synchronized void setTTYSize(long debugID, Rectangle tty) {
		logEnter( "setTTYSize", debugID );
		if( tty != null ) {
			int h = tty.height;
			int w = tty.width;
			if( h > 0 && w > 0 ) {
				nSetTTYSize( debugID, h, w );
			}
		}
		logExit( "setTTYSize" );
	}

	public static void updateVariableValue(long debugID, long varID, String newValue) {		
		logEnter( "updateVariableValue", debugID );		
		nUpdateVariableValue( debugID, varID, newValue );
		
		logExit( "updateVariableValue" );
	}
	
	public static void updateBreakpoint(long debugID, int break_op, BreakpointDTO bkpt ) {

		logEnter( "updateBreakpoint", debugID );
		
		// Always passes force as false; callers of this wrapper cannot set it.
		nUpdateBreakpoint(debugID, break_op, bkpt, false);
		
		logExit( "updateBreakpoint" );
	}
	
	public static void routeShowBreakpoint(long debugID, DebugInfoDTO dto) {
		
		logEnter( "routeShowBreakpoint", debugID , " dto=" + dto );	
		
		// The handler gets a new DTO built from the argument rather than the argument itself.
		DebugInfoDTO newDTO = new DebugInfoDTO( dto );		
		getResponseHandler(debugID).showBreakpoint(newDTO);
		
		logExit( "routeShowBreakpoint" );
	}	
	
	public static void routeBreakpointMoved(long debugID, DebugInfoDTO dto) {
		
		logEnter( "routeBreakpointMoved", debugID , " dto=" + dto );	
		
		DebugInfoDTO newDTO = new DebugInfoDTO( dto );		
		getResponseHandler(debugID).breakpointMoved(newDTO);
		
		logExit( "routeBreakpointMoved" );
	}		
	
	public static synchronized void getStackFrameInformation(long debugID, StackFramesDTO frames) {
		logEnter( "getStackFrameInformation", debugID );
				
		nGetStackFrameInformation(debugID, frames);
		
		logExit( "getStackFrameInformation");			
	}	
	
	/**
	 * Heap and system queries share one native function and differ only in the selector constant.
	 */
	public static synchronized void getHeapVariableInformation(long debugID, IIDLVariableContainer dto) {
		logEnter("getHeapVariableInformation", debugID );	
		
		nGetSystemHeapVariableInformation(debugID, HEAP_VARS, dto);
		
		logExit("getHeapVariableInformation");			
	}	
	
	public static synchronized void getSystemVariableInformation(long debugID, IIDLVariableContainer dto) {		
		logEnter("getSystemVariableInformation", debugID );
		
		nGetSystemHeapVariableInformation(debugID, SYSTEM_VARS, dto );
		
		logExit("getSystemVariableInformation" );			
	}	
	
	public static void getRecallHistory(long debugID, RecallHistoryList rhistory) {		
		logEnter( "getRecallHistory", debugID );
		
		nGetRecallHistory(debugID, rhistory);
		
		logExit(	"getRecallHistory");		
	}		
	
	public static void clearRecallHistory(long debugID) {		
		
		logEnter( "clearRecallHistory", debugID );
		
		nClearRecallHistory( debugID );
		
		logExit(	"clearRecallHistory");		
	}
	
	public static void setPreferences(long debugID, IDLPreferencesDTO prefs) {		
		logEnter( "setPreferences", debugID );
		
		nSetPreferences(debugID, prefs);
		
		logExit(	"setPreferences");		
	}		
		
	public static void getPreferences(long debugID, IDLPreferencesDTO prefs) {		
		logEnter("getPreferences", debugID );
		
		nGetPreferences(debugID, prefs);
		
		logExit("getPreferences");		
	}	
	
	public static void getDefaultPreferences(long debugID, IDLPreferencesDTO prefs) {		
		logEnter("nGetDefaultPreferences", debugID );
		
		nGetDefaultPreferences(debugID, prefs);
		
		logExit("nGetDefaultPreferences");		
	}
	
	/**
	 * A null answer is sent as an empty string, so the native side always receives a non-null
	 * value.
	 */
	public static void answerReadIOLine(long debugID, String string ) {		
		logEnter( "answerReadIOLine", debugID);
		
		if( string != null ){
			nAnswerReadIOLine(debugID, string);	
		}
		else{
			nAnswerReadIOLine(debugID, "");	
		}
		
		logExit( "answerReadIOLine" );		
	}
		
	public static void answerReadProgramLine(long debugID, String string) {		
		logEnter( "answerReadProgramLine", debugID);
		
		// Unlike answerReadIOLine, a null string is passed through unchanged.
		nAnswerReadProgramLine(debugID, string);
		
		logExit( "answerReadProgramLine" );		
	}
	
	public static void answerGetKeyboard(long debugID, KeyboardEvent k ){		
		logEnter("answerGetKeyboard", debugID);
		
		if ( k != null ){
			// The key's character is turned into a one-character string by concatenation. A null
			// event sends an empty string.
			nAnswerGetKeyboard(debugID, k.getCharacter() + "");
		}else{
			nAnswerGetKeyboard(debugID, "");
		}
		
		logExit("answerGetKeyboard");				
	}
	
	public static synchronized void answerResetSessionConfirm(long debugID, boolean response ) {		
		logEnter("answerResetSessionConfirm", debugID);
		
		nAnswerResetSessionConfirm( debugID, response );
		
		logExit("answerResetSessionConfirm");	
	}
	
	public static void answerModalMessage(long debugID, boolean response ) {		
		logEnter("answerModalMessage", debugID);
		
		nAnswerModalMessage( debugID, response );
		
		logExit("answerModalMessage");		
	}	
	
	public static synchronized void answerMoreQuery(long debugID, KeyboardEvent key) {				
	}

	/**
	 * Asks the handler directly, with no logging, unlike the other handler calls.
	 */
	public static boolean exitDoneSeen(long debugID) {
		return getResponseHandler(debugID).exitDoneSeen();
	}
	
	public static void exitDone(long debugID){		
		logEnter( "exitDone", debugID );
		
		getResponseHandler(debugID).exitDone();
		
		logExit( 	"exitDone" );		
	}
	
	public static void deathHint(long debugID){		
		logEnter( "deathHint", debugID );
		
		getResponseHandler(debugID).deathHint();
		
		logExit( 	"deathHint" );		
	}
	
	public static void processGone(long debugID){	
		logEnter( "processGone", debugID );
		
		getResponseHandler(debugID).processGone();
		
		logExit( "processGone" );		
	}
	
	public static void resetDone(long debugID){		
		logEnter( "resetDone", debugID );
		
		getResponseHandler(debugID).resetDone();
		
		logExit( "resetDone" );		
	}
	
	public static void commandStarted(long debugID){	
		logEnter( "commandStarted", debugID );
		
		getResponseHandler(debugID).commandStarted();
		
		logExit( 	"commandStarted" );		
	}
	
	public static void commandFinished(long debugID, CommandFinishedDTO dto){	
		logEnter( "commandFinished", debugID );
		
		// Hands the handler a copy built from the incoming DTO, following the same pattern as the
		// breakpoint routes.
		CommandFinishedDTO newDTO = new CommandFinishedDTO( dto );		
		getResponseHandler(debugID).commandFinished(newDTO);
		
		logExit( 	"commandFinished" );		
	}	
	
	/**
	 * new String(filename) throws NullPointerException when filename is null, so callers must
	 * supply a path.
	 */
	protected static CompileErrorContext createCompileErrorContext( int linenum, int linePos, String filename) {
		logEnter( "createCompileErrorContext" );
		
		String newPath = new String(filename);
		CompileErrorContext ctx = new CompileErrorContext( linenum, linePos, newPath);
		
		logExit( "createCompileErrorContext ctx=" + ctx );
		
		return ctx;
	}
	
	protected static void setIDLOutputContext(long debugID, int idlOutputContext, CompileErrorContext ctx){		
		logEnter( "setIDLOutputContext", debugID);
		// A null context is forwarded as null. Otherwise the handler receives a copy.
		CompileErrorContext newCtx = ctx == null?null:new CompileErrorContext(ctx);
		
		IInterpreterResponses rh = getResponseHandler(debugID);
		rh.setIDLOutputContext(idlOutputContext, newCtx);
		
		logExit( 	"setIDLOutputContext" );				
	}
	
	/**
	 * Null or empty output is dropped. CRLF pairs become LF, so "a\r\nb\r\n" arrives as "a\nb\n",
	 * while a lone "\r" is left as it is.
	 */
	protected static void routeOutput(long debugID, String string){		
		logEnter( "routeOutput", debugID);	
		
		if (string != null && string.length() > 0){
			String s1 = new String( string )  ;
			String s2 = s1.replaceAll("\\r\\n", "\n");	
			
			IInterpreterResponses rh = getResponseHandler(debugID);
			rh.idlOutput(s2);//output is passed on with \n line endings
		}
		
		logExit( 	"routeOutput" );				
	}
	
	protected static void routeNewIDLRoutine( long debugID, String routineName, boolean isSystem, boolean isFunction ){
		
	}
	
	/**
	 * Only logs. The handler's commandStarted notification comes from commandStarted, which
	 * executeString and silentExecuteString call.
	 */
	protected static void routeCommandStarted(long debugID){		
		logEnter( "routeCommandStarted", debugID );	
		
		logExit( "routeCommandStarted" );				
	}
	
	/**
	 * Copies both strings before building the DTO. A null err or timestamp makes new String throw
	 * NullPointerException, and that copy-constructor rule applies to every string copied with new
	 * String in the route and request methods below.
	 */
	protected static void routeCommandFinished(long debugID, int error_code, String err, String timestamp ){
		logEnter( "routeCommandFinished", debugID );	
			
		String newErr = new String(err);
		String newTimestamp = new String(timestamp);
		
		commandFinished( debugID, new CommandFinishedDTO(error_code, newErr, newTimestamp) );
		
		logExit( "routeCommandFinished" );		
	}
	
	public static void routePromptChanged(long debugID, String prompt){
		logEnter( "routePromptChanged", debugID );	
		
		String newPrompt = new String(prompt);	
		getResponseHandler(debugID).promptChanged(newPrompt);
		
		logExit( "routePromptChanged" );	
	}

	public static void routePathChanged(long debugID, String path){
		logEnter( "routePathChanged", debugID );	
		
		String newPath = new String(path);	
		getResponseHandler(debugID).pathChanged(newPath);
		
		logExit( "routePathChanged" );	
	}
	
	public static void routeWorkingDirChanged(long debugID, String workingDir){
		logEnter( "routeWorkingDirChanged", debugID );	
		
			String newDir = new String(workingDir);	
			getResponseHandler(debugID).workingDirChanged(newDir);
		
		logExit( "routeWorkingDirChanged" );	
	}	

	public static void routeDelvar(long debugID, String varname){
		logEnter( "routeDelvar", debugID );	
		
		String var = new String(varname);	
		getResponseHandler(debugID).mainVariableDeleted(var);
		
		logExit( "routeDelvar" );	
	}
	
	/**
	 * Only the notify ID is copied. Both variables reach the handler as the same objects.
	 */
	public static void routeIDLNotify(long debugID, String notifyid, IDLVariable parm1, IDLVariable parm2){
		logEnter( "routeIDLNotify", debugID );	
		
		String notify_id = new String(notifyid);
		getResponseHandler(debugID).idlNotify(notify_id, parm1, parm2);
		
		logExit( "routeIDLNotify" );	
	}
	
	public static void routeVariablesChanged(long debugID){
		logEnter( "routeVariablesChanged", debugID );	
		
		getResponseHandler(debugID).variablesChanged();
		
		logExit( "routeVariablesChanged" );	
	}
	
	/**
	 * The for_more value is passed to the handler unchanged.
	 */
	public static void requestGetKeyboard(long debugID, int for_more){
		logEnter( "requestGetKeyboard", debugID );	
		
		getResponseHandler(debugID).requestGetKeyboard(for_more);
		
		logExit( "requestGetKeyboard" );	
	}
		
	public static void requestResetConfirm(long debugID){
		logEnter( "requestResetConfirm", debugID );
		
		getResponseHandler(debugID).requestResetConfirm();
		
		logExit( "requestResetConfirm" );				
	}
	
	public static void requestIOLine(long debugID, String prompt){
		logEnter( "requestIOLine", debugID );
		
		String newPrompt = new String(prompt);
		getResponseHandler(debugID).requestIOLine(newPrompt);
		
		logExit( "requestIOLine" );				
	}
	
	/**
	 * Title and message may be null here and stay null, unlike the strings in the other request
	 * methods. The dialog info is built with fixed trailing arguments.
	 */
	public static void requestModalResponse(long debugID, boolean isInfo, String title, String message){
		logEnter( "requestModalResponse", debugID );
		
		String newTitle = title == null?null:new String(title);
		String newMessage = message == null?null:new String(message);
		
		ModalDialogInfo info = new ModalDialogInfo( newTitle, newMessage, 2, false, false );
		getResponseHandler(debugID).requestModalResponse( info );
		
		logExit( "requestModalResponse" );				
	}
	public static void requestOpenFile(long debugID, String fileName){
		logEnter( "requestOpenFile", debugID );
		
			String newPath = new String(fileName);
			getResponseHandler(debugID).requestOpenFile(newPath);
		
		logExit( "requestOpenFile" );				
	}
	public static void interpreterStopped(long debugID, String pathName, String currRoutine, int currLine, int debugCmd ){		
		logEnter( "interpreterStopped", debugID );
		
		String newPath = new String(pathName);
		String newRoutine = new String(currRoutine);
		
		// Logged only at level DMLLOG_FINE or higher, and appears between the enter and exit
		// lines.
		logMiddle(DMLLOG_FINE, "interpreterStopped", "at " + newPath + " mod:" + newRoutine + " lineno=" + currLine + " err=" + debugCmd);
		
		getResponseHandler(debugID).interpreterStopped(newPath, newRoutine, currLine, debugCmd);		
		
		logExit( "interpreterStopped" );				
	}
	public static void alertCompileFile(long debugID, String fileName){		
		logEnter( "alertCompileFile", debugID, " filePath" + fileName );
		
		String newPath = new String(fileName);		
		getResponseHandler(debugID).alertCompileFile( newPath );	
		
		logExit( "alertCompileFile" );				
	}	
	
	public static void routeHelpTopic(long debugID, String topic){		
		logEnter( "routeHelpTopic", debugID, " topic" + topic );
		
		String newTopic = new String(topic);
		getResponseHandler(debugID).helpTopic(newTopic);
		
		logExit( 	"routeHelpTopic" );				
	}	
	
	public static void requestMoreResponse(long debugID){
		logEnter( "requestMoreResponse", debugID );
		
		getResponseHandler(debugID).requestMoreResponse();
		
		logExit( 	 "requestMoreResponse");				
	}		
	
	public static void requestProgramLine(long debugID){		
		logEnter( "requestProgramLine", debugID );
		
		getResponseHandler(debugID).requestProgramLine();
		
		logExit( "requestProgramLine");				
	}	
	
	/**
	 * Values for the idlOutputContext int that setIDLOutputContext forwards to the handler.
	 */
	public static final int OUTPUT_CONTEXT_NORMAL = 0;
	public static final int OUTPUT_CONTEXT_COMPILE_ERR = 1 ;
	public static final int OUTPUT_CONTEXT_RUNTIME_ERR = 2 ;	
 

	/**
	 * Read and written only inside synchronized methods: initializeDML writes both fields, and
	 * createIDLInstance reads g_initializer.
	 */
	private static boolean g_initialized = false;
	private static IDMLInitializer g_initializer = null;
	
	/**
	 * These natives bind to the library loaded in initializeDML. The public ones can be called
	 * directly, but nCreateIDLInstance called that way skips the map registration that
	 * createIDLInstance performs.
	 */
	private native static int nInitializeDML( IDMLInitializer init );
	private native static int nInitializeJDML(int logLevel);
	public native static long nCreateIDLInstance(IDLCookie cookie, IDMLInitializer initializer);
	public native static long nStartIDLInstance(long debugID);	
	
	public native static long nDestroyIDLInstance(long debugID);
	private native static int nExecuteString(long debugID, String cmd);
	private native static int nSilentExecuteString(long debugID, String cmd);
	private native static int nRequestAbort( long debugID );
	private native static int nGetLastError(long debugID, IErrorInfo err);	
	private native static int nGetIDLVariable( long debugID, String varName, IDLVariable var );	
	private native static void nSetTTYSize(long debugID, int height, int width);
	private native static void nUpdateVariableValue(long debugID, long varID, String newValue);
	private native static void nUpdateBreakpoint(long debugID, int break_op, BreakpointDTO bkpt, boolean force);
	private native static void nGetStackFrameInformation(long debugID, StackFramesDTO frames);
	private native static void nGetSystemHeapVariableInformation(long debugID, int varKind, IIDLVariableContainer dto);
	private native static void nGetRecallHistory(long debugID, RecallHistoryList rhistory);
	private native static void nClearRecallHistory(long debugID);
	private native static void nSetPreferences(long debugID, IDLPreferencesDTO prefs);
	private native static void nGetPreferences(long debugID, IDLPreferencesDTO prefs);
	private native static void nGetDefaultPreferences(long debugID, IDLPreferencesDTO prefs);
	private native static int nAnswerReadIOLine(long debugID, String string);
	private native static void nAnswerReadProgramLine(long debugID, String string);
	private native static int nAnswerGetKeyboard(long debugID, String character);
	private native static int nAnswerResetSessionConfirm(long debugID, boolean response);
	private native static int nAnswerModalMessage(long debugID, boolean response);	
	
	/**
	 * Names of the system properties that configure logging.
	 */
	private static final String JDML_LOG_LEVEL = "JDMLLogLevel";
	private static final String JDML_LOG_THREADS = "JDMLLogThread";
	private static final String JDML_LOG_TIMES = "JDMLLogTime";	
	
	/**
	 * Set once when the class is initialized. Integer.getInteger returns the default 0 when the
	 * property is missing or not a number, which leaves logging off.
	 */
	private static final int g_logLevel;
	private static boolean g_logThreads;
	private static boolean g_logTimes;
	private static long g_time;
	
	static{
		g_logLevel = Integer.getInteger( JDML_LOG_LEVEL, 0 );
		// Thread and time logging switch on when the property exists at all, whatever its value.
		g_logThreads = System.getProperty( JDML_LOG_THREADS ) != null;
		g_logTimes = System.getProperty( JDML_LOG_TIMES ) != null;
		
		// Baseline for the millisecond prefix; setInitialTime moves it to the current time.
		g_time = System.currentTimeMillis();
	}

	public static void setInitialTime() {
		g_time = System.currentTimeMillis();		
	}

	/**
	 * Milliseconds since the baseline. If the baseline was set 1500 ms ago, a prefixed line starts
	 * with "1500ms ".
	 */
	private static long getDelta() {
		return (System.currentTimeMillis() - g_time) ;
	}
	
	/**
	 * Enter and exit lines need level 1 or higher.
	 */
	private static void logExit( String methodName ) {
		if( g_logLevel >= DMLAccess.DMLLOG_ENTER_EXIT ){
			internalLogExit( methodName );
		}
	}
	
	private static void logEnter( String methodName ) {
		if( g_logLevel >= DMLAccess.DMLLOG_ENTER_EXIT ){
			internalLogEnter( methodName );
		}
	}
	
	private static void logEnter( String methodName, long processID ) {
		if( g_logLevel >= DMLAccess.DMLLOG_ENTER_EXIT ){
			internalLogEnter( methodName + " id=0x" + Long.toHexString(processID) );
		}
	}
	
	private static void logEnter( String methodName, long processID, String additionalString ) {
		if( g_logLevel >= DMLAccess.DMLLOG_ENTER_EXIT ){
			internalLogEnter( methodName + " id=0x" + Long.toHexString(processID) + additionalString );
		}
	}

	/**
	 * The gate is the level the caller passes in. This adds a "-" and internalLogMiddle adds
	 * another, so interpreterStopped at level 2 prints "--interpreterStopped at ...".
	 */
	private static void logMiddle(int logLevel, String methodName, String string) {
		if( g_logLevel >= logLevel ){
			internalLogMiddle( "-" + methodName + " " + string );
		}
	}
	
	/**
	 * Checks the level again before printing to standard output. Every path through the log
	 * helpers reaches this method.
	 */
	private static void internalLog( String string ) {
		if( g_logLevel > DMLAccess.DMLLOG_OFF){
			System.out.println( string );
		}
	}

	private static String calculatePrefix() {
		String prefix = "";
		if (g_logTimes) {
			prefix = getDelta() + "ms ";
		}
		return prefix;
	}

	private static String calculateAdditionalLogging() {
		String more = "";
		if (g_logThreads) {
			more = " thread=" + Thread.currentThread().getName();
		}
		return more;
	}

	/**
	 * Produces "[delta ms ]>text[ thread=name]". With times and threads on, a line looks like
	 * "12ms >executeString id=0x1 thread=main".
	 */
	private static void internalLogEnter(String string) {
		String prefix = calculatePrefix();	
		String more = calculateAdditionalLogging();
		internalLog(prefix + ">" + string + more);		
	}
	
	/**
	 * Middle lines carry the time prefix but no thread suffix.
	 */
	private static void internalLogMiddle(String string) {
		String prefix = calculatePrefix();			
		internalLog(prefix + "-" + string);		
	}	

	private static void internalLogExit(String string) {
		String prefix = calculatePrefix();	
		String more = calculateAdditionalLogging();
		internalLog(prefix + "<" + string + more);		
	}
	
	/**
	 * Always prints the current thread. Only when info is a Throwable does it also print the stack
	 * trace, followed by the direct cause's stack trace after a "caused by" line.
	 */
	public static void reportJNIExceptionInfo( Object info ) {

		System.out.println("JNI Info: thread=" + Thread.currentThread());

		if (info instanceof Throwable) {		
		    Throwable exc = (Throwable)info;		    		    
		    exc.printStackTrace( System.out );
		    Throwable cause = exc.getCause();
		    if( cause != null ){
		    	System.out.println("... caused by:" );
		    	cause.printStackTrace( System.out );			    	
		    }
		}
	}
	
	/**
	 * All handler callbacks in this class resolve their target through this single lookup.
	 */
	private static IInterpreterResponses getResponseHandler( long debugID ){
		return m_pidToObjectMap.getResponseHandler( debugID );
	}
}
