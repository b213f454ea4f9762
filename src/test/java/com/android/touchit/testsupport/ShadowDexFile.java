/*
 * A Robolectric shadow of DexFile whose getClassNameList walks the class-path directories and
 * returns every compiled class under the app's package, so code that enumerates dex entries sees
 * the app's classes.
 */
package com.android.touchit.testsupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Sugar ORM 1.3 finds its SugarRecord classes only through dalvik.system.DexFile.entries();
 * under Robolectric DexFile has no dex behind it (getClassNameList returns null and
 * DFEnum.hasMoreElements throws NPE). This shadow lists the classes of the app's package
 * found in the class-path directories instead. Registered in robolectric.properties.
 */
@Implements(className = "dalvik.system.DexFile", isInAndroidSdk = false)
public class ShadowDexFile {
    @Implementation
    protected static String[] getClassNameList(Object cookie) {
        // The Robolectric application's package name picks which classes are listed; the cookie
        // argument is never read.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        List<String> names = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File dir = new File(entry);
            // Only directories are walked, so classes inside jars on the class path are never
            // listed.
            if (dir.isDirectory()) {
                // rootLen is the directory path plus its separator, so it marks where the package
                // path starts in each class file's absolute path.
                collect(dir, dir.getAbsolutePath().length() + 1, pkg, names);
            }
        }
        return names.toArray(new String[0]);
    }

    private static void collect(File f, int rootLen, String pkg, List<String> out) {
        File[] kids = f.listFiles();
        // listFiles gives null for a directory it cannot read, and that directory is skipped.
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) {
                collect(k, rootLen, pkg, out);
            } else if (k.getName().endsWith(".class")) {
                // With root /out/classes, the file /out/classes/com/android/touchit/A.class loses
                // rootLen characters in front and the 6 of .class, giving com.android.touchit.A;
                // nested classes keep their $ names.
                String name = k.getAbsolutePath().substring(rootLen, k.getAbsolutePath().length() - 6)
                        .replace(File.separatorChar, '.');
                // The trailing dot stops a package such as com.android.touchitx from matching, and
                // a class found in two class-path folders is added only once.
                if (name.startsWith(pkg + ".") && !out.contains(name)) out.add(name);
            }
        }
    }
}
