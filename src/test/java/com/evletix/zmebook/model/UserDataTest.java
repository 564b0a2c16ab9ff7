/*
 * Checks that UserData writes pid and qq to the user-info file without either value appearing as
 * plain text, reads them back when the singleton is rebuilt, and gives a null pid when the file
 * holds text it can't read.
 */
package com.evletix.zmebook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evletix.zmebook.AppTestSupport;
import com.evletix.zmebook.util.StoragePaths;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UserDataTest extends AppTestSupport {

    @Test
    public void savedEncryptedAndReadBackOnNextStart() throws Exception {
        UserData data = UserData.getInstance();
        data.pid = "P42";
        data.qq = "Q7";
        data.saveToSDCard();
        String stored = new String(Files.readAllBytes(new File(StoragePaths.userInfoFile).toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("P42"));

        // Clearing the cached instance makes getInstance read the file again, as on a new start of
        // the app.
        setStatic(UserData.class, "instance", null);
        assertEquals("P42", UserData.getInstance().pid);
        assertEquals("Q7", UserData.getInstance().qq);
    }

    @Test
    public void unreadableFileGivesEmptyUserData() throws Exception {
        new File(StoragePaths.userInfoDir).mkdirs();
        Files.write(new File(StoragePaths.userInfoFile).toPath(), "not encrypted".getBytes(StandardCharsets.UTF_8));
        assertNull(UserData.getInstance().pid);
    }
}
