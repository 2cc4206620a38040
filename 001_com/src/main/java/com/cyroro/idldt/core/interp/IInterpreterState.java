package com.cyroro.idldt.core.interp;

/**
 * Defines a rich set of interactions that can occur between a user and
 * a running IDL Instrument Process including no processes, which direction
 * data flow is allowed, and what subsystems are blocking other subsystems.
 * 
 * 
 */
public interface IInterpreterState {
    /**
     * Waiting states report initialized and not idle or executing; only the reset confirm state
     * reports blocked.
     */
    boolean isInitialized();
    boolean isIdle();
    boolean isExecuting();
    /**
     * If a reset was issued and the user answered yes, this indicates that
     * the executing command is in the middle of a reset.
     */
    boolean isExecutingReset();
    boolean isBlocked();
}
