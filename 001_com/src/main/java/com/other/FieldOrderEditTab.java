package com.other;

/**
 * The field order entry editor of FieldOrderEditSection under its own template, linked from
 * AdminFieldOrder for a tab (TABn): its name.
 */
public class FieldOrderEditTab extends FieldOrderEditSection
{
}
