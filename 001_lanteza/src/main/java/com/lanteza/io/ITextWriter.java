/*
 * Empty type with no methods; it only tags implementing classes.
 */
package com.lanteza.io;

public interface ITextWriter
{
}
