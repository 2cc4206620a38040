package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.jdml.DMLAccess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * A set of commands which are executed in order when this command is
 * activated.
 */
public class CommandSet extends AbstractIDLCommand {

    /**
     * Entries run in insertion order. activate is synchronized on this set, so two runs of the
     * same set never interleave.
     */
    private Vector<Command> m_commands = new Vector<Command>(10, 10);

    /**
     * Only affects string entries: true sends them through silentExecuteString, false through
     * executeString. Command entries are activated either way.
     */
    boolean m_silent;

    /**
     * Default constructor that initializes silent execution to true.
     */
    public CommandSet() {
        this(true);
    }

    /**
     * Constructor with a silent flag.
     * 
     * @param silent
     *            this command is executed silently.
     */
    public CommandSet(boolean silent) {
        m_silent = silent;
    }

    /**
     * Adds a string command to the command set.
     * 
     * @param cmd
     *            the string command
     */
    public void addCommand(String cmd) {
        m_commands.add(new Command(cmd));
    }

    /**
     * Adds a command to the set that implements AbstractIDLCommand.
     * 
     * @param cmd
     *            AbstractIDLCommand interface.
     */
    public void addCommand(AbstractIDLCommand cmd) {
        m_commands.add(new Command(cmd));
    }

    /**
     * Adds a string command followed by a method to execute.
     * 
     * @param name
     *            the IDL command string to execute.
     * @param object
     *            object to call the method.
     * @param theMethod
     *            the method to execute.
     */
    public void addCommand(String name, Object object, String theMethod) {
        m_commands.add(new Command(name, object, theMethod));
    }

    /**
     * Adds a command followed by a method to execute.
     * 
     * @param name
     *            the command to activate.
     * @param object
     *            object to call the method.
     * @param theMethod
     *            the method to execute.
     */

    public void addCommand(AbstractIDLCommand name, Object object,
            String theMethod) {
        m_commands.add(new Command(name, object, theMethod));
    }

    /**
     * Every CommandSet counts as distinct, so queued sets are never merged.
     * InducePathChangeCommand overrides this.
     */
    @Override
    public boolean isDuplicate(AbstractIDLCommand command) {
        return false;
    }

    @Override
    public synchronized void activate(IIDLProcessProxy idl) {

        // Any exception from an entry ends the run and its stack trace is printed, including one a
        // nested command throws.
        try {
            // The debug ID is read once and shared by every entry in this run.
            long id = idl.getDebugID();
            for (int i = 0; i < m_commands.size(); i++) {
                Command c = m_commands.get(i);
                // A false result ends the run. Later entries are skipped, not deferred.
                if (!c.execute(idl, id)) {
                    return; // method returned false, indicating we stop
                    // executing commands.
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Represents a type of command that can be executed.
     * 
     */
    private class Command {

        /** IDL command string to execute. */
        protected String m_string;

        /** Command to execute. */
        protected AbstractIDLCommand m_command;

        /** Object associated with the method. */
        protected Object m_object;

        /** Method to call. */
        protected Method m_method;

        /**
         * Constructor for string based commands
         * 
         * @param str
         *            IDL command string to execute.
         */
        public Command(String str) {
            init(str, null, null, null);
        }

        /**
         * Constructor for command based commands.
         * 
         * @param command
         *            command to run.
         */
        public Command(AbstractIDLCommand command) {
            init(null, command, null, null);
        }

        /**
         * Constructor for method associated with an object.
         * 
         * @param command
         *            associated command
         * @param object
         *            object on which to execute
         * @param methodName
         *            method that gets activated.
         */
        public Command(String command, Object object, String methodName) {
            init(command, null, object, methodName);
        }

        /**
         * Constructor for method associated with an object.
         * 
         * @param command
         *            associated command
         * @param object
         *            object on which to execute
         * @param methodName
         *            method that gets activated.
         */

        public Command(AbstractIDLCommand command, Object object,
                String methodName) {
            init(null, command, object, methodName);
        }

        /**
         * Initializes an instance.
         * 
         * @param command
         *            IDL command string to execute.
         * @param icommand
         *            AbstractIDLCommand associated with this command.
         * @param object
         *            object to execute the method on.
         * @param methodName
         *            method to execute.
         */
        private void init(String command, AbstractIDLCommand icommand,
                Object object, String methodName) {
            m_string = command;
            m_command = icommand;
            // Entries built without both an object and a method name carry neither.
            m_object = null;
            m_method = null;
            // A method is looked up only when both the object and the name are given. It must be
            // public and take no arguments, and it may be inherited. If the lookup fails, m_method
            // stays null and the entry still runs its string or command.
            if (object != null && methodName != null) {
                @SuppressWarnings("unchecked")
                Class c = object.getClass();
                @SuppressWarnings("unchecked")
                Class[] parameterTypes = new Class[0];
                Method method = null;
                try {
                    method = c.getMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                m_object = object;
                m_method = method;

            }
        }

        /**
         * Executes a command.
         * 
         * @param idl
         *            the IDL process to execute on.
         * @param id
         *            ID of the IDL process.
         * @return false if the following commands should not be executed.
         */
        public boolean execute(IIDLProcessProxy idl, long id) {

            boolean continueExecuting = true;

            // The constructors never set both a string and a command, so at most one of them runs.
            if (m_string != null) {

                if (m_silent) {
                    DMLAccess.silentExecuteString(id, m_string);
                } else {
                    DMLAccess.executeString(id, m_string);
                }

            } else if (m_command != null) {
                m_command.activate(idl);
            }

            /*
             * Some method is associated with the command, Execute it.
             */

            if (m_method != null) {

                // The method runs after the string or command, so it can decide from their outcome
                // whether the set goes on.
                try {
                    Object[] parameters = new Object[0];
                    // The method must return boolean or Boolean. A null result or another type
                    // throws here. That exception escapes these catches and is caught in activate,
                    // which ends the whole set.
                    Boolean b = (Boolean) m_method.invoke(m_object, parameters);
                    continueExecuting = b;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // A reflection failure stops the set, just as if the method had returned
                    // false.
                    continueExecuting = false;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    continueExecuting = false;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    continueExecuting = false;
                }

            }

            return continueExecuting;

        }
    }
}
