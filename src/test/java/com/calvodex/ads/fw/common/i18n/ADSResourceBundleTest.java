/*
 * Builds a bundle over delegate text and a parent bundle, then checks lookup order, the
 * missing-key result and message formatting.
 */
package com.calvodex.ads.fw.common.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import org.junit.jupiter.api.Test;

public class ADSResourceBundleTest {

    private static ByteArrayInputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void keyFoundInDelegateThenParentElseItself() throws Exception {
        PropertyResourceBundle parent = new PropertyResourceBundle(text("only.parent=From parent {0}\nboth=parent\n"));
        ADSResourceBundle bundle = new ADSResourceBundle(text("greet=Hello {0}, {1}\nboth=delegate\n"), parent, Locale.US);
        // A key in both bundles resolves to the delegate's value.
        assertEquals("delegate", bundle.getString("both"));
        assertEquals("From parent {0}", bundle.getString("only.parent"));
        // A missing key returns its own name with the surrounding spaces trimmed.
        assertEquals("no.such.key", bundle.getString(" no.such.key "));
        // Arguments fill {0} and {1} in order.
        assertEquals("Hello admin, 3", bundle.handleGetObject("greet", new String[] {"admin", "3"}));
        // Values found in the parent are formatted with the arguments too.
        assertEquals("From parent x", bundle.handleGetObject("only.parent", new String[] {"x"}));
        assertEquals(Locale.US, bundle.getLocale());
    }
}
