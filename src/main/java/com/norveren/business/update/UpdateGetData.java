/*
 * Top-level version-check reply parsed by Gson; checkNeedUpdate treats isUpdate "1" as an
 * available update and reads its details from lastVersion.
 */
package com.norveren.business.update;

public class UpdateGetData {
	private String isUpdate;
	private LastVersion lastVersion;

	public String getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(String isUpdate) {
		this.isUpdate = isUpdate;
	}

	public LastVersion getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(LastVersion lastVersion) {
		this.lastVersion = lastVersion;
	}

}
