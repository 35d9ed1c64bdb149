/*
 * Reconciles two NodeContainers by pairing their children on the string each returns from
 * toSelection. Each side of a pair gets an integer status, and each pair is sorted into a list
 * that decides what is written where. synchronize drives the run: pairEntities fills pairsByKey,
 * decideStatuses settles each pair and classifies it, and unkeyed pairs go to deleteMatched.
 * remoteOnly and then localOnly are written in batches, and conflicts are reported to a
 * NodeVisitor, which answers through apply. commit then finishes both containers; synchronize sets
 * the unkeyed list to null once it has been used.
 */
package org.dmfs.sync;

import android.text.TextUtils;

import org.dmfs.logging.Logger;
import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.errors.CriterionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * As a PairAction, the instance is handed to the conflict visitor, which resolves each reported
 * pair by calling apply with its index.
 */
public class Synchronator implements PairAction
{

	/**
	 * Holds the source and target criteria that share a key, with a status for each side. A side
	 * missing from its container has a null criterion and status 0 until decideStatuses fills it
	 * in.
	 */
	private class SyncPair
	{
		Criterion source, target;
		int sourceStatus, targetStatus;


		public SyncPair(Criterion source, int sourceStatus, Criterion target, int targetStatus)
		{
			super();
			this.source = source;
			this.target = target;
			this.sourceStatus = sourceStatus;
			this.targetStatus = targetStatus;
		}

	}


	private NodeContainer source;
	private NodeContainer target;
	private boolean aborted = false;
	private boolean allowNested = true;
	/**
	 * Maps a selection key to its SyncPair. A later source child with the same key replaces the
	 * earlier pair, and target children with a known key join that pair.
	 */
	private Map pairsByKey = new HashMap();

	/**
	 * Pairs with a side of status 2; synchronize works through them second, using writeBatch and
	 * then removeEntity.
	 */
	private List localOnly = new ArrayList();
	/**
	 * Pairs that synchronize works through first, using writeBatch and then applyToTarget.
	 */
	private List remoteOnly = new ArrayList();
	/**
	 * Pairs passed to deleteMatched before any batch is written.
	 */
	private List unkeyed = new ArrayList();
	/**
	 * Keys are the map's size at insertion, so conflicts found in one run get 0, 1, 2 and so on;
	 * apply removes entries by that key.
	 */
	private Map conflicts = new HashMap();
	private boolean oneWay = false;
	private boolean fullSync = false;
	/**
	 * Also the amount added to synchronize's progress count for each batch, even when the last
	 * batch is shorter.
	 */
	private int batchSize = 25;
	
	/**
	 * Shared by every instance; nested runs started in applyToTarget report their conflicts to it.
	 */
	private final static NodeVisitor defaultHandler = new IndexForwarder(1);


	public Synchronator(NodeContainer source, NodeContainer target, boolean oneWay,
			boolean fullSync)
	{
		this.source = source;
		this.target = target;
		this.oneWay = oneWay;
		this.fullSync = fullSync;
	}


	/**
	 * Values below 1 are ignored, and the previous size stays in effect.
	 */
	public void setBatchSize(int batchSize)
	{
		if (batchSize >= 1)
		{
			this.batchSize = batchSize;
		}
	}


	/**
	 * Returns true when every batch was written. stepSize limits the work done per call, and zero
	 * or a negative value means no limit.
	 */
	public boolean synchronize(NodeVisitor handler, int stepSize) throws Exception
	{
		Logger.verbose(Synchronator.class.getName(), "pairing entities");
		pairEntities();
		Logger.verbose(Synchronator.class.getName(), "sorting " + this.pairsByKey.size()
				+ " pairs");
		decideStatuses();
		Logger.info(Synchronator.class.getName(),
				"r/u/n: " + unkeyed.size() + "/" + remoteOnly.size() + "/" + localOnly.size());
		for (Iterator it = unkeyed.iterator(); it.hasNext();)
		{
			this.deleteMatched((SyncPair) it.next());
		}
		this.unkeyed.clear();
		this.unkeyed = null;

		int processed = 0;

		boolean complete = true;
		while (this.remoteOnly.size() > 0)
		{
			// processed counts whole batches: with stepSize 30 and batchSize 25, two batches run
			// (processed 25, then 50) before the check 30 <= 50 stops the loop.
			if (stepSize > 0 && stepSize <= processed)
			{
				// Stopping here skips localOnly and reportConflicts entirely, whereas the
				// localOnly loop below still reports conflicts when it stops.
				return false;
			}
			applyRemoteChanges(takeBatch(this.remoteOnly));
			processed += this.batchSize;
		}
		while (this.localOnly.size() > 0)
		{
			if (stepSize > 0 && stepSize <= processed)
			{
				complete = false;
				break;
			}
			applyLocalChanges(takeBatch(this.localOnly));
			processed += this.batchSize;
		}
		reportConflicts(handler);
		return complete;
	}


	/**
	 * Takes up to batchSize pairs from the front of list, removes them from it and returns them in
	 * a new list; an empty list yields an empty batch. removeAll matches by equals, which SyncPair
	 * leaves as identity, so only the taken pairs are removed.
	 */
	private List takeBatch(List list)
	{
		List taken = new ArrayList();
		if (list.size() > 0)
		{
			taken = new ArrayList(list.subList(0, list.size() > this.batchSize ? this.batchSize
					: list.size()));
			list.removeAll(taken);
		}
		return taken;
	}


	private void applyRemoteChanges(List changes) throws Exception
	{
		writeBatch(changes);
		for (Iterator iterator = changes.iterator(); iterator.hasNext();)
		{
			applyToTarget((SyncPair) iterator.next());
		}
	}


	private void applyLocalChanges(List changes) throws Exception
	{
		writeBatch(changes);
		for (Iterator iterator = changes.iterator(); iterator.hasNext();)
		{
			removeEntity((SyncPair) iterator.next());
		}
	}


	/**
	 * Non-null source criteria are collected for the source container and, in two-way runs only,
	 * non-null target criteria for the target container. The target list is written first.
	 */
	private void writeBatch(List batch) throws Exception
	{
		List sourceChanges = new ArrayList();
		List targetChanges = new ArrayList();
		for (Iterator iterator = batch.iterator(); iterator.hasNext();)
		{
			SyncPair next = (SyncPair) iterator.next();
			if (next.source != null)
			{
				sourceChanges.add(next.source);
			}
			if (!this.oneWay && next.target != null)
			{
				targetChanges.add(next.target);
			}
		}
		writeEntities(targetChanges, false);
		writeEntities(sourceChanges, true);
	}


	private void writeEntities(List changes, boolean toSource) throws Exception
	{
		if (toSource)
		{
			this.source.addAll(changes);
		}
		else
		{
			this.target.addAll(changes);
		}
	}


	/**
	 * Walk through both entity containers and assign existing entities to
	 * {@link SyncPair}s by their key.
	 */
	private void pairEntities() throws Exception
	{
		Criterion[] first = this.source.getChildren();
		Criterion[] second;
		for (Criterion c : first)
		{
			int status = c.getStatus();
			SyncPair pair = new SyncPair(c, status, null, 0);
			String key = c.toSelection();
			// Status 2 entries and entries with an empty key (unless status 4) cannot be
			// paired and go straight to localOnly.
			if (status != 2 && (!TextUtils.isEmpty(key) || status == 4))
			{
				// Status 4 with no key goes to the unkeyed list, which synchronize hands to
				// deleteMatched before any batch.
				if (status == 4 && TextUtils.isEmpty(key))
				{
					this.unkeyed.add(pair);
				}
				else
				{
					// A duplicate source key overwrites the earlier pair, which then takes no
					// further part in the run.
					this.pairsByKey.put(key, pair);
				}
			}
			else
			{
				this.localOnly.add(pair);
			}
		}
		// Target children are matched against the source pairs already in the map, so the source
		// pass must run first.
		second = this.target.getChildren();
		for (Criterion crit : second)
		{
			int status = crit.getStatus();
			String key = crit.toSelection();
			if (status != 2 && (!TextUtils.isEmpty(key) || status == 4))
			{
				if (status == 4 && TextUtils.isEmpty(key))
				{
					// In a one-way run that is not a full sync, target-only unkeyed and status 2
					// entries are left untouched.
					if (!this.oneWay || this.fullSync)
					{
						this.unkeyed.add(new SyncPair(null, 0, crit, 4));
					}
				}
				else
				{
					SyncPair targetPair = (SyncPair) this.pairsByKey.get(key);
					if (targetPair != null)
					{
						// The pair is dropped when both sides report 1, or, in a one-way partial
						// run, whenever the source reports 1. For example, source 1 and target 3
						// with oneWay true and fullSync false leaves nothing to do.
						if (targetPair.sourceStatus == 1
								&& (status == 1
								|| this.oneWay && !this.fullSync))
						{
							this.pairsByKey.remove(key);
						}
						else
						{
							targetPair.target = crit;
							// In a one-way partial run the target side is forced to 1 unless it is
							// 4. So a target 3 against a source 3 becomes 3/1 and, unless
							// resolveMerge changes it, goes to remoteOnly.
							targetPair.targetStatus = (this.oneWay && !this.fullSync && status != 4) ? 1
									: status;
						}
					}
					else
					{
						// A key seen only in the target gets a pair with a null source, whose
						// status resolveSourceStatus fills in later.
						this.pairsByKey.put(key, new SyncPair(null, 0, crit, status));
					}
				}
			}
			else
			{
				if (!this.oneWay || this.fullSync)
				{
					// The pair records target status 2 whatever the child reported. It skips
					// decideStatuses and classify and is later handled by removeEntity.
					this.localOnly.add(new SyncPair(null, 0, crit, 2));
				}
			}
		}
	}


	/**
	 * Each pair is settled in a fixed order: fill a missing side, resolve a side reported as 5,
	 * try a merge, then classify; each step reads the statuses the earlier steps set. When both
	 * sides report 5, only applySourceStatus runs, and it sets both.
	 */
	private void decideStatuses() throws CriterionException, Exception
	{
		for (Iterator iterator = this.pairsByKey.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			SyncPair pair = (SyncPair) this.pairsByKey.get(key);
			// A pair missing one side gets that side's status from the container's feature bits
			// before the two statuses are compared.
			if (pair.source == null)
			{
				resolveSourceStatus(pair);
			}
			if (pair.target == null)
			{
				resolveDestinationStatus(pair);
			}
			if (pair.sourceStatus == 5)
			{
				applySourceStatus(pair);
			}
			else if (pair.targetStatus == 5)
			{
				applyDestinationStatus(pair);
			}
			resolveMerge(pair);
			classify(pair);
		}
	}


	/**
	 * Runs only for pairs with no source child, so the target status alone decides the source
	 * status, and some branches create the source child with insert.
	 */
	private void resolveSourceStatus(SyncPair pair) throws CriterionException, Exception
	{
		NodeContainer s = this.source;
		// Feature bits 1 and 2 together, bit 1 alone or bit 2 alone choose the rule; any other
		// combination is rejected.
		if (s.hasFeatures(1) && s.hasFeatures(2))
		{
			// With both bits, a target of 5 or 3 becomes 2, which sends the pair to localOnly in
			// classify. A target of 4 gives source 4, and any other target status, such as 1,
			// throws.
			if (pair.targetStatus == 5
					|| pair.targetStatus == 3)
			{
				pair.targetStatus = 2;
			}
			else if (pair.targetStatus == 4)
			{
				pair.sourceStatus = 4;
			}
			else
			{
				throw new CriterionException("no source reported for "
						+ pair.target.toSelection());
			}
		}
		else if (s.hasFeatures(1) && !s.hasFeatures(2))
		{
			// With bit 1 alone the source side is always 4, and a target of 5 becomes 3; in a
			// two-way run, 4/3 becomes a conflict in classify unless resolveMerge changes it.
			if (pair.targetStatus == 5)
			{
				pair.sourceStatus = 4;
				pair.targetStatus = 3;
			}
			else
			{
				pair.sourceStatus = 4;
			}
		}
		else if (s.hasFeatures(2) && !s.hasFeatures(1))
		{
			if (pair.targetStatus == 5)
			{
				pair.targetStatus = 3;
				// An exception from insert is passed on, so the pair is not left without a source
				// status.
				try
				{
					// If insert returns null, the statuses become target 2 and source 4, which
					// sends the pair to localOnly; otherwise the new child's own status is used.
					pair.source = s.insert(pair.target);
					if (pair.source == null)
					{
						pair.targetStatus = 2;
						pair.sourceStatus = 4;
					}
					else
					{
						pair.sourceStatus = pair.source.getStatus();
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			else
			{
				pair.sourceStatus = 1;
				// With target feature bit 64 no source entity is created, so pair.source stays null.
				if (!this.target.hasFeatures(64))
				{
					pair.source = s.insert(pair.target);
					// A null insert sends the pair to localOnly through target status 2, except
					// when the target reported 4.
					if (pair.source == null && pair.targetStatus != 4)
					{
						pair.targetStatus = 2;
					}
				}
			}
		}
		else
		{
			throw new CriterionException("invalid source features: " + s.getLabel());
		}
	}


	/**
	 * Mirrors resolveSourceStatus for pairs with no target child, reading the target container's
	 * feature bits and the source status.
	 */
	private void resolveDestinationStatus(SyncPair pair) throws CriterionException, Exception
	{
		NodeContainer t = this.target;
		if (t.hasFeatures(1) && t.hasFeatures(2))
		{
			if (pair.sourceStatus == 5
					|| pair.sourceStatus == 3)
			{
				// Without source feature bit 32 the missing target is not created and the source is
				// marked 2, sending the pair to localOnly.
				if (this.source.hasFeatures(32))
				{
					pair.target = t.insert(pair.source);
					if (pair.target == null)
					{
						pair.sourceStatus = 2;
					}
					else
					{
						pair.targetStatus = pair.target.getStatus();
					}
				}
				else
				{
					pair.sourceStatus = 2;
				}
			}
			else if (pair.sourceStatus == 4)
			{
				// Source 4 gives target 4; any other source status, such as 1, throws.
				pair.targetStatus = 4;
			}
			else
			{
				throw new CriterionException("no destination reported for "
						+ pair.source.toSelection());
			}
		}
		else if (t.hasFeatures(1) && !t.hasFeatures(2))
		{
			if (pair.sourceStatus == 5)
			{
				pair.sourceStatus = 3;
				pair.targetStatus = 4;
			}
			else
			{
				pair.targetStatus = 4;
			}
		}
		else if (t.hasFeatures(2) && !t.hasFeatures(1))
		{
			if (pair.sourceStatus == 5)
			{
				// This 4 stays only when insert returns null, and there source 2 also sends the
				// pair to localOnly; otherwise the inserted child's status replaces it.
				pair.targetStatus = 4;
				try
				{
					pair.target = t.insert(pair.source);
					if (pair.target == null)
					{
						pair.sourceStatus = 2;
						pair.targetStatus = 4;
					}
					else
					{
						pair.targetStatus = pair.target.getStatus();
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			else
			{
				// The target becomes 1 and is created from the source; a null result sends the
				// pair to localOnly through source 2, unless the source reported 4.
				pair.targetStatus = 1;
				pair.target = t.insert(pair.source);
				if (pair.target == null && pair.sourceStatus != 4)
				{
					pair.sourceStatus = 2;
				}
			}
		}
		else
		{
			throw new CriterionException("invalid destination features: " + t.getLabel());
		}
	}


	/**
	 * Settles a source side reported as 5. With source bit 1, the target's status picks the case
	 * below, and target 2 or an unlisted status throws.
	 */
	private void applySourceStatus(SyncPair pair) throws CriterionException, Exception
	{
		NodeContainer s = this.source;
		if (!s.hasFeatures(1))
		{
			// Without feature bit 1, a status 5 side becomes 1 only when feature bit 16 is set and the
			// two entities intersect.
			if (s.hasFeatures(16) && pair.source.intersects(pair.target))
			{
				pair.sourceStatus = 1;
			}
			else
			{
				pair.sourceStatus = 3;
			}
		}
		else
		{
			switch (pair.targetStatus)
			{
				case 1:
					if (!pair.source.intersects(pair.target))
					{
						pair.sourceStatus = 3;
					}
					else
					{
						pair.sourceStatus = 1;
					}
					break;
				case 2:
					throw new CriterionException(
							"destination reports existing entity as new: "
									+ pair.source.toSelection());
				case 3:
				case 4:
					// The source becomes 1 only when it has flag 1, the target has flag 2, and the
					// target's lookup of the source's selection returns the source's key.
					if (pair.source.hasFlag(1)
							&& pair.target.hasFlag(2)
							&& TextUtils.equals(pair.source.getKey(),
									pair.target.lookup(pair.source.toSelection())))
					{
						pair.sourceStatus = 1;
					}
					else
					{
						pair.sourceStatus = 3;
					}
					break;
				case 5:
					if (!pair.source.intersects(pair.target))
					{
						pair.sourceStatus = 3;
						pair.targetStatus = 3;
					}
					else
					{
						pair.sourceStatus = 1;
						pair.targetStatus = 1;
					}
					break;
				default :
					throw new Exception("invalid status " + pair.targetStatus + " for "
							+ pair.target.toSelection());
			}
		}
	}


	/**
	 * Mirrors applySourceStatus for a target reported as 5; decideStatuses calls it only when the
	 * source did not report 5.
	 */
	private void applyDestinationStatus(SyncPair pair) throws CriterionException, Exception
	{
		NodeContainer t = this.target;
		if (!t.hasFeatures(1))
		{
			if (t.hasFeatures(16) && pair.target.intersects(pair.source))
			{
				pair.targetStatus = 1;
			}
			else
			{
				pair.targetStatus = 3;
			}
		}
		else
		{
			switch (pair.sourceStatus)
			{
				case 1:
					if (!pair.target.intersects(pair.source))
					{
						pair.targetStatus = 3;
					}
					else
					{
						pair.targetStatus = 1;
					}
					break;
				case 2:
					throw new CriterionException("source reports existing entity as new: "
							+ pair.target.toSelection());
				case 3:
				case 4:
					// The target becomes 1 only when it has flag 1, the source has flag 2, and the
					// source's lookup of the target's selection returns the target's key.
					if (pair.target.hasFlag(1)
							&& pair.source.hasFlag(2)
							&& TextUtils.equals(pair.target.getKey(),
									pair.source.lookup(pair.target.toSelection())))
					{
						pair.targetStatus = 1;
					}
					else
					{
						pair.targetStatus = 3;
					}
					break;
				case 5:
					if (!pair.target.intersects(pair.source))
					{
						pair.sourceStatus = 3;
						pair.targetStatus = 3;
					}
					else
					{
						pair.sourceStatus = 1;
						pair.targetStatus = 1;
					}
					break;
				default :
					throw new Exception("invalid status " + pair.sourceStatus + " for "
							+ pair.source.toSelection());
			}
		}
	}


	private void resolveMerge(SyncPair pair) throws Exception
	{
		// Returns unless at least one side is status 3 on a container with feature bit 16.
		if (!this.source.hasFeatures(16) || pair.sourceStatus != 3)
		{
			if (!this.target.hasFeatures(16) || pair.targetStatus != 3)
			{
				return;
			}
		}
		// When both are 3, the side on the container with bit 16 becomes 1 if the other side's
		// lookup of its selection returns its key; if both containers have bit 16, nothing
		// changes.
		if (pair.sourceStatus == 3 && pair.targetStatus == 3)
		{
			if (!this.source.hasFeatures(16))
			{
				if (pair.source.hasFlag(2) && pair.target.hasFlag(1))
				{
					String lookupKey = pair.source.lookup(pair.target.toSelection());
					if (TextUtils.equals(lookupKey, pair.target.getKey()))
					{
						pair.targetStatus = 1;
					}
				}
			}
			else if (!this.target.hasFeatures(16))
			{
				if (pair.target.hasFlag(2) && pair.source.hasFlag(1))
				{
					String lookupKey = pair.target.lookup(pair.source.toSelection());
					if (TextUtils.equals(lookupKey, pair.source.getKey()))
					{
						pair.sourceStatus = 1;
					}
				}
			}
		}
		else if (pair.sourceStatus == 3 && pair.targetStatus != 3)
		{
			if (!this.source.hasFeatures(16))
			{
				return;
			}
			else if (pair.targetStatus == 4
					|| !pair.source.intersects(pair.target))
			{
				// Against target 4, the source becomes 1 only when the flags and the target's
				// lookup match. A non-intersecting target with another status leaves both statuses
				// unchanged.
				if (pair.target != null && pair.targetStatus == 4)
				{
					if (pair.source.hasFlag(1)
							&& pair.target.hasFlag(2)
							&& TextUtils.equals(pair.target.lookup(pair.source.toSelection()),
									pair.source.getKey()))
					{
						pair.sourceStatus = 1;
					}
				}
			}
			else
			{
				// Example: source 3 and an intersecting target 1 become 1/1, which classify leaves
				// alone.
				pair.sourceStatus = 1;
				pair.targetStatus = 1;
			}
		}
		else
		{
			// Here the target is 3 and the source is not. Intersecting entities set both sides to
			// 1; otherwise, the target becomes 1 only if the source is 4 and the flags and lookup
			// match.
			if (!this.target.hasFeatures(16))
			{
				return;
			}
			else if (!pair.target.intersects(pair.source))
			{
				if (pair.source != null && pair.sourceStatus == 4)
				{
					if (pair.target.hasFlag(1)
							&& pair.source.hasFlag(2)
							&& TextUtils.equals(pair.source.lookup(pair.target.toSelection()),
									pair.target.getKey()))
					{
						pair.targetStatus = 1;
					}
				}
			}
			else
			{
				pair.sourceStatus = 1;
				pair.targetStatus = 1;
			}
		}
	}


	/**
	 * Status 2 on either side sends the pair to localOnly. Otherwise a missing side is created
	 * with insert, and the status combination picks a list. Two-way runs turn 3/3, 3/4 and 4/3
	 * into conflicts, while one-way runs settle them in the source's favour.
	 */
	private void classify(SyncPair pair) throws Exception
	{
		if (pair.sourceStatus == 2)
		{
			this.localOnly.add(pair);
		}
		else if (pair.targetStatus == 2)
		{
			this.localOnly.add(pair);
		}
		else
		{
			if (pair.source == null)
			{
				pair.source = this.source.insert(pair.target);
			}
			else if (pair.target == null)
			{
				pair.target = this.target.insert(pair.source);
			}
			// at this point overwrite status should be settled

			if (pair.sourceStatus == 3
					&& pair.targetStatus == 3)
			{
				if (!this.oneWay)
				{
					// conflicts.size() taken before the put gives the next free index.
					conflicts.put(conflicts.size(), pair);
				}
				else
				{
					// The source status stays 3, so applyToTarget copies the source over the
					// target.
					pair.targetStatus = 1;
					this.remoteOnly.add(pair);
				}
				// real conflict => user decides
			}
			else if (pair.sourceStatus == 3
					&& pair.targetStatus == 4)
			{
				if (!this.oneWay)
				{
					conflicts.put(conflicts.size(), pair);
				}
				else
				{
					// Because the source status is 3, deleteMatched removes the target child and
					// prepends the source in its place.
					this.unkeyed.add(pair);
				}
				// conflict too, user decides
			}
			else if (pair.sourceStatus == 3
					&& pair.targetStatus == 1)
			{
				this.remoteOnly.add(pair);
			}
			else if (pair.sourceStatus == 4
					&& pair.targetStatus == 3)
			{
				if (!this.oneWay)
				{
					conflicts.put(conflicts.size(), pair);
				}
				else
				{
					// deleteMatched sees source 4 and removes both children.
					pair.targetStatus = 1;
					this.unkeyed.add(pair);
				}
				// conflict too, user decides
			}
			else if (pair.sourceStatus == 4
					&& pair.targetStatus == 4)
			{
				this.unkeyed.add(pair);
			}
			else if (pair.sourceStatus == 4
					&& pair.targetStatus == 1)
			{
				this.unkeyed.add(pair);
			}
			else if (pair.sourceStatus == 1
					&& pair.targetStatus == 3)
			{
				this.remoteOnly.add(pair);
			}
			else if (pair.sourceStatus == 1
					&& pair.targetStatus == 4)
			{
				this.unkeyed.add(pair);
			}
			else if (pair.sourceStatus == 1
					&& pair.targetStatus == 1)
			{
				// done, ignore;
			}
			else
			{
				// Any other combination, such as a status still at 5 or 0, throws.
				throw new CriterionException("invalid status combination " + pair.source + ": "
						+ pair.sourceStatus + "   " + pair.target + ": " + pair.targetStatus);
			}
		}
	}


	/**
	 * With a source status of 3, or in any one-way full run, the source is copied into the target.
	 * Otherwise a two-way run copies the target into the source, and a one-way partial run does
	 * nothing. Two NodeContainers are merged by a nested one-way full Synchronator with no step
	 * limit, which is committed at once; an OperationException from it is dropped.
	 */
	private void applyToTarget(SyncPair pair) throws Exception
	{
		if (pair.sourceStatus == 3 || this.oneWay && this.fullSync)
		{
			if (NodeContainer.class.isInstance(pair.source)
					&& NodeContainer.class.isInstance(pair.target) && allowNested)
			{
				Synchronator s = new Synchronator((NodeContainer) pair.source,
						(NodeContainer) pair.target, true, true);
				try
				{
					s.synchronize(defaultHandler, -1);
					s.commit();
				}
				catch (OperationException oe)
				{
				}
			}
			else
			{
				pair.target.addChild(pair.source);
			}
		}
		else if (!this.oneWay)
		{
			if (NodeContainer.class.isInstance(pair.source)
					&& NodeContainer.class.isInstance(pair.target) && allowNested)
			{
				// The nested run swaps the containers, so the target's children flow into the
				// source.
				Synchronator s = new Synchronator((NodeContainer) pair.target,
						(NodeContainer) pair.source, true, true);
				try
				{
					s.synchronize(defaultHandler, -1);
					s.commit();
				}
				catch (OperationException oe)
				{
				}
			}
			else
			{
				pair.source.addChild(pair.target);
			}
		}
	}


	/**
	 * Status 4 on the source, or any two-way run, hands both sides to removeChild; one-way runs do
	 * so only for a full sync or a changed source, and then only on the target.
	 */
	private void deleteMatched(SyncPair pair) throws Exception
	{
		if (pair.sourceStatus == 4)
		{
			this.source.removeChild(pair.source);
			this.target.removeChild(pair.target);
		}
		else if (!this.oneWay)
		{
			this.source.removeChild(pair.source);
			this.target.removeChild(pair.target);
		}
		else if (this.oneWay && (this.fullSync || pair.sourceStatus == 3))
		{
			// Example: a one-way 3/4 pair from classify loses its target child and gets the source
			// prepended in its place.
			this.target.removeChild(pair.target);
			if (pair.source != null)
			{
				this.target.prepend(pair.source);
			}
		}
	}


	/**
	 * A pair with a source child has that child prepended to the target. Otherwise a two-way run
	 * prepends the target child to the source, a one-way full run removes the target child, and a
	 * one-way partial run does nothing. An OperationException from prepend or isEmpty is dropped.
	 */
	private void removeEntity(SyncPair pair) throws Exception
	{
		if (pair.source != null)
		{
			try
			{
				this.target.prepend(pair.source);
				pair.source.isEmpty();
			}
			catch (OperationException oe)
			{
			}

		}
		else if (!this.oneWay)
		{
			try
			{
				this.source.prepend(pair.target);
				pair.target.isEmpty();
			}
			catch (OperationException oe)
			{
			}
		}
		else if (this.fullSync)
		{
			this.target.removeChild(pair.target);
		}
	}


	/**
	 * Iterates over a copy of the keys because the handler may call apply, which removes entries
	 * from conflicts; HashSet iteration follows no particular order.
	 */
	private void reportConflicts(NodeVisitor handler) throws Exception
	{
		Set tmpSet = new HashSet(this.conflicts.keySet());

		Logger.verbose(Synchronator.class.getName(), "conflicts: " + tmpSet.size());
		for (Iterator it = tmpSet.iterator(); it.hasNext();)
		{
			Integer k = (Integer) it.next();
			SyncPair pair = (SyncPair) this.conflicts.get(k);
			Logger.verbose(Synchronator.class.getName(), "conflicting entities " + k + ": "
					+ (pair.source != null ? pair.source.toSelection() : pair.target.toSelection())
					+ "  " + pair.sourceStatus + " " + pair.targetStatus);
			handler.visit(k, pair.source, pair.target, this);
		}
	}


	/**
	 * Resolves one reported conflict. A what of 1 settles it the source's way and 2 the target's
	 * way, and both then remove the conflict; 3 removes it without changes, 4 keeps it, and other
	 * values do nothing. An identifier not in conflicts gives a null pair, and cases 1 and 2 then
	 * throw NullPointerException.
	 */
	@Override
	public void apply(int identifier, int what) throws Exception
	{
		SyncPair pair = (SyncPair) this.conflicts.get(identifier);
		switch (what)
		{
			case 1 :
				if (pair.sourceStatus == 3
						&& pair.targetStatus == 3)
				{
					// With target 1 and source 3, applyToTarget copies the source into the target.
					pair.targetStatus = 1;
					applyToTarget(pair);
				}
				else if (pair.sourceStatus == 3
						&& pair.targetStatus == 4)
				{
					this.target.removeChild(pair.target);
					// The target child is removed, and removeEntity then prepends the source to
					// the target.
					removeEntity(new SyncPair(pair.source, 2, null, 0));
				}
				else if (pair.sourceStatus == 4
						&& pair.targetStatus == 3)
				{
					pair.targetStatus = 1;
					deleteMatched(pair);
				}
				Logger.verbose(Synchronator.class.getName(), "remove conflict " + identifier);
				this.conflicts.remove(identifier);
				break;
			case 2 :
				if (pair.sourceStatus == 3
						&& pair.targetStatus == 3)
				{
					// With source 1 in a two-way run (conflicts arise only there), applyToTarget
					// copies the target into the source.
					pair.sourceStatus = 1;
					applyToTarget(pair);
				}
				else if (pair.sourceStatus == 3
						&& pair.targetStatus == 4)
				{
					pair.sourceStatus = 1;
					// deleteMatched with source 1 in a two-way run removes both children.
					deleteMatched(pair);
				}
				else if (pair.sourceStatus == 4
						&& pair.targetStatus == 3)
				{
					this.source.removeChild(pair.source);
					// The source child is removed, and removeEntity then prepends the target to
					// the source.
					removeEntity(new SyncPair(null, 0, pair.target, 2));
				}
				Logger.verbose(Synchronator.class.getName(), "remove conflict " + identifier);
				this.conflicts.remove(identifier);
				break;
			case 3 :
				Logger.verbose(Synchronator.class.getName(), "remove conflict " + identifier);
				this.conflicts.remove(identifier);
				break;
			case 4 :
				// commit() does nothing once aborted
				this.aborted = true;
				break;
		}
	}


	/**
	 * Finishes a run after synchronize and conflict handling; nested runs in applyToTarget call it
	 * right after their own synchronize.
	 */
	public void commit() throws Exception
	{
		if (this.aborted)
		{
			return;
		}
		try
		{
			// commit runs on both containers before and after the key exchange.
			source.commit();
			target.commit();
			// A container with feature bit 4 passes its label and key to the other when that one has
			// bit 8; either direction may apply, or both.
			if (source.hasFeatures(4) && target.hasFeatures(8))
			{
				// The target stores the source's key under the source's label through put.
				target.put(source.getLabel(), source.getKey());
			}
			if (source.hasFeatures(8) && target.hasFeatures(4))
			{
				source.put(target.getLabel(), target.getKey());
			}
			source.commit();
			target.commit();
		}
		catch (IOException e)
		{
			// An IOException here is printed and rethrown, so callers see the commit fail.
			e.printStackTrace();
			throw e;
		}
	}

}
