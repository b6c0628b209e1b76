/*
 * Builds a new SettingData snapshot on every call; nothing is cached between calls.
 */
package com.tortarix.mobile.setting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.backend.ServerMonitor;
import com.tortarix.mobile.util.PackageHelper;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Version name and code of the installed package, the last ServerMonitor timing, and the size of
 * the content storage folder (the one ContentNode keeps its files and database in).
 */
public class SettingDataFactory {
	PackageHelper packageHelper;

	public SettingDataFactory(PackageHelper packageHelper) {
		this.packageHelper = packageHelper;
	}

	public SettingData settingData() {
		// Both versions stay empty strings if the package lookup fails.
		String detailVersion = "";
		String majorVersion = "";
		try {
			PackageInfo info = Application.app.getPackageManager().getPackageInfo(packageHelper.getPackageName(), 0);
			detailVersion = info.versionName;
			// versionCode is an int, shown as its decimal text; for example, 12 becomes "12".
			majorVersion = String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// getDir creates the folder when it is absent, so an untouched install reports zero bytes.
		File contentDir = Application.app.getDir("TortarixContent", Context.MODE_PRIVATE);
		// byteCountToDisplaySize rounds down to whole units; for example, 1,572,864 bytes shows as
		// 1 MB.
		String contentSize = FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(contentDir));
		return new SettingData(detailVersion, majorVersion, ServerMonitor.lastRequestData(), contentSize);
	}
}
