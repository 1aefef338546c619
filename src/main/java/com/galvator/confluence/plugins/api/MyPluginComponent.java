/*
 * Declares a component contract whose single operation returns a name string.
 */
package com.galvator.confluence.plugins.api;

public interface MyPluginComponent
{
    String getName();
}
