/*
 * Holds the tordaVex block of a build script. Its nested buildConfig carries the tinkerId that
 * the manifest task writes as the patch version.
 */
package com.tordavex.sdk.build.gradle.extension

class TordaVexExtension {

    static class BuildConfig {
        String tinkerId
    }
}
