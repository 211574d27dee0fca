package nic.hp.mdm.common;

/**
 * Base of Validation; holds no members.
 */
public class Contstant {
}
