/*
 * Uses reflection to check that every listed companion module present on the classpath reports the
 * same FRAMEWORK_VERSION as the running framework, skipping any module whose class is absent.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

@SuppressWarnings("WeakerAccess")
abstract class MRGSDependenciesChecker {

    private static final String[] dependencies = {
            "games.mrgsdependencies.MRGSDependenciesVersion",
            // add all dependencies here
            "games.gamecenter.MRGSGameCenterVersion"
    };

    /**
     * Returns true when none of the listed classes exists, and a present class whose
     * FRAMEWORK_VERSION is null still counts as matching. The first mismatch, or any exception
     * while reading or casting the field, stops the loop and returns false.
     */
    static boolean hasSameVersion(final String frameworkVersion) {
        boolean result = true;
        for (String dependency : dependencies) {
            if (MRGSReflection.isClassExists(dependency)) {
                try {
                    String version = (String) MRGSReflection.getStaticField(dependency, "FRAMEWORK_VERSION");
                    MRGSLog.vp("MRGSDependenciesChecker checking " + dependency + " has version: " + version + " Framework version: " + frameworkVersion);
                    result = version == null || version.equals(frameworkVersion);
                    // dependency not valid, break cycle
                    if (!result) {
                        break;
                    }
                } catch (Exception e) {
                    result = false;
                    MRGSLog.error("Error comparing MRGService version", e);
                    break;
                }
            }
        }
        return result;
    }
}
