/*
 * Checks that PalmDataManager and a separate SQLiteHelper share the file palm.db at version 1.
 * Rows the manager adds are read back by the helper in insertion order, and deletions made through
 * either one show in the other.
 */
package com.miverix.palm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talletro.TestProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PalmDataManagerTest {
    @Test
    public void palmsAreKeptInTheLocalTableAndCanBeDeleted() {
        TestProcess.reset();
        Activity activity = Robolectric.setupActivity(Activity.class);
        PalmDataManager manager = PalmDataManager.getInstant();
        manager.initData(activity);
        manager.queryStorageData();
        manager.addPalmData(palm("ann", "3F800000"));
        manager.addPalmData(palm("bob", "BF000000"));
        // allPalmData counts both additions made after the stored data was queried.
        assertEquals(2, manager.allPalmData().size());

        SQLiteHelper helper = new SQLiteHelper(activity, "palm.db", null, 1);
        ArrayList<PalmDataModel> stored = helper.queryAllData();
        assertEquals("ann", stored.get(0).getUserName());
        assertEquals("BF000000", stored.get(1).getPalmStr());
        assertTrue(helper.deleteModel(stored.get(0)));
        assertEquals(1, helper.queryAllData().size());
        // deleteStorageData returns the number of rows it removed; only one was left after the
        // helper's own delete.
        assertEquals(1, manager.deleteStorageData());
        assertEquals(0, helper.queryAllData().size());
    }

    /**
     * Only the name and feature string are set, so userId stays 0.
     */
    private static PalmDataModel palm(String user, String palmStr) {
        PalmDataModel model = new PalmDataModel();
        model.setUserName(user);
        model.setPalmStr(palmStr);
        return model;
    }
}
