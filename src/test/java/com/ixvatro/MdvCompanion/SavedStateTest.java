/*
 * Builds the launcher screen and has it save its state into a Bundle. The test then writes the
 * saved configuration out with Java serialization and reads it back, and checks that the copy
 * keeps the live configuration's map layer file.
 */
package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MainLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** The app in the background: the state Android keeps for it holds the whole configuration. */
@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    @Test
    public void theSavedConfigSurvivesItsWayThroughBytes() throws Exception {
        replacement.StubServers.start();
        MainLoop.getInstance().stopLoop();
        MainLoop.getInstance().revive();
        Bundle state = new Bundle();
        Robolectric.buildActivity(Companion3SidebarActivity.class).setup().saveInstanceState(state);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing fails with NotSerializableException if any object reachable from the
        // configuration cannot be serialized, so this one call checks the whole graph.
        new ObjectOutputStream(bytes).writeObject(state.getSerializable("AppConfig"));
        AppConfig config = (AppConfig) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Compares a single field as a sample of the read-back copy against the live singleton.
        assertEquals(AppConfig.getInstance().Map_Layer1_ConfigFile, config.Map_Layer1_ConfigFile);
    }
}
