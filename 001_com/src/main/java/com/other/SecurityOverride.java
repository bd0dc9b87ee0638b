package com.other;

/**
 * Marks an Action that runs without a logged in session
 * (HttpHandler.processChain skips the login check for it).
 */
public interface SecurityOverride
{
}
