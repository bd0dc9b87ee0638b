package com.other;

/**
 * The field order entry editor of FieldOrderEditSection under its own template, linked from
 * AdminFieldOrder for a blank (BLANKn): its HTML.
 */
public class FieldOrderEditHtml extends FieldOrderEditSection
{
}
