/*
 * Finds an enum constant by name ignoring case, returning the first match in declaration order and
 * throwing IllegalArgumentException when none matches.
 */
package app.util;

public abstract class EnumUtils {
    public static Enum findEnumIgnoreCase(Class cls, String str) {
        for (Object obj : cls.getEnumConstants()) {
            if (((Enum) obj).name().compareToIgnoreCase(str) == 0) {
                return (Enum) obj;
            }
        }
        throw new IllegalArgumentException("No enum constant " + cls.getCanonicalName() + "." + str);
    }
}
