/*
 * Holds the lastVersion object of the version-check reply; Gson fills the private fields by name,
 * so they must match the reply's keys. All values stay strings: is_force_update is compared with
 * "0", and file_name becomes the APK name inside the download folder.
 */
package com.norveren.business.update;

public class LastVersion {
	private String version_code;
	private String version_num;
	private String version_info;
	private String is_force_update;
	private String file_name;
	public String getVersion_code() {
		return version_code;
	}
	public void setVersion_code(String version_code) {
		this.version_code = version_code;
	}
	public String getVersion_num() {
		return version_num;
	}
	public void setVersion_num(String version_num) {
		this.version_num = version_num;
	}
	public String getVersion_info() {
		return version_info;
	}
	public void setVersion_info(String version_info) {
		this.version_info = version_info;
	}
	public String getIs_force_update() {
		return is_force_update;
	}
	public void setIs_force_update(String is_force_update) {
		this.is_force_update = is_force_update;
	}
	public String getFile_name() {
		return file_name;
	}
	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}
	
}
