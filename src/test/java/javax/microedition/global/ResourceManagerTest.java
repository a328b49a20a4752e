/*
 * Looks up strings in the SortingRes bundles and in the default bundle through ResourceManager. A
 * manager takes the first locale in its list that has a bundle, and each lookup falls back from
 * that locale to its parents and then to the root. It also checks the error codes for an unknown
 * string ID and an unknown base name, and the exception for a list with no usable locale.
 */
package javax.microedition.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** ResourceManager on the bundles the build compiles with ResourceMaker (SortingRes.xml, DeviceRes.xml). */
public class ResourceManagerTest
{
    @Test
    public void looksUpLocaleThenParentsThenRoot() {
        // null and unlisted locales are passed over; pt-BR is listed
        ResourceManager ptBR = ResourceManager.getManager("SortingRes", new String[] { null, "de", "pt-BR" });
        assertEquals("Redefinir", ptBR.getString(2)); // pt-BR's own
        assertEquals("Ordenar", ptBR.getString(1));   // parent pt
        ResourceManager en = ResourceManager.getManager("SortingRes", new String[] { "en" });
        assertEquals("Sort", en.getString(1));        // root

        // the one-argument form takes the runtime locale, falling back to its parents
        String old = System.getProperty("microedition.locale");
        System.setProperty("microedition.locale", "fi-FI");
        try {
            // The runtime locale fi-FI has no own string for ID 6 here, so the answer comes from a
            // parent.
            assertEquals("Lopeta", ResourceManager.getManager("").getString(6));
        } finally {
            // Restored in finally so a failed lookup doesn't leave fi-FI for later tests.
            if (old == null)
                System.clearProperty("microedition.locale");
            else
                System.setProperty("microedition.locale", old);
        }
    }

    @Test
    public void errors() {
        try {
            // fi has a bundle, so the manager is made. ID 3 is found neither in fi nor in the
            // root, and getString throws.
            ResourceManager.getManager("SortingRes", new String[] { "fi" }).getString(3);
            fail();
        } catch (ResourceException e) {
            assertEquals(ResourceException.RESOURCE_NOT_FOUND, e.getErrorCode());
        }
        try {
            ResourceManager.getManager("NoSuchRes", new String[] { "fi" });
            fail();
        } catch (ResourceException e) {
            assertEquals(ResourceException.METAFILE_NOT_FOUND, e.getErrorCode());
        }
        try {
            // Neither entry names a locale with a bundle, so no manager can be made.
            ResourceManager.getManager("SortingRes", new String[] { "de", null });
            fail();
        } catch (UnsupportedLocaleException e) {
            // expected
        }
    }
}
