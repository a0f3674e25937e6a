/*
 * Gradle task that rewrites an Android manifest in place so it carries TordaVex meta-data
 * entries. If the tordavexSupport extension is enabled, it checks that configuration and parses
 * the file at manifestPath. It then removes earlier key and version entries and, if asked, swaps
 * the application class for a reflect application while storing the old name. Finally it appends
 * fresh entries and writes the tree back to the same path. manifestPath must be set before the
 * action runs.
 */
package com.tordavex.sdk.build.gradle.task

import groovy.util.XmlNodePrinter
import groovy.util.XmlParser
import groovy.xml.Namespace
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.PrintWriter

public class TordaVexManifestTask extends DefaultTask {

    /**
     * Put in front of both values, so an appKey of "abc" is written as "tinker_patch_abc".
     */
    public final static String TINKER_APP_PREFIX = "tinker_patch_"

    public final static String TINKER_APP_VERSION = "TINKER_PATCH_APP_VERSION"
    public final static String TINKER_APP_KEY = "TINKER_PATCH_APP_KEY"
    public final static String TINKER_APPLICATION = "TINKER_PATCH_APPLICATION"

    public final static String TINKER_APPLICATION_VALUE = "com.tordavex.sdk.loader.TordaVexReflectApplication"

    String manifestPath

    @TaskAction
    def updateManifest() {
        // When disabled, the action logs and returns before the manifest is opened, leaving the
        // file untouched.
        if (!project.extensions.tordavexSupport.tinkerEnable) {
            project.logger.error("Tinker is disabled, ignore invoke")
            return
        }
        def configuration = project.extensions.tordavexSupport
        configuration.checkParameter()
        String appKey = TINKER_APP_PREFIX + configuration.appKey
        // The version value comes from the tordaVex extension's tinkerId rather than from
        // tordavexSupport.
        String appVersion = TINKER_APP_PREFIX + project.extensions.tordaVex.buildConfig.tinkerId
        project.logger.info("tordavex add ${appKey} and ${appVersion} to your AndroidManifest.xml ${manifestPath}")
        def ns = new Namespace("http://schemas.android.com/apk/res/android", 'android')
        def parser = new XmlParser()
        // do not resolve external entities while reading the manifest
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        def xml = parser.parse(new InputStreamReader(new FileInputStream(manifestPath), 'utf-8'))

        // Only the first application element is edited; with none, nothing is written back.
        def application = xml.application[0]
        if (application) {
            def metaDataTags = application['meta-data']
            // Dropping earlier entries first keeps repeated builds from stacking duplicate
            // meta-data.
            metaDataTags.findAll { it.attributes()[ns.name].equals(TINKER_APP_KEY) || it.attributes()[ns.name].equals(TINKER_APP_VERSION) }.each {
                it.parent().remove(it)
            }
            if (configuration.reflectApplication) {
                // keep the original application name in meta-data and point the manifest at the reflect application
                String rawApplicationName = application.attributes()[ns.name]
                metaDataTags.findAll { it.attributes()[ns.name].equals(TINKER_APPLICATION) }.each {
                    it.parent().remove(it)
                }
                application.appendNode('meta-data', [(ns.name): TINKER_APPLICATION, (ns.value): rawApplicationName])
                application.attributes()[ns.name] = TINKER_APPLICATION_VALUE
                project.logger.error("tordavex change application name from ${rawApplicationName} to ${TINKER_APPLICATION_VALUE}")
            }

            application.appendNode('meta-data', [(ns.name): TINKER_APP_KEY, (ns.value): appKey])
            application.appendNode('meta-data', [(ns.name): TINKER_APP_VERSION, (ns.value): appVersion])

            // Overwrites the file that was parsed and closes it; preserveWhitespace keeps the text
            // content of nodes as it was read.
            new PrintWriter(manifestPath, "utf-8").withWriter { writer ->
                def printer = new XmlNodePrinter(writer)
                printer.preserveWhitespace = true
                printer.print(xml)
            }
        }
    }
}
