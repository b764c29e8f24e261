package com.lannonia.raygun4java.webprovider;

import com.lannonia.raygun4java.core.IRaygunMessageBuilder;

import javax.servlet.http.HttpServletRequest;

public interface IRaygunHttpMessageBuilder extends IRaygunMessageBuilder {

    /**
     * Returning the HTTP builder type lets request details be chained with other builder calls.
     */
    IRaygunHttpMessageBuilder SetRequestDetails(HttpServletRequest request);

}
