// Replacement for the Raygun4Java core library's message builder interface, which no registry here
// serves: the webprovider's IRaygunHttpMessageBuilder extends it and calls none of its members.
package com.lannonia.raygun4java.core;

public interface IRaygunMessageBuilder {
}
