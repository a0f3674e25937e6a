/*
 * Collects per-flavor base build settings from a build script. Each flavor block runs against a
 * fresh ProductFlavor through the Gradle project and is then appended to the list, so the flavors
 * keep the order in which they were declared.
 */
package com.tordavex.sdk.build.gradle.extension

import org.gradle.api.Project

/**
 * flavor extension, when you use tinker, you can configure multiple flavors at one time
 *
 */
class ProductFlavors {
    List<ProductFlavor> flavors = []

    Project project

    ProductFlavors(Project project) {
        this.project = project
    }

    void flavor(Closure closure) {
        ProductFlavor info = new ProductFlavor()
        // Project.configure runs the closure with the new ProductFlavor as its delegate, so
        // assignments inside the block set that flavor's fields.
        project.configure(info, closure)

        // Added only after the closure has run; nothing checks for a repeated flavorName, so two
        // blocks with the same name both stay in the list.
        flavors.add(info)
    }

    @Override
    String toString() {
        StringBuilder builder = new StringBuilder()
        flavors.each { flavor ->
            builder.append(flavor.flavorName)
                    .append(" (")
                    .append(flavor.toString())
                    .append("), ")
        }
        return builder.toString()
    }

    static class ProductFlavor {
        /**
         * Every setting starts as an empty string rather than null, so a field the block never
         * sets prints as blank.
         */
        String baseApkFile = ""
        String baseProguardMappingFile = ""
        String baseResourceRFile = ""
        String appVersion = ""
        String flavorName = ""
        String protectedApp = ""


        @Override
        String toString() {
            // stripMargin removes each line's leading whitespace up to and including the '|'
            // character.
            return """ProductFlavor (
                | baseApkFile = ${baseApkFile}
                | baseProguardMappingFile = ${baseProguardMappingFile}
                | baseResourceRFile = ${baseResourceRFile}
                | appVersion = ${appVersion}
                | protectedApp = ${protectedApp}
                | flavorName = ${flavorName})
            """.stripMargin()
        }
    }
}
