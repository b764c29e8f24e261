package com.lannonia.raygun4java.webprovider;

import com.lannonia.raygun4java.core.messages.RaygunMessageDetails;

public class RaygunServletMessageDetails extends RaygunMessageDetails {
}
