package org.dmfs.batch;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.dmfs.logging.Logger;

/**
 * Class that collects a bunch of operations and executes them as a batch.
 *
 */
public class BatchOperations
{
	/**
	 * The resolver and authority are fixed at construction, so one instance only ever targets a
	 * single content provider.
	 */
	private final ContentResolver resolver;

	private final String authority;

	private final String TAG = "org.dmfs.carddav.syncadapter.BatchOperations";

	ArrayList operations;

	private ContentProviderResult[] results;


	public BatchOperations(ContentResolver resolver, String authority)
	{
		this.resolver = resolver;
		this.operations = new ArrayList();
		this.authority = authority;
	}


	public int getOperationCount()
	{
		return this.operations.size();
	}


	/**
	 * Add an operation to the batch.
	 * 
	 * @param operation
	 *            The operation to add.
	 */
	public void add(ContentProviderOperation operation)
	{
		this.operations.add(operation);
	}


	/**
	 * Perform all operations as a batch.
	 * 
	 * @return <code>true</code> if the batch has been applied, <code>false</code> if there was nothing to do or applying
	 *         the batch failed.
	 */
	public boolean execute()
	{
		// An empty batch returns false without calling the resolver, the same result as a failed
		// batch.
		if (this.operations.size() == 0)
		{
			return false;
		}
		Logger.info(this.TAG, "executing " + this.operations.size() + " database operations");
		try
		{
			// applyBatch applies the operations in list order; results holds one entry per
			// operation and is overwritten on each successful run.
			results = this.resolver.applyBatch(this.authority, this.operations);
		}
		catch (OperationApplicationException e)
		{
			// On failure the queued operations are dropped, so a retry has to add them again.
			Logger.errorWithException(TAG, "storing contact data failed", e);
			this.operations.clear();
			return false;
		}
		catch (RemoteException e)
		{
			Logger.errorWithException(TAG, "storing contact data failed", e);
			this.operations.clear();
			return false;
		}
		Logger.verbose(this.TAG, "execution finished");
		// Clearing after success lets the same instance collect the next batch.
		this.operations.clear();
		return true;
	}

}
