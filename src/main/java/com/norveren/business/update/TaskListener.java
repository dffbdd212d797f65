/*
 * Callback contract for GenericTask: a name, plus hooks that take the task for start, progress
 * with any payload, result and cancellation.
 */
package com.norveren.business.update;

public interface TaskListener {

	public abstract String getName();

	public abstract void onPreExecute(GenericTask task);

	public abstract void onPostExecute(GenericTask task, TaskResult result);

	public abstract void onProgressUpdate(GenericTask task, Object param);

	public abstract void onCancelled(GenericTask task);

}
