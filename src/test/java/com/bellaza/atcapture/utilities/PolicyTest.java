/*
 * Checks that a DisableHardwareEncoding policy under the HKLM policies key removes the hardware
 * encoder for recording and export, and that the summary lists the policy's other values.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.main.recorder.recorder.HardwareEncoder;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class PolicyTest {

    @Test
    void anAdministratorsPolicyTurnsHardwareEncodingOffAndShowsInTheSummary() throws Exception {
        // Read through the reg of stubs/, which serves $REGISTRY.
        Path key = Paths.get(System.getenv("REGISTRY"), "HKLM/SOFTWARE/Policies/BellazaTech/ATCapture");
        Files.createDirectories(key.getParent());
        Files.writeString(key, "DisableHardwareEncoding=0x1\nUpdateChannel=stable\n");
        try {
            assertNull(HardwareEncoder.forRecording());
            assertNull(HardwareEncoder.forExport());
            // Policy values appear indented, with lowercased names, padded to 18 characters.
            assertTrue(Diagnostics.summary().contains(String.format("%-18s %s%n", "  updatechannel:", "stable")));
        } finally {
            // Removes the key even on failure so other tests see no policy.
            Files.delete(key);
        }
    }
}
