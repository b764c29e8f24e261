// Replacement for the Raygun4Java core library's RaygunMessage, which no registry here serves:
// only the details that RaygunServletMessage sets and reads.
package com.lannonia.raygun4java.core.messages;

public class RaygunMessage {

    protected RaygunMessageDetails details;

    public RaygunMessageDetails getDetails() { return details; }

}
