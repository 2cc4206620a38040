package com.cyroro.jdml;

/**
 * Class that represents a collection of ChromoFactories. To get a chromo reference used by the ChromoLib methods,
 * it must be created using the method below.
 * To remove this chromo. reference once it is no longer needed, use the {@link ChromoLib#destroyChromoIdentifier}
 * method.
 * Note: creation is not enabled.
 */
public class ChromoCollection {
	/**
	 * Would create an instance of the chromo identifier referenced by the specified name.
	 * Creation is not enabled, so nothing is created.
	 * @param name
	 * The name of the chromo identifier.
	 * @return
	 * Always null.
	 */
	public synchronized IChromoIdentifier createChromoIdentifier(String name, int typ) {
		// Callers always get null here and must check for it before using the result.
		return null;
	}

}
