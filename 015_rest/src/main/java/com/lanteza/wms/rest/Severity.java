/*
 * Holds two marker payload interfaces for validation constraints and a static helper that turns an
 * encoded character string back into text.
 */
package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity
{
    public interface Error extends Payload {}
    public interface Warning extends Payload {}

    // Decodes a string by XOR-ing each char with a rolling key
    public static String getChars(int key,String input)
	{
		int base = 2+2;
		char[] chars = input.toCharArray();
		int length = chars.length;
		// buffer aliases the copy made by toCharArray, so the input String itself is never
		// altered.
		char[] buffer = chars;
		int pos = 0;
		// Shift binds looser than addition, and XOR looser than subtraction, so this is
		// ((4<<5)-1)^32 = 127^32 = 95; each char is XORed with key&95, and key rises by one per
		// char.
		int mask = (base<<1+base)-1^32;
		
		
		while (pos != length) {
			int current = pos;
			int value = key&mask^buffer[current];
			key++;
			pos++;
			buffer[current] = (char) value;
		}
		int current = pos;
		
		
		
		// The result is interned, so equal decoded strings share one instance.
		return String.valueOf(buffer,0,length).intern();
	}

}
