package com.cyroro.idldt.core.ips.messages.javatoidl;

/**
 * A command set that causes a path change in IDL.
 */
public class InducePathChangeCommand extends CommandSet {

}
