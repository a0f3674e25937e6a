/*
 * Holds the top-level TordaVex support settings that a build script assigns. trim strips
 * surrounding whitespace from appVersion and appKey. checkParameter stops the build with a
 * GradleException when appKey is missing.
 */
package com.tordavex.sdk.build.gradle.extension

import com.tordavex.sdk.build.gradle.utils.Utils

import org.gradle.api.GradleException

/**
 * this is tinker support extension
 *
 */
class TordaVexSupportExtension {
    boolean   tinkerEnable               = true
    String    autoBackupApkPath          = ""
    String    appKey                     = ""
    boolean   reflectApplication         = false
    boolean   protectedApp               = false
    boolean   supportComponent           = false
    String    baseApkFile                = ""
    String    baseProguardMappingFile    = ""
    String    baseResourceRFile          = ""
    String    appVersion                 = ""
    // kept literally; the placeholders are filled in later
    String    backupFileNameFormat       = '${appName}-${variantName}'

    /**
     * appKey is the only field validated here; Utils.isNullOrNil decides what counts as missing.
     */
    void checkParameter() {
        if (Utils.isNullOrNil(appKey)) {
            throw new GradleException("You must input your appKey")
        }
    }

    void trim() {
        // The safe-navigation operator leaves a null value null instead of throwing. The other
        // string fields are not trimmed.
        appVersion = appVersion?.trim()
        appKey = appKey?.trim()
    }

    @Override
    String toString() {
        // Prints only some settings; the base file paths, appVersion and supportComponent are left
        // out.
        return """| tinkerEnable = ${tinkerEnable}
           | reflectApplication = ${reflectApplication}
           | protectedApp = ${protectedApp}
           | appKey = ${appKey}
           | autoBackupApkPath = ${autoBackupApkPath}
           | backupFileNameFormat = ${backupFileNameFormat}
        """.stripMargin()
    }
}
