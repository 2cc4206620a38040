package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.interp.AbstractIDLCommand;

/**
 * Command set that replaces any queued duplicate of itself.
 */
public class InducePathChangeCommand extends CommandSet {
	/**
	 * Don't duplicate this command.  Only need to do it once.
	 */
	public boolean shouldReplaceDuplicate() { return true; }

	/**
	 * Any other InducePathChangeCommand is a duplicate.
	 */
	public boolean isDuplicate(AbstractIDLCommand cmd) {
		// Matches by type alone, so at most one such set stays queued, whatever its contents.
		return cmd instanceof InducePathChangeCommand;
	}

}
