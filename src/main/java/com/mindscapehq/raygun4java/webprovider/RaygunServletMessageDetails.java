/*
 * Servlet-specific message details type that adds nothing to RaygunMessageDetails.
 */
package com.mindscapehq.raygun4java.webprovider;

import com.mindscapehq.raygun4java.core.messages.RaygunMessageDetails;

public class RaygunServletMessageDetails extends RaygunMessageDetails {
}
