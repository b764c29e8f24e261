// Replacement for the Raygun4Java core library's RaygunMessageDetails, which no registry here
// serves: the base class of RaygunServletMessageDetails, with none of its members called.
package com.lannonia.raygun4java.core.messages;

public class RaygunMessageDetails {
}
