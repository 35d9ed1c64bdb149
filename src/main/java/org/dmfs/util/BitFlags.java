package org.dmfs.util;

/**
 * Collection of helpful methods to test bit flags of integers.
 * 
 * 
 */
public final class BitFlags
{

	/**
	 * Returns <code>true</code> if <code>flags</code> has no flags set which are also set in <code>mask</code>. This is used to test explicitly for the
	 * absence of one or more flags.
	 * 
	 * @param flags
	 *            the flags to be tested.
	 * @param mask
	 *            a mask to be tested against
	 * 
	 * @return <code>true</code> if all bits of <code>mask</code> are <code>0</code> in <code>flags</code>, <code>false</code> otherwise.
	 */
	public static boolean hasNoFlags(int flags, int mask)
	{
		// A zero mask always yields true, since no bit of an empty mask can be set.
		return (flags & mask) == 0;
	}


	/**
	 * Returns <code>true</code> if <code>flags</code> has all flags set which are also set in <code>mask</code>. This should be used instead of manual
	 * <code>&</code> tests on bit flags, to distinguish between tests for <em>any</em> flag VS <em>all</em> flags.
	 * 
	 * @param flags
	 *            the bit flags to be tested.
	 * @param mask
	 *            a set of flags
	 * 
	 * @return <code>true</code> if all bits of <code>mask</code> are set in <code>flags</code>, <code>false</code> otherwise.
	 */
	public static boolean hasAllFlags(int flags, int mask)
	{
		// A zero mask always yields true; any other value also checks that every mask bit is
		// present, not just one.
		return (flags & mask) == mask;
	}
}
