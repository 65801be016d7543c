/*
 * A single instance for the whole process holds what the app reports about itself: an info bit
 * field, name, OS version, model, package name and app version. All of them are empty or zero
 * until set and again after clear. getInstance creates the instance lazily, with no
 * synchronization.
 */
package com.ralverio.companionutil;

/******************************************************************************
 * <p>
 * CompanionUtilStoreAplicationInfo.java *
 * @note
 *        Class to keep the information about this app that the console is told at login.
 *******************************************************************************
 */
public class CompanionUtilStoreAplicationInfo {
	private static CompanionUtilStoreAplicationInfo instance = null;

	private int info = 0;
	private String name = "";
	private String osVersion = "";
	private String modelName = "";
	private String packageName = "";
	private String appVersion = "";

	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private CompanionUtilStoreAplicationInfo() {};

	public static CompanionUtilStoreAplicationInfo getInstance() {
		if(instance == null){
			instance = new CompanionUtilStoreAplicationInfo();
		}
		return instance;
	}

	/**
	 * Puts every field back to its start value, so the same instance can be filled again.
	 */
	protected void clear() {
		info = 0;
		name = "";
		osVersion = "";
		modelName = "";
		packageName = "";
		appVersion = "";
	}

	/** bits 0-3: the companion kind (0 system, 1 game); bits 8-11: the SDK version */
	protected int getInfo() {
		return info;
	}

	/**
	 * With the getter's layout, kind 1 (game) and SDK version 2 give 1 | (2 << 8) = 0x201.
	 */
	protected void setInfo(int info) {
		this.info = info;
	}

	protected String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	protected String getOsVersion() {
		return osVersion;
	}

	protected void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	protected String getModelName() {
		return modelName;
	}

	protected void setModelName(String modelName) {
		this.modelName = modelName;
	}

	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	protected void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
