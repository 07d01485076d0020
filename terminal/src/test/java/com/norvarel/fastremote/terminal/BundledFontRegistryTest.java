/*
 * Checks that loading the bundled fonts registers six families with JavaFX, and that the registry
 * picks a terminal font by name and a fallback family by character script.
 */
package com.norvarel.fastremote.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.text.Font;

import org.junit.jupiter.api.Test;

class BundledFontRegistryTest {

    @Test
    void registersTheSixBundledFamiliesAndPicksByScript() {
        // Runs before the checks so that the bundled families are already registered when
        // Font.getFamilies is read.
        BundledFontRegistry.load();

        assertTrue(Font.getFamilies().containsAll(List.of(
                BundledFontRegistry.HARMONY_OS_SANS_FAMILY,
                BundledFontRegistry.HARMONY_OS_SANS_TC_FAMILY,
                BundledFontRegistry.NOTO_SANS_CJK_JP_FAMILY,
                BundledFontRegistry.NOTO_SANS_CJK_KR_FAMILY,
                BundledFontRegistry.NOTO_SANS_THAI_FAMILY,
                BundledFontRegistry.BUNDLED_MONOSPACE_FAMILY)));
        // A family name that does not exist falls back to the bundled monospace family.
        assertEquals(BundledFontRegistry.BUNDLED_MONOSPACE_FAMILY,
                BundledFontRegistry.terminalPrimaryFont("No Such Terminal Font", 13).getFamily());
        // One character per script: Hangul gives the Korean CJK family, katakana gives the
        // Japanese one, and Thai gives the Thai family.
        assertEquals(BundledFontRegistry.NOTO_SANS_CJK_KR_FAMILY, BundledFontRegistry.terminalFallbackFamily('한'));
        assertEquals(BundledFontRegistry.NOTO_SANS_CJK_JP_FAMILY, BundledFontRegistry.terminalFallbackFamily('カ'));
        assertEquals(BundledFontRegistry.NOTO_SANS_THAI_FAMILY, BundledFontRegistry.terminalFallbackFamily('ก'));
    }
}
