/*
 * Runs the bundled pwa_android.js in Rhino against a minimal fake window and document, so openSite
 * can be called without a browser. submit puts the typed text in the address field, calls openSite
 * and returns where the script pointed window.location. The test also checks that both bundled
 * pages load the script, call openSite on submit and contain an address field.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** The bundled pages' script, run on a page whose address field holds what the user typed. */
public class PagesTest {

    private static final Path ASSETS = Path.of("src/main/assets");

    private static String submit(String typed) throws Exception {
        Context js = Context.enter();
        try {
            Scriptable page = js.initStandardObjects();
            // Bound as a global, so the fake getElementById returns the typed text whatever id it
            // is asked for.
            page.put("typed", page, typed);
            // href starts as 'refused', so an unchanged value shows that openSite did not
            // navigate; alert does nothing, so a refusal raises no error.
            js.evaluateString(page, "var window = {location: {href: 'refused'}};"
                    + "var document = {getElementById: function (id) { return {value: typed}; }};"
                    + "function alert(message) {}", "page", 1, null);
            js.evaluateString(page, Files.readString(ASSETS.resolve("pwa_android.js")), "pwa_android.js", 1, null);
            js.evaluateString(page, "openSite()", "submit", 1, null);
            return Context.toString(js.evaluateString(page, "window.location.href", "href", 1, null));
        } finally {
            // exit pairs with enter and releases this thread's Rhino context even when a script
            // throws.
            Context.exit();
        }
    }

    @Test
    public void typedAddressOpensAsCpschemeLinkAndAnEmptyFieldIsRefused() throws Exception {
        for (String name : new String[] {"pwa_android_init.htm", "pwa_android_url.htm"}) {
            String page = Files.readString(ASSETS.resolve(name));
            assertTrue(name, page.contains("<script src=\"pwa_android.js\">")
                    && page.contains("onsubmit=\"return openSite()\"") && page.contains("id=\"address\""));
        }
        assertEquals("cpscheme://costpoint.example.com/cpweb", submit("costpoint.example.com/cpweb"));
        assertEquals("cpscheme://costpoint.example.com/cpweb", submit(" https://costpoint.example.com/cpweb"));
        // Input of only blanks leaves href unchanged, so openSite refused it.
        assertEquals("refused", submit("  "));
    }
}
