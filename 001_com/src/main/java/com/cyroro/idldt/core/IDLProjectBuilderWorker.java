/*
 * Runs a sequence of IDL build steps through the IPS command queue and blocks the calling thread
 * until they finish or the progress monitor is canceled. The echo texts, IDL commands and
 * directives come from an IDLProjectBuildCommandsGenerator as arrays read by the same step index.
 * executeBuild queues a single CommandSet holding the first step. Each step's IDL command carries
 * a callback to executeBuildCommand, which appends the next step. When the build runs in a
 * separate session, every command is routed through a bridge object that is created first and
 * destroyed last.
 */
package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.CommandSet;

import java.text.DecimalFormat;

import org.eclipse.core.runtime.IProgressMonitor;

public class IDLProjectBuilderWorker {
    /**
     * One command set is queued once and then added to by each callback, so steps after the first
     * are appended to a set already in the queue.
     */
    private CommandSet buildCommandSet = new CommandSet(true);
    private final IProgressMonitor monitor;
    private String[] buildEcho;
    private String[] idlCommands;
    /**
     * buildEcho, idlCommands and directives are read at the same index, so idlCommands and
     * directives need at least buildEcho.length entries.
     */
    private int[] directives;
    private int currentBuildStep = 0;
    /**
     * Volatile so that the polling loop in executeBuild sees the flag once executeBuildCommand
     * sets it, including from a callback on another thread.
     */
    private volatile boolean buildComplete = false;
    private long compileStartTime;
    private long compileEndTime;
    private long buildStartTime;
    private long buildEndTime;
    private IDLProjectBuildCommandsGenerator buildCmds;
    private DecimalFormat decimalFormat; 
    
    public IDLProjectBuilderWorker(IProgressMonitor buildMonitor, 
                                   IDLProjectBuildCommandsGenerator buildCommands) {
        monitor = buildMonitor;
        buildEcho = buildCommands.getEchoCommands();
        idlCommands = buildCommands.getIDLCommands();
        directives = buildCommands.getDirectives();
        buildCmds = buildCommands;
        decimalFormat = new DecimalFormat();
        // Elapsed seconds print with at most two decimals, for example 1534 ms becomes "1.53".
        decimalFormat.setMaximumFractionDigits(2);
    }
    
    public boolean executeBuild() {
        boolean success = true;
      
        // Total work is one unit per echo entry, matching the single monitor.worked(1) made per
        // step.
        monitor.beginTask(
                          "", buildEcho.length); //$NON-NLS-1$

        if (buildCmds.isBuildInSeparateSession()){
            buildCommandSet.addCommand(
                                               generateIDLPrintCommand(IDLProjectBuildCommandsGenerator.PREFIX+Messages.IDLProjectBuilder_ObjNewIDLBridge));
   
            buildCommandSet.addCommand(getOPSCreateCommand());
        }
        
        // Only the first step is added here; later steps are appended when each command invokes
        // its executeBuildCommand callback.
        executeBuildCommand();
        IPS.commands().queueCommand(buildCommandSet);        
 
        try{
            // Polls every 100 ms until a callback marks the build complete. The build therefore
            // never returns before the last step, or a cancel, has been processed.
            do {
                if (buildComplete == true) {
                    break;
                }
                Thread.sleep(100);
            } while (true);
           
        }catch (InterruptedException e){
            success = false;
        }finally {
            monitor.done();
        }
        // A cancel that ends the loop still reports failure, even though the completion flag was
        // set.
        if (monitor.isCanceled()){
            success = false;
        }
        
        
        return success;
    }
    
    public boolean executeBuildCommand() {
        String nextEchoCommand = null;
        String nextBuildCommand = null;
        boolean buildCanceled = isBuildCanceled();
        
        // Reaching the step count or seeing a cancel both end the build. The check runs before any
        // array access, so the index never passes the end.
        if ( (currentBuildStep == buildEcho.length) || buildCanceled) {
            buildComplete = true;
        }
        
        if (!buildCanceled && !buildComplete) {
            // directive values as defined in IDLProjectBuildCommandsGenerator
            switch (directives[currentBuildStep]) {
                case 0 : // HIDDEN_COMMAND
                case 1 : // COMMAND
                case 2 : // BUILD_ECHO
                case 3 : // COMPILE_COMMAND
                    nextEchoCommand = generateIDLPrintCommand(buildEcho[currentBuildStep]);
                    break;                    
                case 4 : // COMPILE_START_TIME
                    compileStartTime = System.currentTimeMillis();
                    nextEchoCommand = generateIDLPrintCommand(buildEcho[currentBuildStep]);
                    break;
                case 5 : // COMPILE_END_TIME
                    compileEndTime = System.currentTimeMillis();
                    // If the compile start is stamped at 10000 ms and the end at 12500 ms, the
                    // echo ends in "2.5s".
                    nextEchoCommand = 
                            generateIDLPrintCommand(buildEcho[currentBuildStep]+
                                                    decimalFormat.format(((compileEndTime - compileStartTime) / 1000.0))+
                                                    "s"); //$NON-NLS-1$                
                    break;
                case 6 : // BUILD_START_TIME
                    buildStartTime = System.currentTimeMillis();
                    nextEchoCommand = generateIDLPrintCommand(buildEcho[currentBuildStep]);
                    break;                    
                case 7 : // BUILD_END_TIME
                    buildEndTime = System.currentTimeMillis();
                    nextEchoCommand =
                            generateIDLPrintCommand(buildEcho[currentBuildStep]+
                                                    decimalFormat.format(((buildEndTime - buildStartTime) / 1000.0))+
                                                    "s"); //$NON-NLS-1$
                    break;
                // Comment steps and unknown directives print nothing, but their IDL command is
                // still queued below.
                case 8 : // COMMENT
                    break;
                default:
            }
            
            if (nextEchoCommand != null) {
                buildCommandSet.addCommand(nextEchoCommand);
            }   
                
            if (buildCmds.isBuildInSeparateSession()) {                  
                nextBuildCommand = wrapCmdInOPSCall(idlCommands[currentBuildStep]); 
            } else {
                nextBuildCommand = idlCommands[currentBuildStep];                                        
            }
            
            // Naming this method as the callback chains the steps: its next call appends the
            // following step.
            buildCommandSet.addCommand(nextBuildCommand, this, "executeBuildCommand");  //$NON-NLS-1$
                
            currentBuildStep++;
            monitor.worked(1);
        }
        else {
            // Runs once the build is finished or canceled, so the bridge object is destroyed after
            // the final command.
            if (   (buildCanceled || buildComplete)
                && buildCmds.isBuildInSeparateSession()) {
                // Destroy the OPS bridge object
                buildCommandSet.addCommand(getOPSDestroyCommand());
            }
        }
        return true;
    }
    
    private boolean isBuildCanceled() {
        // A null monitor counts as never canceled.
        if ( (monitor != null) && monitor.isCanceled()) {
            return true;
        }
        return false;
    }
    
    private String generateIDLPrintCommand(String message) {
        // double every single quote so the message fits in an IDL string literal
        if (message != null) {
            return "PRINT, '" + message.replaceAll("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            return null;
        }
    }
    
    private String getOPSCreateCommand() {
        return "__oIDLDT_PROJECT_BUILDER = OBJ_NEW('IDL_IDLBRIDGE', /DEBUG)"; //$NON-NLS-1$
    }
    
    private String wrapCmdInOPSCall(String command) {
        if (command != null) {
            // The command is passed as a quoted string to the bridge's Execute method, with quotes
            // doubled the same way as in PRINT.
            return "__oIDLDT_PROJECT_BUILDER->Execute, '" + 
                   command.replaceAll("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        return command;
    }
    
    private String getOPSDestroyCommand() {
        return "OBJ_DESTROY, __oIDLDT_PROJECT_BUILDER"; //$NON-NLS-1$
    }
    
}
