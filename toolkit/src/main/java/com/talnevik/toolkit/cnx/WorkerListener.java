/*
 * Callbacks a worker uses to report its start and its stop.
 */
package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.AbstractWorker;

public interface WorkerListener
{
	void onWorkerStart(AbstractWorker worker);
	void onWorkerStop(AbstractWorker worker, Throwable e);
}
