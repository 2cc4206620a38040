package com.cyroro.idldt.core.interp;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLProcessManager;
import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.internal.IDLProcessProxy;
import com.cyroro.jdml.DMLAccess;
import com.cyroro.jdml.HeapVariableDTO;
import com.cyroro.jdml.StackFramesDTO;
import com.cyroro.jdml.SystemVariableDTO;

import java.util.AbstractList;
import java.util.Vector;

/**
 * All commands queued to IDL must extend this class.
 * 
 */
public abstract class AbstractIDLCommand 
{
    /**
     * Stays null until the first listener is added, so commands with no listeners allocate no
     * list.
     */
    private AbstractList<ICommandListener> m_commandListeners;
    private boolean m_bUpdateDebugModel = true;

    /**
     * Indicates whether the debug target model should attempt to be updated
     * when using the public {@link AbstractIDLCommand#runCommand}
     * method. By default, this method returns true. The model can be updated
     * manually using the public static method
     * {@link AbstractIDLCommand#updateDebugModel(IIDLProcessProxy)}.
     * 
     * @return boolean
     */
    public boolean shouldUpdateDebugModel()
    {
        return m_bUpdateDebugModel;
    }

    public void setUpdateDebugModel(boolean update)
    {
        m_bUpdateDebugModel = update;
    }

    /**
     * Indicates whether the command should be added to the front or back of the command queue.
     * 
     * @return The default is false.
     */
    public boolean addToFront() {
    	return false;
    }
    
    public boolean shouldReplaceDuplicate() {
        return false;
    }
    
    public boolean isDuplicate(AbstractIDLCommand cmd) {
    	// Any two commands of the same runtime class count as duplicates, whatever they carry;
    	// subclasses override this for finer matching.
    	return getClass().equals(cmd.getClass());
    }
    
    public void addCommandListener(ICommandListener l) {
        if(m_commandListeners == null) {
            //default for command completion notification - one or two may be attached
            m_commandListeners = new Vector<ICommandListener>(5);
        }
        // Null and already added listeners are ignored, so each listener is notified once per
        // event.
        if(l != null && !m_commandListeners.contains(l)) {
            m_commandListeners.add(l);
        }
    }
    
    public void removeCommandListener(ICommandListener l) {
        if(l != null && m_commandListeners != null) {
            //remove does nothing if the listener is not in the list
            m_commandListeners.remove(l);
        }
    }
    
    public void dispatchStarted() {
        if(m_commandListeners != null && m_commandListeners.size() > 0) {
            ICommandListener l = null;
        
            //Iterate this way rather than with an iterator so that we do not realize
            //a new iterator object for every command.
            for(int i=0;i<m_commandListeners.size();i++) {
                l = m_commandListeners.get(i);
                l.commandStarted();
            }
        }
    }
    public void dispatchFinished() {
        if(m_commandListeners != null && m_commandListeners.size() > 0) {
            ICommandListener l = null;
            
            //Iterate this way rather than with an iterator so that we do not realize
            //a new iterator object for every command.
            for(int i=0;i<m_commandListeners.size();i++) {
                l = m_commandListeners.get(i);
                l.commandFinished();
            }
        }
    }
    /**
     * Please always use this method to run commands.
     * If dispatch is deferred (e.g., as to another thread)
     * you may (and probably should) use activate directly
     * 
     * @param proxy
     */
    public final synchronized void runCommand(IDLProcessProxy proxy) 
    {
    	dispatchStarted();
        activate(proxy);
        if (shouldUpdateDebugModel())
        {
            updateDebugModel(proxy);
        }

        dispatchFinished();
        
        // determine if we should ask DTO if EXIT DONE has been seen
        // if so, then determine how to handle that event
        if (DMLAccess.exitDoneSeen(proxy.getDebugID()))
        {
            // Once EXIT DONE is seen, later runs of this command skip the model update before the
            // IDE exit starts.
            setUpdateDebugModel(false);
            IDLProcessManager.exiting();
           IDLDTCorePlugin.performIDEExit();
        }
    }

    /**
     * This is the method that you should implement.
     * 
     * @param proxy
     */
    public abstract void activate(IIDLProcessProxy proxy);
    
    /**
     * Helper method to the basic debug model update (stack, sysvars, heap)
     * 
     * @param proxy -
     *            the process proxy
     */
    public static void updateDebugModel(IIDLProcessProxy proxy)
    {
        // Stack and system variables are filled from the interpreter; the heap DTO is passed on
        // empty.
        long id = proxy.getDebugID();

        StackFramesDTO stack = new StackFramesDTO();
        com.cyroro.jdml.DMLAccess.getStackFrameInformation(id, stack);

        SystemVariableDTO sysvars = new SystemVariableDTO();
        com.cyroro.jdml.DMLAccess.getSystemVariableInformation(id, sysvars);

        HeapVariableDTO heap = new HeapVariableDTO();

        // ask the process to update its copy of information. The proxy will do
        // all the heavy work as it knows what variables are being watched,
        // etc...
        proxy.getDebugTarget().suspendDebugModel(stack, sysvars, heap);
    }
}
