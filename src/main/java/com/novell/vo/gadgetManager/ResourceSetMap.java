package com.novell.vo.gadgetManager;

/**
 * The resource bundles a gadget's stylesheets draw their texts from, handed to
 * {@link GadgetInstance#getStylesheetAndResourceSets}. The gadgets of this project keep their
 * texts in their {@code *_lang.xsl} stylesheets and add nothing, so it holds nothing.
 */
public class ResourceSetMap
{
}
