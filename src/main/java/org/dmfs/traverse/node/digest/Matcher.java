/*
 * Predicate DigestFactory consults per header text; true excludes that text from hashing.
 */
package org.dmfs.traverse.node.digest;

public interface Matcher
{

	public abstract boolean matches(String value);

}
