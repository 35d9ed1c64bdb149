/*
 * Builds digest nodes whose state is the XOR of hashes of the header values read for them,
 * starting from the hash of empty input. verifyNode hashes each visitor's matcher text and folds
 * it into the node's digest unless the optional Matcher accepts it. MD5 is used when no algorithm
 * is given.
 */
package org.dmfs.traverse.node.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.scan.MatchListener;
import org.dmfs.scan.UnfoldedHeaderMatcher;
import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.NodeFactory;
import org.dmfs.traverse.node.Visitor;

public class DigestFactory extends NodeFactory {
	/**
	 * One digest instance shared by every node of this factory.
	 */
	private final MessageDigest messageDigest;
	private final byte[] emptyDigest;
	private final Matcher matcher;


	public DigestFactory(String hashAlgorithm, Matcher matcher) throws NoSuchAlgorithmException
	{
		messageDigest = MessageDigest.getInstance(hashAlgorithm);
		// Hash of empty input, for example 16 bytes for MD5; each node starts from its own copy.
		emptyDigest = messageDigest.digest();
		this.matcher = matcher;
	}


	public DigestFactory(Matcher matcher) throws NoSuchAlgorithmException
	{
		this("MD5", matcher);
	}


	public DigestFactory() throws NoSuchAlgorithmException
	{
		this("MD5", null);
	}


	@Override
	public Visitor createVisitor(MatchListener matchListener)
	{
		return new DigestVisitor(matchListener, this);
	}


	@Override
	public Node createNode()
	{
		byte[] digestVal = new byte[emptyDigest.length];
		System.arraycopy(emptyDigest, 0, digestVal, 0, digestVal.length);
		return new DigestValue(this, digestVal);
	}


	@Override
	protected boolean verifyNode(Node nodeState, Visitor visitor, CapturingMatcher scanner, int pos)
	{
		try
		{
			// A matcher of any other type makes this cast throw ClassCastException.
			UnfoldedHeaderMatcher headerMatcher = (UnfoldedHeaderMatcher) scanner;
			DigestValue digestNode = (DigestValue) nodeState;
			String exactMatch = headerMatcher.getText();
			// values accepted by the matcher are left out of the digest
			if (matcher == null || !matcher.matches(exactMatch))
			{
				// XOR folding ignores order, so the same values in any order give the same digest,
				// and two equal values cancel out.
				byte[] newDigest = messageDigest.digest(exactMatch.getBytes());
				digestNode.setDigest(DigestUtils.xor(digestNode.getDigest(), newDigest));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			System.err.println("Unsupported encoding detected. exactMatch=" + new String(scanner.getValue()));
		}
		// Always true, so visitNode never removes a digest visitor for failed verification.
		return true;
	}

}
