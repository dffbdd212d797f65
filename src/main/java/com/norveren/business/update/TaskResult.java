/*
 * Outcome codes for a task; DownLoadApkTask returns only OK or FAILED.
 */
package com.norveren.business.update;

public enum TaskResult {
	OK, FAILED, CANCELLED, NOT_FOLLOWED_ERROR, IO_ERROR, AUTH_ERROR
}
