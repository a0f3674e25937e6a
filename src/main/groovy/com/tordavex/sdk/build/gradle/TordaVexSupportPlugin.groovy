/*
 * The plug-in that a build applies as 'tordavex-support'. It registers the tordavexSupport and
 * tordaVex extensions; once the build script is evaluated it adds a manifest task to every
 * Android application variant and, when autoBackupApkPath is set, backs up each assembled variant.
 */
package com.tordavex.sdk.build.gradle

import com.tordavex.sdk.build.gradle.extension.ProductFlavors
import com.tordavex.sdk.build.gradle.extension.TordaVexExtension
import com.tordavex.sdk.build.gradle.extension.TordaVexSupportExtension
import com.tordavex.sdk.build.gradle.task.TordaVexBackupFile
import com.tordavex.sdk.build.gradle.task.TordaVexManifestTask
import com.tordavex.sdk.build.gradle.utils.Utils
import org.gradle.api.Plugin
import org.gradle.api.Project

class TordaVexSupportPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        def configuration = project.extensions.create('tordavexSupport', TordaVexSupportExtension)
        def productFlavors = configuration.extensions.create('productFlavors', ProductFlavors, project)
        project.extensions.create('tordaVex', TordaVexExtension).extensions.create('buildConfig', TordaVexExtension.BuildConfig)

        project.afterEvaluate {
            configuration.trim()
            project.logger.lifecycle("tordavex support configuration:\n${configuration}")
            project.logger.lifecycle("tordavex product flavors: ${productFlavors}")

            // one time for the whole build, it names the backup folder
            String buildTime = new Date().format('yyyy-MM-dd-HH-mm-ss')
            project.android.applicationVariants.each { variant ->
                def variantOutput = variant.outputs.first()
                TordaVexManifestTask manifestTask = project.tasks.create("tordavex${variant.name.capitalize()}Manifest", TordaVexManifestTask)
                manifestTask.manifestPath = variantOutput.processManifest.manifestOutputFile
                manifestTask.dependsOn variantOutput.processManifest
                variantOutput.processResources.dependsOn manifestTask

                if (!Utils.isNullOrNil(configuration.autoBackupApkPath)) {
                    variant.assemble.doLast {
                        new TordaVexBackupFile(project: project, variant: variant, buildTime: buildTime).backupFile()
                    }
                }
            }
        }
    }
}
