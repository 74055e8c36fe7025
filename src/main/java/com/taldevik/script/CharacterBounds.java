package com.taldevik.script;

/**
 * Mutable pair of start and end character positions.
 */
public class CharacterBounds
{
    public int start;
    public int end;
}
