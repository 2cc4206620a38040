package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.interp.IInterpreterCommands;
import com.cyroro.idldt.core.utils.Tracer;

import java.util.List;
import java.util.Vector;

/**
 * Thread that runs queued AbstractIDLCommands against an IDL process, one at a
 * time, only while the process is initialized and idle.
 */
public class CommandQueue extends Thread {

	private final IDLProcessProxy m_idl;
	private volatile boolean m_shutdown;
	private List<AbstractIDLCommand> m_queue;
	private volatile AbstractIDLCommand m_currentCommand;

	/**
	 * Static, so it is shared by every CommandQueue. When set, each queue holds it while a command
	 * runs, so commands for different processes never run at the same time.
	 */
	private static Object m_additionalLock = null;

	public CommandQueue(IDLProcessProxy idl) {
		// A Vector, and every method that touches it is also synchronized on this queue.
		// queueCommand (caller threads) and removeCommand (queue thread) therefore do not
		// interleave.
		m_queue = new Vector<AbstractIDLCommand>(25);
		m_idl = idl;
		m_shutdown = false;
		this.setName("CommandQueue=" + idl.getDebugID());
	}

	public static void setAdditionalLock(Object o) {
		m_additionalLock = o;
	}

	/*
	 * Runs queued commands until shut down or interrupted. Commands are only run
	 * while the IDL process is initialized and idle, no abort is in progress and
	 * the core plugin is available; the additional lock, if set, is held while a
	 * command runs.
	 */
	@Override
	public void run() {
		CommandManager commandManager = getCommandManager();
		while (!isShutdown()) {
			try {
				// Avoids errors coming from weird IDLProcess states.
				if (!m_idl.isInitialized() || isQueueEmpty() || commandManager.isAborting()
						|| IDLDTCorePlugin.getDefault() == null) {
					// Nothing can run, so poll slowly, every 100 ms. A busy but initialized
					// process is polled every 10 ms, so the next command starts soon after it goes
					// idle.
					sleep(100);
					continue;
				}
				if (!m_idl.isIdle()) {
					sleep(10);
					continue;
				}

				if (m_additionalLock != null) {
					synchronized (m_additionalLock) {
						runCommand();
					}
				} else {
					runCommand();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt ends the thread for good. Any other Throwable is only logged, and
				// the loop goes on.
				break;
			} catch (Throwable e) {
				System.out.println("Throwable caught by CommandQueue.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called from this thread, this is the only way to run a command.
	 */
	protected void runCommand() {
		// Always takes the head of the queue. addToFront commands are put at index 0, so they run
		// next.
		m_currentCommand = removeCommand(0);
		Tracer.trace(Tracer.IS_DEBUGGING,
				"\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>   CommandQueue " + "begin command=" + m_currentCommand);
		try {
			m_currentCommand.runCommand(m_idl);
		} catch (Throwable e) {
			System.out.println("Throwable caught while running command=" + m_currentCommand);
			e.printStackTrace();
		}
		Tracer.trace(Tracer.IS_DEBUGGING, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<   CommandQueue end\n");
		// Cleared even when the command threw, because that Throwable is caught above.
		// isExecutingCommand depends on this reset.
		m_currentCommand = null;
	}

	public synchronized boolean isQueueEmpty() {
		boolean empty = m_queue.isEmpty();
		return empty;
	}

	public synchronized void shutdown() {
		// Pending commands are dropped before the flag is set. run() leaves its loop at the next
		// check.
		m_queue.clear();
		m_shutdown = true;
	}

	private synchronized boolean isShutdown() {
		return m_shutdown;
	}

	public synchronized void reset() {
		m_queue.clear();
	}

	public synchronized void queueCommand(AbstractIDLCommand cmd) {
		// The older equivalent entries are removed before the new command is added, so the new one
		// takes their place.
		if (cmd.shouldReplaceDuplicate())
			removeDuplicates(cmd);
		if (cmd.addToFront()) {
			m_queue.add(0, cmd);
		} else {
			m_queue.add(cmd);
		}
	}

	private synchronized AbstractIDLCommand removeCommand(int i) {
		AbstractIDLCommand cmd = m_queue.remove(i);
		return cmd;
	}

	private synchronized void removeDuplicates(AbstractIDLCommand cmd) {
		if (m_queue.size() > 0) {
			for (int i = m_queue.size() - 1; i >= 0; i--) {
				if (cmd.isDuplicate(m_queue.get(i)))
					m_queue.remove(i);
			}
		}
	}

	public AbstractIDLCommand getCurrentCommand() {
		return m_currentCommand;
	}

	private CommandManager getCommandManager() {
		IInterpreterCommands ic = m_idl.getCommandManager();
		if (ic instanceof CommandManager)
			return (CommandManager) ic;
		return null;
	}

}
