/*
 * Reports whether the current runtime is Android by checking that the java.runtime.name property
 * starts with "Android Runtime".
 */
package app.util;

public class AndroidRuntimeCheck {
    private Boolean cachedResult = null;

    public boolean isAndroidRuntime() {
        // The property is read once per instance; later calls return the cached answer.
        if (this.cachedResult == null) {
            String property = System.getProperty("java.runtime.name");
            this.cachedResult = property != null && property.startsWith("Android Runtime");
        }
        return this.cachedResult.booleanValue();
    }
}
