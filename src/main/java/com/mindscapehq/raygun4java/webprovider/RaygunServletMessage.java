/*
 * Servlet-specific error message whose inherited details field gets servlet details at
 * construction, and this class's setter only accepts that type.
 */
package com.mindscapehq.raygun4java.webprovider;

import com.mindscapehq.raygun4java.core.messages.RaygunMessage;

public class RaygunServletMessage extends RaygunMessage {

    public RaygunServletMessage() {
        this.details = new RaygunServletMessageDetails();
    }

    @Override
    public RaygunServletMessageDetails getDetails() { return (RaygunServletMessageDetails)this.details; }

    public void setDetails(RaygunServletMessageDetails _details) { this.details = _details; }

}
