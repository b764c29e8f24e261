/*
 * Checks that a new servlet message starts with servlet details, and that setDetails stores the
 * very object it is given rather than a copy.
 */
package com.mindscapehq.raygun4java.webprovider;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaygunServletMessageTest {
    @Test
    public void aServletMessageCarriesServletDetails() {
        RaygunServletMessage message = new RaygunServletMessage();
        assertTrue(message.getDetails() instanceof RaygunServletMessageDetails);
        RaygunServletMessageDetails details = new RaygunServletMessageDetails();
        message.setDetails(details);
        assertSame(details, message.getDetails());
    }
}
