/*
 * Loads and initialises every compiled class of the package from the build output folder, so any
 * class whose static initialiser throws fails the test, with its name and error in the message.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassLoadTest {

    @Test
    public void everyBuiltClassInitialises() throws Exception {
        File dir = new File("target/classes/com/apptimize");
        List<String> failures = new ArrayList<>();
        int loaded = 0;
        for (String name : dir.list()) {
            if (!name.endsWith(".class")) {
                continue;
            }
            // The ".class" suffix is six characters long, so "ViewNode.class" becomes
            // "com.apptimize.ViewNode". A nested "A$B.class" gives the binary name that forName
            // takes.
            String className = "com.apptimize." + name.substring(0, name.length() - 6);
            try {
                // Passing true runs static initialisers, which is the point of the test.
                Class.forName(className, true, getClass().getClassLoader());
                loaded++;
            } catch (Throwable t) {
                failures.add(className + ": " + t);
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
        // This guard makes sure an empty or misnamed folder cannot pass with zero classes checked.
        assertTrue(loaded > 0);
    }
}
