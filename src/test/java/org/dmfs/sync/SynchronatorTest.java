package org.dmfs.sync;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.Test;


/**
 * {@link Synchronator} on containers that hold nothing.
 */
public class SynchronatorTest
{
	/**
	 * An empty container whose write (commit) fails with the given exception, or succeeds if it is <code>null</code>.
	 */
	private static NodeContainer container(final Exception writeError)
	{
		// Every call answers false for boolean and null otherwise, so the container looks empty.
		// Only commit may throw.
		return (NodeContainer) Proxy.newProxyInstance(NodeContainer.class.getClassLoader(), new Class[] { NodeContainer.class }, (proxy, method, args) -> {
			if ("commit".equals(method.getName()) && writeError != null)
			{
				throw writeError;
			}
			return method.getReturnType() == boolean.class ? false : null;
		});
	}


	@Test
	public void testCommitReportsAFailedWrite() throws Exception
	{
		// Only the second container fails on commit, and commit must pass that IOException on.
		Synchronator s = new Synchronator(container(null), container(new IOException("disk full")), false, false);
		try
		{
			s.commit();
			fail("commit hid the failed write");
		}
		catch (IOException e)
		{
			// expected
		}
	}
}
